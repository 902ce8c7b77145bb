/*
 * Answers autofill fill and save requests. A fill request first cancels any earlier fill job. It
 * then parses the latest view structure on an IO coroutine and refuses it when it comes from the
 * calling package or fails to parse. Otherwise it replies with one unlock dataset plus datasets
 * for up to five saved credentials matched by host. Save requests run synchronously: the structure
 * is parsed and the reply is a save intent sender.
 */
package app.autofill

import accounts.AccountRepository
import android.net.Uri
import android.os.CancellationSignal
import android.service.autofill.Dataset
import android.service.autofill.FillCallback
import android.service.autofill.FillRequest
import android.service.autofill.SaveCallback
import android.service.autofill.SaveRequest
import credentials.SavedCredential
import intents.IntentSenderBuilder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import parser.ParsedStructure
import response.DatasetBuilder
import response.ResponseBuilder

class AutofillProvider(
    private val accountRepository: AccountRepository,
    private val intentSenderBuilder: IntentSenderBuilder,
    private val datasetBuilder: DatasetBuilder
) {
    companion object {
        /**
         * Maximum number of saved credentials requested from SavedCredential.query for one fill
         * response.
         */
        private const val FILL_RESPONSE_LIMIT = 5
    }

    /**
     * Holds the most recent fill coroutine; onFillRequest and the cancel listener both use it, so
     * only the latest fill is left running.
     */
    private var job: Job? = null

    /**
     * The SupervisorJob keeps the scope usable after a fill job is cancelled or fails, so later
     * requests can still launch.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    private fun cancelJob() {
        this.job?.cancel()
    }

    fun onFillRequest(
        packageName: String,
        request: FillRequest,
        cancellationSignal: CancellationSignal,
        callback: FillCallback
    ) {
        // When the system cancels this request, the listener cancels whichever job is current at
        // the moment the signal fires.
        cancellationSignal.setOnCancelListener { this.cancelJob() }

        // An earlier fill that is still running is cancelled before the reference is replaced,
        // otherwise it could still answer its own callback.
        this.cancelJob()
        this.job = this.scope.launch {
            // Fetch the latest structure
            val structure = request.fillContexts.last().structure

            // A structure whose activity belongs to the package passed as packageName is refused
            // without any datasets.
            if (packageName == structure.activityComponent.packageName) {
                callback.onFailure(null)
                return@launch
            }

            val parsed = ParsedStructure.parse(structure)

            if (!parsed.isValid) {
                callback.onFailure(null)
                return@launch
            }

            val datasets = arrayListOf<Dataset>()

            // Unlock authentication dataset
            datasets.add(
                this@AutofillProvider.datasetBuilder.buildAuthDataset(
                    request,
                    parsed,
                    this@AutofillProvider.intentSenderBuilder.buildFillIntent(parsed)
                )
            )

            if (parsed.hasWebDomain()) {
                // Populate host from domain or package
                var host = if (parsed.webDomain != null) {
                    Uri.parse("https://" + parsed.webDomain).host
                } else {
                    // Without a web domain, the second dot-separated segment of the package name
                    // is used; for example, com.example.app gives example.
                    parsed.packageName.split(".")[1]
                }
                
                // Remove 'm.' from the host
                if (parsed.webDomain != null && host != null && host.startsWith("m.")) {
                    // This applies only to web domains; for example, m.example.com becomes
                    // example.com.
                    host = host.substring(2)
                }

                // A null host is passed to the query as an empty string.
                val credentials = SavedCredential.query(
                    this@AutofillProvider.accountRepository.currentUser(),
                    host ?: "",
                    Companion.FILL_RESPONSE_LIMIT
                )

                for (credential in credentials) {
                    // Credentials for which the dataset builder returns null are skipped.
                    this@AutofillProvider.datasetBuilder
                        .buildCredentialDataset(
                            request,
                            packageName,
                            credential,
                            parsed,
                            this@AutofillProvider.intentSenderBuilder.buildAuthIntent(
                                parsed,
                                credential.username,
                                credential.displayName,
                                credential.password
                            )
                        )
                        ?.let { datasets.add(it) }
                }
            }

            // Build fill response
            val response = ResponseBuilder().build(
                datasets,
                parsed,
                request.flags
            )
            
            callback.onSuccess(response)
        }
    }

    fun onSaveRequest(
        request: SaveRequest,
        callback: SaveCallback
    ) {
        val structure = request.fillContexts.last().structure

        val parsed = ParsedStructure.parse(structure)

        // When no fields were parsed, the request fails instead of returning a save intent.
        if (parsed.fields.isEmpty()) {
            callback.onFailure(null)
            return
        }

        callback.onSuccess(
            this.intentSenderBuilder.buildSaveIntent(parsed)
        )
    }
}
