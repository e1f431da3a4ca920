/*
 * Is a plain (String) -> Unit, so it fits LinkWebController.RedirectConfig.onRedirect.
 */
package io.enode.link

import android.app.Activity
import android.content.Intent
import android.net.Uri

/** Ends the link flow when the Link UI navigates to the redirect URI: RESULT_OK with that URL. */
class RedirectCallback(private val kit: LinkKit, val redirectUri: String) : (String) -> Unit {
    override fun invoke(url: String) {
        kit.setResult(Activity.RESULT_OK, Intent().setData(Uri.parse(url)))
        kit.finish()
    }
}
