package example

import rs.core.Ticker
import shot.ShotState
import village.VillageLandscape
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import kotlin.test.assertTrue

/**
 * Runs one host job as example/HostExample.kt does (default summer, noon, 20 °C), optionally
 * starting grandpa first and preparing the village (say, giving clips a length), and returns the
 * trace printed meanwhile.
 */
fun runJobTrace(
    job: String, vararg options: String, startGrandpa: Boolean = false, prepare: (VillageLandscape) -> Unit = {},
): Trace {
    val opts = mapOf("season" to "summer", "hour" to "12", "temperature" to "20", "seconds" to "60") +
        options.associate { it.substringBefore("=") to it.substringAfter("=") }
    // A fresh program: no timer of an earlier village pending, the clock at 0, no shot running.
    Ticker.tick(600_000)
    Ticker.time = 0
    ShotState.isShotRunning = false
    val out = ByteArrayOutputStream()
    val saved = System.out
    System.setOut(PrintStream(out, true, "UTF-8"))
    try {
        val landscape = village(opts)
        prepare(landscape)
        if (startGrandpa) landscape.lifePart.grandpa.start()
        runJob(job, opts, landscape)
        play(landscape, opts)
    } finally {
        System.setOut(saved)
    }
    return Trace(out.toString("UTF-8").lines().map { it.trim() }.filter { it.isNotEmpty() })
}

/** Runs the job afresh, with new randoms, until its trace has the line; at most `tries` runs. */
fun runUntil(line: String, job: String, vararg options: String, tries: Int = 60): Trace =
    generateSequence { runJobTrace(job, *options) }.take(tries).firstOrNull { it.has(line) }
        ?: error("no '$line' in $tries runs of $job")

/** Trace lines "time message"; in a pattern, `*` stands for any run of non-blank characters. */
class Trace(val lines: List<String>) {
    val messages = lines.map { it.substringAfter(' ') }
    fun time(i: Int) = lines[i].substringBefore(' ').toDouble()
    fun has(pattern: String) = find(pattern) >= 0
    fun find(pattern: String, from: Int = 0): Int {
        val r = Regex(pattern.split('*').joinToString("\\S*") { Regex.escape(it) })
        return (from until messages.size).firstOrNull { r.matches(messages[it]) } ?: -1
    }

    /** Asserts that the patterns match lines in this order; returns the last line's index. */
    fun assertInOrder(vararg patterns: String, from: Int = 0): Int = patterns.fold(from - 1) { i, p ->
        find(p, i + 1).also { assertTrue(it >= 0, "no '$p' after line ${i + 1} of\n$this") }
    }

    /** Repeats folded, at most 150 lines: the trace as a failure shows it. */
    override fun toString() =
        lines.filterIndexed { i, _ -> i == 0 || messages[i] != messages[i - 1] }.take(150).joinToString("\n")
}
