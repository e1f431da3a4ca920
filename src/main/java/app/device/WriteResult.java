/*
 * Outcomes of a write: failure, bad response, success, or lost connection.
 */
package app.device;

public enum WriteResult {
    Failure,
    InvalidResponse,
    Success,
    LostConnection
}
