/*
 * Builds IntentSenders that open MainActivity for three autofill flows: unlock, a picked
 * credential, and save. Each intent carries the feature name plus the parsed screen's web domain
 * and package name. The auth variant adds the credential and the save variant adds the typed
 * values. sender wraps each intent in a mutable PendingIntent under a fresh request code.
 */
package intents

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import com.lantavia.securepass.presentation.main.MainActivity
import java.util.concurrent.atomic.AtomicInteger
import parser.ParsedStructure

/**
 * PendingIntents that open MainActivity as a text/plain ACTION_SEND, each under its own request code.
 */
class IntentSenderBuilder(private val context: Context) {
    companion object {
        const val EXTRA_FEATURE = "feature"
        const val FEATURE_AUTOFILL = "autofill"
        const val FEATURE_SAVE = "save"
        const val EXTRA_USERNAME = "username"
        const val EXTRA_DISPLAY_NAME = "displayName"
        const val EXTRA_PASSWORD = "password"
        const val EXTRA_WEB_DOMAIN = "webDomain"
        const val EXTRA_PACKAGE_NAME = "packageName"

        /**
         * Shared by all instances. It starts at 0, so the first request code is 1. Distinct codes
         * keep two intents that differ only in extras from being treated as the same
         * PendingIntent.
         */
        private val requestCodes = AtomicInteger()
    }

    private fun intent(feature: String, parsed: ParsedStructure): Intent =
        Intent(this.context, MainActivity::class.java)
            .setAction(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(EXTRA_FEATURE, feature)
            .putExtra(EXTRA_WEB_DOMAIN, parsed.webDomain)
            .putExtra(EXTRA_PACKAGE_NAME, parsed.packageName)

    /**
     * FLAG_MUTABLE lets the autofill framework add its own extras when it fires the intent, such
     * as the assist structure that SingleSelectionDatasetBuilder reads. FLAG_CANCEL_CURRENT drops
     * any earlier PendingIntent that had the same code.
     */
    private fun sender(intent: Intent): IntentSender =
        PendingIntent.getActivity(
            this.context,
            requestCodes.incrementAndGet(),
            intent,
            PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_MUTABLE
        ).intentSender

    fun buildFillIntent(parsed: ParsedStructure): IntentSender =
        sender(intent(FEATURE_AUTOFILL, parsed))

    fun buildAuthIntent(parsed: ParsedStructure, username: String, displayName: String, password: String): IntentSender =
        sender(
            intent(FEATURE_AUTOFILL, parsed)
                .putExtra(EXTRA_USERNAME, username)
                .putExtra(EXTRA_DISPLAY_NAME, displayName)
                .putExtra(EXTRA_PASSWORD, password)
        )

    fun buildSaveIntent(parsed: ParsedStructure): IntentSender {
        // Takes the text of the first field of each kind. When the screen has no field of that
        // kind, the value is null and the extra holds null.
        val username = parsed.fields.firstOrNull { it.kind == ParsedStructure.Kind.USERNAME }?.text
        val password = parsed.fields.firstOrNull { it.kind == ParsedStructure.Kind.PASSWORD }?.text
        return sender(
            intent(FEATURE_SAVE, parsed)
                .putExtra(EXTRA_USERNAME, username)
                .putExtra(EXTRA_PASSWORD, password)
        )
    }
}
