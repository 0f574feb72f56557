package village

import parts.HillActor

/** The second hill is never flipped. */
class Hill2Actor(heightMeters: Float) : HillActor("hill2", heightMeters)
