package enums

object EnumOrdinals {
    /** The ordinal of an enum value kept as an int: ordinal + 1, 0 standing for none (gives -1). */
    @JvmStatic
    fun ordinalOf(value: Int): Int = value - 1
}
