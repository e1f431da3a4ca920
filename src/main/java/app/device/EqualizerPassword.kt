package app.device

/**
 * A tag password and the PACK the tag answers PWD_AUTH with when the password is right.
 */
data class EqualizerPassword(val password: List<Byte>, val pack: List<Byte>)
