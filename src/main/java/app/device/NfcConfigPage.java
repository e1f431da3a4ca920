/*
 * Immutable start and end pair describing a config page range, compared and hashed by both values.
 */
package app.device;

import java.util.Arrays;
import java.util.List;

public final class NfcConfigPage {
    private final int startInt;
    private final int endInt;

    public NfcConfigPage(int startInt, int endInt) {
        this.startInt = startInt;
        this.endInt = endInt;
    }

    private final byte endByte() {
        return (byte) this.endInt;
    }

    private final byte startByte() {
        return (byte) this.startInt;
    }

    public final List<Byte> toBytes() {
        // Produces three bytes: the fixed lead byte 58, then the start and end each cut to their
        // low eight bits, so start 300 becomes 44 and end 200 becomes -56.
        return Arrays.asList((byte) 58, startByte(), endByte());
    }

    /**
     * Only the start is exposed; the end is read only by the byte, equality and text methods.
     */
    public final int getStartInt() {
        return this.startInt;
    }

    @Override
    public boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof NfcConfigPage) {
                NfcConfigPage other = (NfcConfigPage) obj;
                if (this.startInt == other.startInt && this.endInt == other.endInt) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        return (this.startInt * 31) + this.endInt;
    }

    @Override
    public String toString() {
        return "NFCConfigPage(startInt=" + this.startInt + ", endInt=" + this.endInt + ")";
    }
}
