package ground

import ground.GroundSpec.GroundType

/** Holds the ground lanes by type. */
class GroundSpecs(private val specs: Map<GroundType, GroundSpec>) {
    fun getSpec(t: GroundType): GroundSpec = specs.getValue(t)
}
