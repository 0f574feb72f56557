package action

/**
 * Ends the pair scene that the owner script is in: the pair finishes, and each script goes on
 * with its own timeline. Outside a pair it ends the owner script.
 */
class EndActionState : actions.EndActionState() {
    override fun onStart() {
        val pair = getScript().actorPair
        if (pair == null || pair.isFinished) return super.onStart()
        finish()
        pair.finish()
    }
}
