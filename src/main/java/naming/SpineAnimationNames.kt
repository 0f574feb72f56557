package naming

object SpineAnimationNames {
    /** prefix + start up to prefix + (start + count - 1), e.g. bench/idle_1 to bench/idle_3. */
    fun names(prefix: String, count: Int, start: Int): Array<String> = Array(count) { prefix + (start + it) }
}
