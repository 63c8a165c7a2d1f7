package encoding

/** Sizes of protobuf wire encodings (the CodedOutputStream size functions). */
object VarintSizes {
    /** Bytes taken by the tag of field [fieldNumber] (wire type 0 in the low three bits). */
    @JvmStatic
    fun tagSize(fieldNumber: Int): Int = varintSize(fieldNumber shl 3)

    /** Bytes taken by [value] as an unsigned varint: 1 to 5. */
    @JvmStatic
    fun varintSize(value: Int): Int = when {
        value and (-1 shl 7) == 0 -> 1
        value and (-1 shl 14) == 0 -> 2
        value and (-1 shl 21) == 0 -> 3
        value and (-1 shl 28) == 0 -> 4
        else -> 5
    }
}
