package dog

import village.LoopState

/** The dog lies by the tree. */
class TreeActor : LoopState("idle/lie_default")
