package actions

// The per-file names of the actions, by role.
typealias WalkAction = MoveAction
typealias RepeatAction = MoveAction
typealias GoToAction = MoveAction
typealias SetStateAction = GaitAction
typealias PlayAnimationAction = GaitAction
typealias StepAction = StopWalkAction
typealias PauseAction = StopWalkAction
typealias CompleteAction = EndActionState
typealias FinishAction = EndActionState
typealias EndAction = EndActionState
typealias IdleAction = EndActionState
typealias SceneState = AnimationEventState
