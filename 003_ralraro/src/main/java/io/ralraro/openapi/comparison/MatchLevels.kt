package io.ralraro.openapi.comparison

// Reduces several match levels to the weakest one among them.
fun Collection<MatchLevel>.combine(): MatchLevel {
    // An empty collection also yields EQUAL_VALUE, since all() is true on empty.
    if (all { it == MatchLevel.EQUAL_VALUE }) return MatchLevel.EQUAL_VALUE
    val typed = filter { it.typeBased }
    return when {
        // Any COMPATIBLE_TYPE in the mix makes the result COMPATIBLE_TYPE.
        typed.all { it == MatchLevel.EQUAL_TYPE } -> MatchLevel.EQUAL_TYPE
        else -> MatchLevel.COMPATIBLE_TYPE
    }
}
