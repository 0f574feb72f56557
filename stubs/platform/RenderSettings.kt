// Stand-in for the host application's render settings (platform).
package platform

object RenderSettings {
    /** The host's simplified (low-detail) rendering mode. */
    var simplified = false
}
