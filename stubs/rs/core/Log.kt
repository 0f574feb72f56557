// Stand-in for the host engine's logging (rs.core): prints trace lines to standard output.
package rs.core

fun log(msg: String) {
    println(msg)
}
