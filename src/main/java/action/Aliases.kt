package action

typealias ClearTracksAction = actions.ClearTracksAction
typealias EndActionState = actions.EndActionState
typealias WaitAction = actions.WaitAction
