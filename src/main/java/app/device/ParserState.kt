/*
 * Parser states: stateless singletons plus Configured, Paused and Failed, which each carry a
 * BackplateConfig; stateIndex turns any of them into an integer code.
 */
package app.device

sealed class ParserState private constructor(){
    /** Map this sealed subtype to a stable integer index. */
    val stateIndex: Int
        get() = when (this) {
            // Done is 0 and Initial 1, so codes do not follow declaration order; 7 is unused and
            // Failed is 8.
            Done->                0
            Initial->             1
            Writing->             2
            Reading->             3
            is Configured->       4
            is Paused->           5
            Closed->              6
            is Failed->           8

        }

    object Initial : ParserState()
    object Writing : ParserState()
    object Reading : ParserState()
    object Done : ParserState()

    class Configured(val config: BackplateConfig) : ParserState()
    class Paused(val config: BackplateConfig) : ParserState()
    object Closed : ParserState()
    class Failed(val config: BackplateConfig) : ParserState()
}
