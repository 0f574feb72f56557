// Stand-in for the host application's wall clock (platform).
package platform

object Clock {
    /** Epoch time in ms. */
    fun now(): Long = System.currentTimeMillis()
}
