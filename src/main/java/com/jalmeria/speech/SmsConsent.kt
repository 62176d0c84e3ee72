/*
 * Runs the SMS User Consent flow as a process-wide singleton: start clears earlier state, asks the
 * SmsRetriever client to watch for one incoming message, and registers a receiver that opens
 * SmsConsentActivity with the consent intent when retrieval succeeds. That activity later calls
 * deliver with the approved text. The text waits in pending until take hands it back once. stop
 * unregisters the receiver, and start calls it first, so at most one receiver is registered at a
 * time.
 */
package com.jalmeria.speech

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status

/**
 * Starts the SMS User Consent flow and hands the approved message from
 * SmsConsentActivity back to the caller.
 */
object SmsConsent {
    /**
     * Holds the approved text between deliver and take; null means nothing is waiting.
     */
    @Volatile private var pending: String? = null
    private var receiver: BroadcastReceiver? = null

    @JvmStatic
    fun start(activity: Activity): Boolean {
        // Drops any receiver left from an earlier start and discards a stale message before
        // listening again.
        stop(activity)
        pending = null
        return try {
            val app = activity.applicationContext
            // A null sender number means a message from any sender may be offered for consent.
            SmsRetriever.getClient(app).startSmsUserConsent(null)
            val r = object : BroadcastReceiver() {
                override fun onReceive(ctx: Context, intent: Intent) {
                    if (intent.action != SmsRetriever.SMS_RETRIEVED_ACTION) return
                    val extras = intent.extras ?: return
                    val status = extras.get(SmsRetriever.EXTRA_STATUS) as? Status ?: return
                    // Only a SUCCESS status carries a consent intent; any other status is ignored
                    // and the receiver stays registered until stop.
                    if (status.statusCode == CommonStatusCodes.SUCCESS) {
                        extras.getParcelable<Intent>(SmsRetriever.EXTRA_CONSENT_INTENT)?.let {
                            // The context here has no task of its own to launch into, so
                            // FLAG_ACTIVITY_NEW_TASK is needed to start the activity.
                            ctx.startActivity(
                                Intent(ctx, SmsConsentActivity::class.java)
                                    .putExtra("consent", it)
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                        }
                    }
                }
            }
            val f = IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION)
            // From Android 13 a runtime-registered receiver must state whether it is exported.
            // SEND_PERMISSION limits which senders may deliver this broadcast.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                app.registerReceiver(r, f, SmsRetriever.SEND_PERMISSION, null,
                    Context.RECEIVER_EXPORTED)
            } else {
                app.registerReceiver(r, f, SmsRetriever.SEND_PERMISSION, null)
            }
            receiver = r
            true
        } catch (t: Throwable) {
            // Any failure from the client or from registration is reported as false instead of
            // being thrown.
            false
        }
    }

    @JvmStatic
    fun stop(activity: Activity) {
        receiver?.let {
            // Unregistering a receiver that is no longer registered throws, and that is swallowed
            // so stop can be called at any time.
            try { activity.applicationContext.unregisterReceiver(it) } catch (t: Throwable) {}
        }
        receiver = null
    }

    /** One-shot: returns the approved message, or null. */
    @JvmStatic
    fun take(): String? {
        // Clearing after reading returns each message only once; a second call gets null until
        // deliver runs again.
        val m = pending
        pending = null
        return m
    }

    internal fun deliver(code: String?) { pending = code }
}
