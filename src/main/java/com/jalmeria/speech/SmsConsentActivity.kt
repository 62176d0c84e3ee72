/*
 * Shows the system consent dialog from the intent passed in the "consent" extra, then passes the
 * message text to SmsConsent.deliver only when the user approves. In every case it closes itself
 * afterwards.
 */
package com.jalmeria.speech

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.google.android.gms.auth.api.phone.SmsRetriever

/** Invisible helper: shows Google's SMS consent dialog and stores the result. */
class SmsConsentActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        @Suppress("DEPRECATION")
        val consent = intent.getParcelableExtra<Intent>("consent")
        // Without a consent intent there is nothing to show, so the activity closes at once.
        if (consent == null) { finish(); return }
        try {
            @Suppress("DEPRECATION")
            startActivityForResult(consent, 1)
        } catch (t: Throwable) {
            finish()
        }
    }

    @Suppress("OVERRIDE_DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any other result leaves pending untouched, so take sees no new message.
        if (resultCode == Activity.RESULT_OK) {
            SmsConsent.deliver(
                data?.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE))
        }
        finish()
    }
}
