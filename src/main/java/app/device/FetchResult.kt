/*
 * Fetch result holding either the response ByteBlock or the exception.
 */
package app.device

abstract class FetchResult private constructor() {
    class Success(val response: ByteBlock): FetchResult()
    class Failure(val error: Exception): FetchResult()
}
