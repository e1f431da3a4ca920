/*
 * Outcomes of reading a tag: failed, blank, read, or unknown.
 */
package app.device;

public enum TagReadResult {
    Failure,
    Blank,
    Success,
    Unknown
}
