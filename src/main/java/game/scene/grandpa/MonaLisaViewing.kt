/*
 * The artist paints the Mona Lisa while grandma watches from the bench. The artist plays a start
 * animation and six paint steps, with an idle placed before each paint step by chance. It then
 * plays a seventh idle and a finish, and queues MoveAction(9, MOVE). Grandma plays start and idle,
 * waits three seconds, and plays the reaction twice.
 */
package game.scene.grandpa

import action.ClearTracksAction
import action.EndActionState
import actions.MoveAction
import action.WaitAction
import grandma.GrandmaBenchScene
import app.scene.ArtistScene
import kotlin.random.Random
import village.GrandpaScript

class MonaLisaViewing(a: GrandpaScript, b: GrandpaScript, startNow: ActorPair.StartMode) : ActorPair(a, b, startNow) {

    override fun nextStepA(s: GrandpaScript) {
        require(s is ArtistScene)

        s.add(s.PlayAnimationAction("artist/monalisa/start"))

        // Uses indices 0 to 5 here and 6 below, so the idle list needs seven entries and the paint
        // list needs six.
        for (i in 0..5) {
            // nextInt(3) returns 0, 1 or 2, so each idle is added with a one-in-three chance.
            if (Random.nextInt(3) == 0) s.add(s.PlayAnimationAction(ArtistScene.getMonalisaIdleAnims()[i]))
            s.add(s.PlayAnimationAction(ArtistScene.getMonalisaPaintAnims()[i]))
        }

        s.add(s.PlayAnimationAction(ArtistScene.getMonalisaIdleAnims()[6]))
        s.add(ClearTracksAction())
        s.add(s.PlayAnimationAction("artist/monalisa/finish"))
        s.add(MoveAction(9, MoveAction.Mode.MOVE))

        s.add(EndActionState())
    }

    override fun nextStepB(s: GrandpaScript) {
        if (s !is GrandmaBenchScene) throw IllegalArgumentException("grandma on bench expected")

        s.add(s.Anim("monalisa/start"))

        s.add(s.Anim("monalisa/idle"))
        s.add(ClearTracksAction())
        s.add(WaitAction(3000))
        s.add(s.Anim("monalisa/reaction"))
        s.add(s.Anim("monalisa/reaction"))

        s.add(EndActionState())
    }
}
