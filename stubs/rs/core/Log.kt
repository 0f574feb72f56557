// Stand-in for the host engine's logging (rs.core): prints trace lines to standard output, each
// stamped with the simulated time of Ticker in seconds.
package rs.core

import java.util.Locale

fun log(msg: String) {
    println(String.format(Locale.ROOT, "%9.3f %s", Ticker.time / 1000.0, msg))
}

/** Logs msg as a severe line and returns it, so it can serve as a require message. */
fun severe(msg: String): String {
    log("SEVERE $msg")
    return msg
}
