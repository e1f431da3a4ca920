/*
 * A reference is Empty or holds a string id; kind yields 0 or 1.
 */
package app.device

sealed class Reference
{
    object Empty: Reference()

    class Identified(
        val id: String,
    ): Reference()

    val kind: Int
        get() =
        when(this)
        {
            is Identified -> 0
            Empty -> 1
        }
}
