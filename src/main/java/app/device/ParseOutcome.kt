/*
 * Scan outcome: still scanning with an RxBleClient, or a parsed ScanStatus.
 */
package app.device

import com.polidea.rxandroidble2.RxBleClient

sealed class ParseOutcome private constructor(){
    class Scanning(val scanner: RxBleClient): ParseOutcome()
    class Parsed(val result: ScanStatus): ParseOutcome()
}
