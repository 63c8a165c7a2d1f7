package results

typealias Unit = kotlin.Unit
