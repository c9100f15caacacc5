package unnamed

/** Ordinal 0 is spoken spelled out, ordinal 1 in another locale. */
enum class StringAttributeType { SPELLOUT, LOCALE }

/** Marks the range [start, end) of a text. */
open class StringAttribute(
    @JvmField val start: Int,
    @JvmField val end: Int,
    @JvmField val type: StringAttributeType
)

class LocaleStringAttribute(start: Int, end: Int, type: StringAttributeType, @JvmField val localeTag: String) :
    StringAttribute(start, end, type)
