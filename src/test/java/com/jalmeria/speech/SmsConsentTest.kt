/*
 * Tests SmsConsent and SmsConsentActivity under Robolectric by playing Play services' part by
 * hand. Before each test, the consent dialog's component is registered and activity checking is
 * turned on, so starting an intent that resolves to no activity fails; then SmsConsent.start is
 * called on a host activity. retrieved sends the SMS_RETRIEVED broadcast and returns the activity
 * it launched. consentAnswers runs SmsConsentActivity on that launch and answers the dialog it
 * opens, after which SmsConsent.take yields the message.
 */
package com.jalmeria.speech

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes.SUCCESS
import com.google.android.gms.common.api.Status
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric.buildActivity
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SmsConsentTest {
    private val app = RuntimeEnvironment.getApplication()
    private val host = buildActivity(Activity::class.java).setup().get()
    private val dialog = ComponentName("com.google.android.gms", "UserConsentActivity")  // Play services'
    private val consent = Intent().setComponent(dialog)

    @Before
    fun start() {
        shadowOf(app.packageManager).addActivityIfNotPresent(dialog)
        shadowOf(app).checkActivities(true)
        assertTrue(SmsConsent.start(host))
    }

    /** Plays Play services' SMS_RETRIEVED broadcast; returns the activity it starts, if any. */
    private fun retrieved(statusCode: Int): Intent? {
        val intent = Intent(SmsRetriever.SMS_RETRIEVED_ACTION).putExtra(SmsRetriever.EXTRA_STATUS, Status(statusCode))
        app.sendBroadcast(intent.putExtra(SmsRetriever.EXTRA_CONSENT_INTENT, consent), SmsRetriever.SEND_PERMISSION)
        // Broadcast receivers run on the main looper, so it must be idled before looking for a
        // started activity.
        shadowOf(Looper.getMainLooper()).idle()
        // nextStartedActivity is null when the broadcast started nothing, which the failure test
        // relies on.
        return shadowOf(app).nextStartedActivity
    }

    /** Runs SmsConsentActivity from [intent]; the consent dialog it opens answers [result]. */
    private fun consentAnswers(intent: Intent, result: Int, data: Intent?): Activity {
        val activity = buildActivity(SmsConsentActivity::class.java, intent).setup().get()
        val asked = shadowOf(activity).nextStartedActivity
        // filterEquals compares action, data, type, class and categories but not extras, so this
        // checks that the dialog's component was launched.
        assertTrue(consent.filterEquals(asked))
        shadowOf(activity).receiveResult(asked, result, data)
        return activity
    }

    @Test
    fun approvedSmsIsHandedBackOnce() {
        val started = retrieved(SUCCESS)!!
        assertEquals(SmsConsentActivity::class.java.name, started.component!!.className)
        val sms = Intent().putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "Your code is 123456")
        assertTrue(consentAnswers(started, Activity.RESULT_OK, sms).isFinishing)
        assertEquals("Your code is 123456", SmsConsent.take())
        // A second take returns null, so the approved SMS is handed back only once.
        assertNull(SmsConsent.take())
    }

    @Test
    fun cancelledDialogOrNoConsentIntentHandsNothingBack() {
        assertTrue(consentAnswers(retrieved(SUCCESS)!!, Activity.RESULT_CANCELED, null).isFinishing)
        assertNull(SmsConsent.take())
        // Started without a consent intent, SmsConsentActivity finishes at once.
        assertTrue(buildActivity(SmsConsentActivity::class.java).setup().get().isFinishing)
    }

    @Test
    fun failedStatusOrStoppedListenerStartsNothing() {
        // Any status code other than SUCCESS starts no activity.
        assertNull(retrieved(SUCCESS + 15))
        SmsConsent.stop(host)
        assertNull(retrieved(SUCCESS))
    }
}
