package grandpa

import village.LoopState

/** Grandpa jumps once where he is; then the state before runs again. */
class JumpActor : LoopState("jump", false)
