package results

/** The outcome [value] as a kotlin.Result: a failure for a [ButtonClickListener2], else a success. */
@Suppress("FunctionName")
fun ResultHolder(value: Any?): Result<Any?> =
    if (value is ButtonClickListener2) Result.failure(value.exception) else Result.success(value)
