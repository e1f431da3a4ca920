/*
 * Checks that the bridge's request and response models serialize to exact JSON, that link tokens
 * decode from nested Base64 JSON or give null, and that the OAuth intercept config picks headers
 * per URL. Robolectric runs the tests so that android.util.Base64 in b64 works on the JVM.
 */
package io.enode.link

import android.util.Base64
import io.enode.link.bridge.ble.model.request.CharacteristicRequest
import io.enode.link.bridge.ble.model.request.CharacteristicWriteRequest
import io.enode.link.bridge.ble.model.request.ConnectionRequest
import io.enode.link.bridge.ble.model.request.DescriptorRequest
import io.enode.link.bridge.ble.model.request.DescriptorWriteRequest
import io.enode.link.bridge.ble.model.request.DeviceFilter
import io.enode.link.bridge.ble.model.request.RequestDeviceRequest
import io.enode.link.bridge.ble.model.request.ServiceRequest
import io.enode.link.bridge.ble.model.response.EmptyResponse
import io.enode.link.bridge.ble.model.response.RequestDeviceResponse
import io.enode.link.bridge.ble.model.response.ValueResponse
import io.enode.link.bridge.oauth.model.OAuthInterceptConfig
import io.enode.link.model.LinkTokenData
import io.enode.link.model.LinkTokenStateData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Base64 of the text's bytes, as link tokens carry their JSON. */
internal fun b64(text: String): String = Base64.encodeToString(text.toByteArray(), Base64.NO_WRAP)

@RunWith(RobolectricTestRunner::class)
class ModelsTest {
    @Test
    fun requestsAndResponsesSerializeToTheirJson() {
        val a = "00:11:22:AA:BB:CC"
        // Strings are compared whole, so key order and spacing matter as much as the values.
        assertEquals("""{"address":"$a"}""", ConnectionRequest(a).serialize())
        assertEquals("""{"address":"$a","serviceUUID":"s"}""", ServiceRequest(a, "s").serialize())
        assertEquals("""{"address":"$a","serviceUUID":"s","characteristicUUID":"c"}""", CharacteristicRequest(a, "s", "c").serialize())
        assertEquals("""{"address":"$a","serviceUUID":"s","characteristicUUID":"c","hex":"0a"}""", CharacteristicWriteRequest(a, "s", "c", "0a").serialize())
        assertEquals("""{"address":"$a","serviceUUID":"s","characteristicUUID":"c","descriptorUUID":"d"}""", DescriptorRequest(a, "s", "c", "d").serialize())
        assertEquals("""{"address":"$a","serviceUUID":"s","characteristicUUID":"c","descriptorUUID":"d","hex":"ff"}""", DescriptorWriteRequest(a, "s", "c", "d", "ff").serialize())
        // optionalServices is expected as an explicit null rather than left out.
        assertEquals("""{"filters":[{"namePrefix":"EH"}],"optionalServices":null}""",
            RequestDeviceRequest(filters = listOf(DeviceFilter(namePrefix = "EH")), optionalServices = null).serialize())
        assertEquals("{}", EmptyResponse().serialize())
        assertEquals("""{"address":"$a","name":"Charger"}""", RequestDeviceResponse(a, "Charger").serialize())
        assertEquals("""{"hex":"0102"}""", ValueResponse("0102").serialize())
    }

    @Test
    fun tokensReadOrGiveNull() {
        val state = b64("""{"userId":"u","clientId":"c","token":"t"}""")
        val session = b64("""{"linkState":"$state","apiBaseUrl":"http://api.invalid"}""")
        // Three Base64 layers nest here: the state JSON becomes linkState, the session JSON ends
        // linkUrl's path, and this outer JSON is what fromBase64 reads.
        val token = LinkTokenData.fromBase64(b64("""{"linkUrl":"https://link.invalid/$session","redirectUri":"app://r"}"""))!!
        assertEquals(LinkTokenStateData("u", "c", "t"), token.stateData)
        // state stays the encoded linkState while stateData holds its decoded fields; baseUrl is
        // the session's apiBaseUrl, and redirectUri comes from the outer JSON.
        assertEquals(listOf(state, "http://api.invalid", "app://r"), listOf(token.state, token.baseUrl, token.urlData.redirectUri))
        // An unreadable link state still gives a token, with empty state data.
        val plain = LinkTokenData.fromBase64(b64("""{"linkUrl":"https://link.invalid/${b64("""{"linkState":"%%"}""")}"}"""))!!
        // This token has no redirectUri or apiBaseUrl, yet fromBase64 still returns one, as the
        // non-null assertion above requires.
        assertEquals(LinkTokenStateData(), plain.stateData)
        // Text that is not JSON, or JSON that is an array rather than an object, gives null
        // instead of throwing.
        assertNull(LinkTokenData.fromBase64(b64("not json")))
        assertNull(LinkTokenStateData.parse(b64("[1]")))
    }

    @Test
    fun interceptConfigTakesTheFirstMatchingRuleAndSplitsOutTheUserAgent() {
        // Rules are tried in list order; the first has a null regex and is expected never to
        // match, so X-Never never appears.
        val config = OAuthInterceptConfig(listOf(
            OAuthInterceptConfig.Header(regex = null, set = mapOf("X-Never" to "1")),
            OAuthInterceptConfig.Header(regex = "https://auth\\.invalid/.*", set = mapOf("User-Agent" to "Kit/1", "X-Client" to "a")),
            OAuthInterceptConfig.Header(regex = ".*", set = mapOf("X-Client" to "b")),
        ))
        val auth = config.getCustomHeaders("https://auth.invalid/login")
        assertEquals("Kit/1", auth.userAgent)
        // User-Agent moves out of the map into userAgent, and the remaining header names come back
        // lower-cased.
        assertEquals(mapOf("x-client" to "a"), auth.headers)
        // This URL does not start with the second rule's host, so only the catch-all third rule
        // applies.
        assertEquals(mapOf("x-client" to "b"), config.getCustomHeaders("https://other.invalid/auth.invalid/").headers)
        // With no rules, both fields are null, not an empty map.
        assertEquals(OAuthInterceptConfig.CustomHeaders(null, null), OAuthInterceptConfig().getCustomHeaders("x"))
    }
}
