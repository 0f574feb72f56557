package scripting

/** An event script that keeps grandpa from being interrupted while it runs. */
interface ActiveScript {
    val isRunning: Boolean
}
