package response

import android.content.Context
import android.content.IntentSender
import android.service.autofill.Dataset
import android.service.autofill.FillRequest
import android.view.autofill.AutofillValue
import android.widget.RemoteViews
import com.lantavia.securepass.R
import credentials.SavedCredential
import parser.ParsedStructure

/**
 * Builds the entries of the autofill list, each shown with the one-line presentation layout.
 */
class DatasetBuilder(private val context: Context) {
    private fun presentation(packageName: String, text: String): RemoteViews =
        RemoteViews(packageName, R.layout.autofill_item).apply {
            setTextViewText(R.id.text, text)
        }

    /**
     * The "unlock" entry over every field, opening the fill intent.
     */
    fun buildAuthDataset(request: FillRequest, parsed: ParsedStructure, intentSender: IntentSender): Dataset {
        // The entry's label comes from this app's own resources.
        val builder = Dataset.Builder(presentation(this.context.packageName, this.context.getString(R.string.autofill_unlock)))
        for (field in parsed.fields) {
            // Null values mark the fields this entry covers without filling them. The values come
            // after authentication.
            builder.setValue(field.autofillId, null)
        }
        return builder.setAuthentication(intentSender).build()
    }

    /**
     * The credential's values for the fields, authenticated by intentSender when given; null when
     * there is nothing to fill.
     */
    fun buildCredentialDataset(
        request: FillRequest?,
        packageName: String,
        credential: SavedCredential,
        parsed: ParsedStructure,
        intentSender: IntentSender?
    ): Dataset? {
        // packageName names the package holding the layout the RemoteViews inflates.
        val builder = Dataset.Builder(presentation(packageName, credential.displayName))
        var filled = false
        for (field in parsed.fields) {
            val value = when (field.kind) {
                ParsedStructure.Kind.USERNAME -> credential.username
                ParsedStructure.Kind.PASSWORD -> credential.password
            }
            // An empty username or password leaves that field untouched.
            if (value.isNotEmpty()) {
                builder.setValue(field.autofillId, AutofillValue.forText(value))
                filled = true
            }
        }
        // A dataset needs at least one value, so an entry with nothing to fill returns null
        // instead.
        if (!filled) {
            return null
        }
        if (intentSender != null) {
            // With a sender, the values are used only after it succeeds.
            builder.setAuthentication(intentSender)
        }
        return builder.build()
    }
}
