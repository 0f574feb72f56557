package village

import animals.PigActor
import app.scene.Grandpa
import app.scene.GrandpaBenchScene
import dog.BenchDogScript
import events.EventHub
import game.scene.grandpa.CatFight
import game.scene.grandpa.GrandmaScript
import geom.Vector2
import grandma.GrandmaBenchScene
import layout.VillageLayout
import partner.PartnerWorld
import pet.DogMetrics
import poultry.Poultry
import rs.lib.mp.pixi.Container
import rs.lib.mp.spine.SpineObject
import scenery.LandscapeView
import spine.SpineActor
import village.animal.Animal
import village.animal.Horse
import kotlin.random.Random

/**
 * The village's life: it creates the actors and holds them, places and ticks them, and runs the
 * village's own reactions: rain, the animals joining the one on the bench or at the fishing spot.
 */
class VillageLifePart(val landscape: VillageLandscape) {
    val landscapeState = VillageLayout.state
    val animalSchedule = VillageLayout.groundSpecs
    val foregroundIds = VillageLayout.foregroundIds
    val backgroundIds = VillageLayout.backgroundIds
    val content = Container()
    val eventHub = EventHub()
    val bench = Bench()
    val doorController = DoorController()
    val spineController = SpineController(this)
    val scenes = VillageScenes(this)

    /** The glare tint of grandpa's glasses. */
    val glareColor = 0xFFF0A0
    var isSkinCycleEnabled = false

    lateinit var grandpa: Grandpa
    lateinit var grandma: PartnerWorld
    lateinit var dog: DogMetrics
    lateinit var cat: Cat
    lateinit var cow: Animal
    lateinit var horse: Horse
    lateinit var pig: PigActor
    lateinit var tree: VillageTree
    lateinit var poultry: Poultry
    var snowman: SpineObject? = null
    private var raining = false

    private val reactions = object : EventHub.Listener {
        override fun onEvent(event: EventHub.Event) {
            val sender = event.sender
            when (event.type) {
                "fishing" -> if (cat.script() == null) cat.runScript(FishingCatScript())
                // Either the cat or the dog comes to grandma when she sits on the bench alone.
                "grandma_bench" -> if (sender == null || eventHub.contains("grandpa_bench")) {
                    return
                } else if (Random.nextBoolean() && cat.script() == null) {
                    cat.runScript(PettingScript(sender))
                } else if (dog.script == null && dog.getActivityId() == null) {
                    dog.runScript(BenchDogScript(sender, PersonRole.GRANDMA))
                }
            }
        }
    }

    private val onWeatherChange: (Any?) -> Unit = {
        val expected = landscape.context.weather.sky.precipitation.isExpected
        if (expected && !raining) eventHub.post(EventHub.Event("rain"))
        raining = expected
    }

    fun attach(view: LandscapeView) {
        content.name = "village"
        landscape.content.addChild(content)
        val door = make(SpineActor(view).apply { name = "door"; setAnimationName("idle") }, DOOR)
        doorController.doorActor = door
        tree = make(VillageTree(view), TREE)
        cow = make(Animal(view, "cow"), COW)
        horse = make(Horse(view), HORSE)
        pig = make(PigActor(view), DOOR)
        dog = make(DogMetrics(view), DOG)
        cat = make(Cat(view), CAT)
        grandma = make(PartnerWorld(view), DOOR)
        grandma.enterHome()
        poultry = Poultry(this)
        if (landscape.context.season.id == "winter") {
            snowman = SpineObject().apply { name = "snowman" }
        }
        grandpa = Grandpa(view)
        grandpa.loadAsync()
        landscape.context.weather.onChange.add(onWeatherChange)
        for (type in listOf("fishing", "grandma_bench")) eventHub.subscribe(type, reactions)
    }

    /** Puts a new actor at the layout point and loads it. */
    private fun <T : SpineActor> make(actor: T, point: Int): T {
        placeActor(actor, landscapeState.getPoint(point).position)
        actor.loadAsync()
        return actor
    }

    /** Adds the actor to the village if it is not there, and puts it at the spot (x, z). */
    fun placeActor(a: SpineActor, spot: Vector2) {
        if (a.parent == null) content.addChild(a)
        a.setWorldPositionXZ(spot)
    }

    /** Grandpa sits on the bench, and grandma comes out to sit beside him. */
    fun playBenchScene() {
        grandpa.play(GrandpaBenchScene(0))
        grandma.runScript(GrandmaBenchScene())
    }

    /** The winter snowball game: both take a snowball; grandma walks across, grandpa runs across. */
    fun playIdleScene() {
        val game = GrandmaScript(grandpa, grandma)
        game.randomizeTerrain()
        grandpa.props.attach(SNOWBALL)
        grandma.props.attach(SNOWBALL)
        grandma.placeOutdoors()
        grandma.add(game.WalkAcross())
        grandpa.add(game.RunAcross())
    }

    /** Two cats meet at the fight spot: the village cat and a visiting one. */
    fun playCatFight() {
        val visitor = Cat(checkNotNull(landscape.view), "cat2")
        content.addChild(visitor)
        visitor.loadAsync()
        val fight = CatFight(cat, visitor)
        cat.placeId = fight.tag
        visitor.placeId = fight.tag
        cat.add(fight.FirstCatActor())
        visitor.add(fight.SecondCatActor())
    }

    /**
     * One frame for every actor in the village and the chickens' own life. Grandpa or grandma, once
     * disposed (they leave the snowball game that way), is made anew at home; grandpa starts again
     * after his pause there.
     */
    fun tick(ms: Long) {
        for (a in content.children.toList()) {
            if (a is SpineActor && !a.isDisposed) a.tick(ms)
        }
        val view = landscape.view ?: return
        poultry.tick(ms)
        if (grandma.isDisposed) {
            grandma = make(PartnerWorld(view), DOOR)
            grandma.enterHome()
        }
        if (grandpa.isDisposed) {
            grandpa = Grandpa(view)
            grandpa.loadAsync()
            grandpa.enterHome()
            grandpa.start()
            grandpa.goHome()
        }
    }

    fun dispose() {
        landscape.context.weather.onChange.remove(onWeatherChange)
        eventHub.unsubscribe(reactions)
        content.dispose()
    }

    companion object {
        private const val DOOR = 2
        private const val TREE = 8
        private const val DOG = 5
        private const val CAT = 13
        private const val COW = 42
        private const val HORSE = 45
        private const val SNOWBALL = "snowball"
    }
}
