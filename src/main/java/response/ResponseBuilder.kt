/*
 * Turns the datasets and the parsed screen into the FillResponse returned to the autofill
 * framework.
 */
package response

import android.service.autofill.Dataset
import android.service.autofill.FillRequest
import android.service.autofill.FillResponse
import android.service.autofill.SaveInfo
import parser.ParsedStructure

class ResponseBuilder {
    /**
     * The datasets, and a SaveInfo over the fields; compatibility-mode requests save once all
     * views are invisible.
     */
    fun build(datasets: List<Dataset>, parsed: ParsedStructure, flags: Int): FillResponse {
        val builder = FillResponse.Builder()
        for (dataset in datasets) {
            builder.addDataset(dataset)
        }
        // With no fields no SaveInfo is set, so the framework does not offer to save for this
        // response.
        if (parsed.fields.isNotEmpty()) {
            // The save type is the OR of the kinds present. A screen with both a username and a
            // password field saves as username and password.
            var type = 0
            if (parsed.fields.any { it.kind == ParsedStructure.Kind.USERNAME }) {
                type = type or SaveInfo.SAVE_DATA_TYPE_USERNAME
            }
            if (parsed.fields.any { it.kind == ParsedStructure.Kind.PASSWORD }) {
                type = type or SaveInfo.SAVE_DATA_TYPE_PASSWORD
            }
            // Every parsed field is passed as a required id for saving.
            val saveInfo = SaveInfo.Builder(type, parsed.fields.map { it.autofillId }.toTypedArray())
            // With this flag the framework offers saving once all the tracked views have become
            // invisible.
            if (flags and FillRequest.FLAG_COMPATIBILITY_MODE_REQUEST != 0) {
                saveInfo.setFlags(SaveInfo.FLAG_SAVE_ON_ALL_VIEWS_INVISIBLE)
            }
            builder.setSaveInfo(saveInfo.build())
        }
        return builder.build()
    }
}
