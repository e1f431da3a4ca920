/*
 * Four parser modes as singletons, which stateIndex maps to 0 through 3 in declaration order.
 */
package app.device

sealed class ParserMode private constructor(){
    val stateIndex: Int
        get() = when (this) {
            Ready->    0
            Busy->    1
            Finished-> 2
            Errored->  3
        }

    object Ready : ParserMode()
    object Busy : ParserMode()
    object Finished : ParserMode()
    object Errored : ParserMode()
}
