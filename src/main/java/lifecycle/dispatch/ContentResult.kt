package lifecycle.dispatch

/** Built content, holding the [content] it wraps. */
class ContentResult(@JvmField val content: ContentWrapper)
