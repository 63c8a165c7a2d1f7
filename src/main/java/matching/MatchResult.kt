package matching

/** A regex match, as Regex.replace hands it to its transform. */
typealias MatchResult = kotlin.text.MatchResult
