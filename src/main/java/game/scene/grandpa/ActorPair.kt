/*
 * Pairs two GrandpaScript instances for a joint activity and tears the pairing down again. start()
 * makes each script the other's only partner, points both at this pair, hooks the thinking
 * callbacks and finish signals, then resets and runs brains according to StartMode. finish() runs
 * once: it clears pseudo-Z, unlocks the actors, calls onFinish, and restarts the brain of each
 * script whose thinking callback was removed. With the actor constructor, the scripts are unset
 * until start(), so start() must come before finish().
 */
package game.scene.grandpa

import spine.SpineActor
import village.GrandpaScript

abstract class ActorPair {
    private var actorA: SpineActor? = null
    private var actorB: SpineActor? = null

    lateinit var scriptA : GrandpaScript
    lateinit var scriptB : GrandpaScript

    private var startMode: StartMode = StartMode.BOTH
    var isFinished = false
        private set

    constructor(scriptA : GrandpaScript, scriptB : GrandpaScript, startNow: StartMode) {
        this.scriptA = scriptA
        this.scriptB = scriptB
        this.startMode = startNow
    }

    /**
     * startMode stays BOTH here, and scriptA and scriptB are only assigned in start() from the
     * actors' current scripts.
     */
    constructor(actorA: SpineActor, actorB: SpineActor) {
        this.actorA = actorA
        this.actorB = actorB
    }

    /**
     * This bound reference is what start() adds and finish() removes, so subclasses override
     * nextStepA rather than the hook itself.
     */
    open fun thinkingA(s: GrandpaScript) = nextStepA(s)
    open fun thinkingB(s: GrandpaScript) = nextStepB(s)

    protected open fun nextStepA(s: GrandpaScript) {}
    protected open fun nextStepB(s: GrandpaScript) {}

    protected fun first() = scriptA
    protected fun second() = scriptB

    protected open fun onStart() {}
    protected open fun onFinish() {}

    fun finish() {
        // A second call throws IllegalStateException, which is why the finish-signal handlers
        // check isFinished first.
        check(!isFinished)
        isFinished = true
        scriptA.getSpineActor().setPseudoZ(Float.NaN)
        scriptB.getSpineActor().setPseudoZ(Float.NaN)
        if(scriptA.getSpineActor().isLocked()) scriptA.getSpineActor().unlock()
        if(scriptB.getSpineActor().isLocked()) scriptB.getSpineActor().unlock()
        onFinish()
        // Partner removal and brain reset happen only when removeThinking reports true, so a
        // script whose callback is already gone keeps its state.
        if(scriptA.removeThinking(::thinkingA)) {
            scriptA.getPartners().remove(scriptB)
            scriptA.getBrain().reset()
            // The brain reruns only for a script that is started.
            if (scriptA.isStarted) {
                scriptA.getBrain().run()
            }
        }
        if(scriptB.removeThinking(::thinkingB)) {
            scriptB.getPartners().remove(scriptA)
            scriptB.getBrain().reset()
            if (scriptB.isStarted) {
                scriptB.getBrain().run()
            }
        }
    }

    fun start() {
        if (actorA != null && actorB != null) {
            // The actors' current scripts must be GrandpaScript, or the cast throws.
            scriptA = (actorA!!.currentScript as GrandpaScript)
            scriptB = (actorB!!.currentScript as GrandpaScript)
        }
        // Clearing first leaves each script with exactly one partner, the other script.
        scriptA.getPartners().clear()
        scriptB.getPartners().clear()
        scriptA.getPartners().add(scriptB)
        scriptB.getPartners().add(scriptA)
        scriptA.actorPair = this
        scriptB.actorPair = this
        onStart()

        scriptA.addThinking(::thinkingA)
        scriptB.addThinking(::thinkingB)
        // Finishing either script ends the pair, and the guard stops the second signal from
        // calling finish again.
        scriptA.onFinishSignal.add { if(!isFinished) finish() }
        scriptB.onFinishSignal.add { if(!isFinished) finish() }

        // StartMode picks which brains are reset and run; NONE runs neither, leaving that to the
        // subclass or caller.
        when(startMode) {
            StartMode.BOTH -> {
                scriptA.getBrain().reset()
                scriptB.getBrain().reset()
                scriptA.getBrain().run()
                scriptB.getBrain().run()
            }
            StartMode.A -> {
                scriptA.getBrain().reset()
                scriptA.getBrain().run()
            }
            StartMode.B -> {
                scriptB.getBrain().reset()
                scriptB.getBrain().run()
            }
            StartMode.NONE -> {}
        }
    }

    enum class StartMode {
        BOTH, A, B, NONE
    }
}
