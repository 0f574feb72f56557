package slots

import mood.GrandpaAnimations

/** The slots that take a skin's colour transform are grandpa's clothing slots. */
object ColorSlotNames {
    fun names(): Array<String> = GrandpaAnimations.clothingSlots
}
