package template

/** One `%name%` placeholder and its value, as Str.get and Str.template take them. */
typealias TemplateArg = Pair<String, Any?>
