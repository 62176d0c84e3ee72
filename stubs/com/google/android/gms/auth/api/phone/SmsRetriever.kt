// Stand-in for Play services' SMS Retriever API (play-services-auth-api-phone), the members this
// library calls. Play services, which asks the user and broadcasts the answer, is on no machine here.
package com.google.android.gms.auth.api.phone

import android.content.Context

/** The SMS User Consent broadcast, its extras, and the permission its sender holds. */
object SmsRetriever {
    const val SMS_RETRIEVED_ACTION = "com.google.android.gms.auth.api.phone.SMS_RETRIEVED"
    const val EXTRA_STATUS = "com.google.android.gms.auth.api.phone.EXTRA_STATUS"
    const val EXTRA_CONSENT_INTENT = "com.google.android.gms.auth.api.phone.EXTRA_CONSENT_INTENT"
    const val EXTRA_SMS_MESSAGE = "com.google.android.gms.auth.api.phone.EXTRA_SMS_MESSAGE"
    const val SEND_PERMISSION = "com.google.android.gms.auth.api.phone.permission.SEND"

    /**
     * Ignores the context, to which Play services' client is bound.
     */
    fun getClient(context: Context) = SmsRetrieverClient()
}

class SmsRetrieverClient {
    /** Play services would wait for one SMS from [senderPhoneNumber] (anyone when null); here nothing starts. */
    fun startSmsUserConsent(senderPhoneNumber: String?) {}
}
