package village

import parts.HillActor

/** The first hill is never flipped. */
class Hill1Actor(heightMeters: Float) : HillActor("hill1", heightMeters)
