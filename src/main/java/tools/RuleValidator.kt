package tools

/**
 * HTTP tools rules: one a line, "<regex> -> <replacement>", applied to each request's URL in order.
 * Blank lines are skipped.
 */
object RuleValidator {
    private const val SEPARATOR = " -> "

    /** Throws IllegalArgumentException, saying why, for a line that is no rule. */
    fun parse(rule: String): Pair<Regex, String> {
        val parts = rule.split(SEPARATOR)
        require(parts.size == 2) { "expected '<regex>$SEPARATOR<replacement>'" }
        require(parts[0].isNotBlank()) { "empty pattern" }
        return Regex(parts[0].trim()) to parts[1].trim()
    }

    /** The valid rules of the text, in order. */
    fun rules(text: String?): List<Pair<Regex, String>> =
        text.orEmpty().lines().filter { it.isNotBlank() }.mapNotNull { runCatching { parse(it) }.getOrNull() }

    /** Reports each bad line (its number from 1, the line, why) and returns whether all are good. */
    fun validate(text: String, reporter: (Int, String, String) -> Unit): Boolean {
        var valid = true
        text.lines().forEachIndexed { index, line ->
            if (line.isNotBlank()) {
                try {
                    parse(line)
                } catch (e: IllegalArgumentException) {
                    valid = false
                    reporter(index + 1, line, e.message.orEmpty().lineSequence().first())
                }
            }
        }
        return valid
    }
}
