package actions

// The per-file names of the actions, by role.
typealias WalkAction = MoveAction
typealias GoToAction = MoveAction
typealias CompleteAction = EndActionState
typealias FinishAction = EndActionState
typealias EndAction = EndActionState
typealias SceneState = AnimationEventState
