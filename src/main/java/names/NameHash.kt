package names

/** The hash a display node keeps as nameHash: equal names give equal hashes. */
object NameHash {
    fun of(name: String): Int = name.hashCode()
    fun fromName(name: String): Int = of(name)
}
