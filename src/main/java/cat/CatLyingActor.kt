package cat

import village.LoopState

/** The cat lies in place. */
class CatLyingActor : LoopState("lie/idle")
