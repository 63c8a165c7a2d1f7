package generators

/** A generated sequence: each element after the first is [nextFunction] applied to the one before. */
class GeneratorSource(@JvmField val nextFunction: (Any?) -> Any?)
