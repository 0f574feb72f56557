/*
 * Gives the action package the clear-tracks and wait actions of the actions package.
 */
package action

typealias ClearTracksAction = actions.ClearTracksAction
typealias WaitAction = actions.WaitAction
