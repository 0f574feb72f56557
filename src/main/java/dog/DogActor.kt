package dog

import village.LoopState

/** The dog idles in place. */
class DogActor : LoopState("idle")
