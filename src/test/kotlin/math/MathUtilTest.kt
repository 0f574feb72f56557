/*
 * Pins MathUtil's clamped interpolation helpers and its two direction codes to fixed values.
 */
package math

import math.MathUtil.bump
import math.MathUtil.directionSign
import math.MathUtil.fadeOut
import math.MathUtil.flipDirection
import math.MathUtil.inverseLerp
import kotlin.test.Test
import kotlin.test.assertEquals

class MathUtilTest {
    @Test
    fun inverseLerpAndFadeOutClamp() {
        assertEquals(0.5f, inverseLerp(15f, 10f, 20f))
        assertEquals(0f, inverseLerp(5f, 10f, 20f))
        assertEquals(1f, inverseLerp(25f, 10f, 20f))
        // A reversed range also works: 0.05 lies halfway from 0.1 down to 0, giving 0.5.
        assertEquals(0.5f, inverseLerp(0.05f, 0.1f, 0f), 1e-6f)
        // fadeOut(t, end, start): 1 until start, 0 from end.
        assertEquals(1f, fadeOut(0f, 10f, 5f))
        // 7.5 is halfway from start 5 to end 10, so the fade is at 0.5.
        assertEquals(0.5f, fadeOut(7.5f, 10f, 5f))
        assertEquals(0f, fadeOut(12f, 10f, 5f))
    }

    @Test
    fun bumpIsZeroOutsideItsRangeAndPeaksHalfWay() {
        assertEquals(0f, bump(1f, 3f, 0.5f))
        assertEquals(0f, bump(1f, 3f, 3.5f))
        // 2 is the midpoint of the range from 1 to 3, where the bump reaches 1.
        assertEquals(1f, bump(1f, 3f, 2f), 1e-6f)
    }

    @Test
    fun directionCodes() {
        // 1 is left (-x), 2 is right (+x).
        assertEquals(-1, directionSign(1))
        assertEquals(1, directionSign(2))
        // Flipping swaps the codes, so each direction maps to the other.
        assertEquals(2, flipDirection(1))
        assertEquals(1, flipDirection(2))
    }
}
