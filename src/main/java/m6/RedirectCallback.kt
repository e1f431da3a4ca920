package m6

import android.app.Activity
import android.content.Intent
import android.net.Uri
import io.enode.link.LinkKit

/** Ends the link flow when the Link UI navigates to the redirect URI: RESULT_OK with that URL. */
class RedirectCallback(private val kit: LinkKit, id: Int, val redirectUri: String) : (String) -> Unit {
    override fun invoke(url: String) {
        kit.setResult(Activity.RESULT_OK, Intent().setData(Uri.parse(url)))
        kit.finish()
    }
}
