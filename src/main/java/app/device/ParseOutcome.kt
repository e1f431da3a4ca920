package app.device

import app.scanner.TokenScanner

/**
 * The private constructor limits subclasses to the nested Scanning and Parsed.
 */
abstract class ParseOutcome private constructor(){
    class Scanning(val scanner: TokenScanner): ParseOutcome()
    class Parsed(val result: ScanStatus): ParseOutcome()
}
