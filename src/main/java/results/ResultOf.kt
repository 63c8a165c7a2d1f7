package results

/** The outcome [value] as a kotlin.Result: a failure for a [Failure], else a success. */
fun resultOf(value: Any?): Result<Any?> =
    if (value is Failure) Result.failure(value.exception) else Result.success(value)
