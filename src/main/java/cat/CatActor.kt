package cat

import village.LoopState

/** The cat idles in place. */
class CatActor : LoopState("idle")
