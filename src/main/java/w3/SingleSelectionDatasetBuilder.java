package w3;

import android.app.Activity;
import android.app.assist.AssistStructure;
import android.content.Intent;
import android.service.autofill.Dataset;
import android.view.autofill.AutofillManager;

import credentials.SavedCredential;

import intents.IntentSenderBuilder;

import javax.inject.Inject;

import parser.ParsedStructure;

import response.DatasetBuilder;

/**
 * The dataset for the one credential picked in the autofill list: the auth intent's extras, over
 * the structure that the autofill framework adds to the activity's intent.
 */
public final class SingleSelectionDatasetBuilder {
    private final DatasetBuilder datasetBuilder;

    @Inject
    public SingleSelectionDatasetBuilder(DatasetBuilder datasetBuilder) {
        this.datasetBuilder = datasetBuilder;
    }

    /**
     * Null without a structure or a picked credential.
     */
    public Dataset build(Activity activity) {
        Intent intent = activity.getIntent();
        // The autofill framework adds the structure to the intent when it launches the
        // authentication intent.
        AssistStructure structure = intent.getParcelableExtra(AutofillManager.EXTRA_ASSIST_STRUCTURE);
        String username = intent.getStringExtra(IntentSenderBuilder.EXTRA_USERNAME);
        String password = intent.getStringExtra(IntentSenderBuilder.EXTRA_PASSWORD);
        // Returns null without a structure or credential. displayName may be missing and falls
        // back to the username.
        if (structure == null || username == null || password == null) {
            return null;
        }
        String displayName = intent.getStringExtra(IntentSenderBuilder.EXTRA_DISPLAY_NAME);
        SavedCredential credential = new SavedCredential(username, displayName != null ? displayName : username, password);
        // No sender is passed because this dataset is the authentication result and fills
        // directly. It is still null if both values are empty.
        return datasetBuilder.buildCredentialDataset(null, activity.getPackageName(), credential,
                ParsedStructure.Companion.parse(structure), null);
    }
}
