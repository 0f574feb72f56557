package visitors

/** A visitor's script: one that a fishing grandpa answers while he sleeps. */
interface VisitorScript
