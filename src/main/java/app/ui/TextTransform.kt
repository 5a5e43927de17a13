/*
 * How IssueReporter masks a match before a report leaves the phone: a dollar amount keeps only
 * its sign, and in a run of upper-case words (usually a person's name) every word that is not one
 * of the carrier's own terms becomes an ellipsis.
 */
package app.ui

enum class TextTransform : (MatchResult) -> CharSequence {
    ENTRY_DOLLAR {
        override fun invoke(match: MatchResult): CharSequence = "$…"
    },
    ENTRY_WORD {
        override fun invoke(match: MatchResult): CharSequence =
            match.value.split(Regex("\\s+")).joinToString(" ") { if (it in IssueReporter.ignoredWords) it else "…" }
    }
}
