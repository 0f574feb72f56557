package pet

import actions.ActionWrapper
import character.ActorBase
import game.scene.grandpa.VillageActivity
import ground.GroundSpec.GroundType
import scenery.LandscapeView
import script.Continuation

/** The dog. groundType is the lane it is on; goal is what it wants (stored for the activities). */
class DogMetrics(view: LandscapeView) : ActorBase(view) {
    var groundType = GroundType.ROAD
    var goal = 0

    init {
        name = "dog"
        setAssetDir("dog")
        setSkeletonFiles(arrayOf("dog.skel"))
        setAnimationName("idle")
        setWalkAnimation("walk")
    }

    /** Ready for an activity while it runs none. */
    fun isReady(id: String): Boolean = isAvailableFor(id) && getActivityId() == null

    /** The dog's going in to the activity that grandpa handed over; it runs on the dog. */
    fun createGoInScript(): Continuation =
        ActionWrapper((lifePart.grandpa.getDogScene() as VillageActivity).SleepingFactory(), this)

    fun stopAction() = getMotion().stop()
}
