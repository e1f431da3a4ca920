/*
 * Text encodings, each mapped to the matching Kotlin charset constant.
 */
package app.device;

import kotlin.NoWhenBranchMatchedException;
import kotlin.text.Charsets;

import java.nio.charset.Charset;

public enum TextEncoding {
    UTF8,
    Ascii;

    public final Charset getCharset() {
        switch (this) {
            case UTF8:
                return Charsets.UTF_8;
            case Ascii:
                return Charsets.US_ASCII;
            // Both constants have cases, so this only runs for a constant added without one.
            default:
                throw new NoWhenBranchMatchedException();
        }
    }
}
