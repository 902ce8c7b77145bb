/*
 * Connects Dart calls on one method channel to MainActivity and its view model. Three calls return
 * intent data that the view model holds, two build an autofill Dataset and finish the activity
 * with it, one cancels, and one opens the system screen for picking the autofill service. Every
 * handled call answers its Result here except openAutofillSettings, which gives the Result to the
 * view model without answering it and starts the settings screen for a result under
 * REQUEST_AUTOFILL_SETTINGS. Unknown method names get notImplemented.
 */
package x3;

import android.app.assist.AssistStructure;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.service.autofill.Dataset;
import android.view.autofill.AutofillManager;

import com.lantavia.securepass.presentation.main.MainActivity;

import credentials.SavedCredential;

import i4.MainViewModel;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import parser.ParsedStructure;

import response.DatasetBuilder;

import w3.SingleSelectionDatasetBuilder;

/**
 * The one channel between Dart and MainActivity.
 */
public final class MethodChannelRegistrar {
    /**
     * Dart must open its channel under this exact name, or its calls never reach this handler.
     */
    public static final String CHANNEL = "com.lantavia.securepass/main";
    /**
     * Request code for the settings screen; whatever handles the activity result has to compare
     * against this value.
     */
    public static final int REQUEST_AUTOFILL_SETTINGS = 1;

    public void register(MainActivity activity, BinaryMessenger messenger, MainViewModel viewModel,
                         DatasetBuilder datasetBuilder, SingleSelectionDatasetBuilder singleSelectionBuilder) {
        new MethodChannel(messenger, CHANNEL).setMethodCallHandler((call, result) -> {
            switch (call.method) {
                case "getIntentExtras":
                    result.success(viewModel.getIntentExtras());
                    break;
                case "getSharedText":
                    result.success(viewModel.getSharedText());
                    break;
                case "isOpenedForAutofill":
                    result.success(viewModel.getOpenedForAutofill());
                    break;
                case "autofill":
                    // call.argument returns null for an argument that Dart left out; chosenDataset
                    // then returns null and finishWith turns that into the NO_DATASET error.
                    finishWith(activity, result, chosenDataset(activity, datasetBuilder,
                            call.argument("username"), call.argument("password")));
                    break;
                case "autofillSingleSelection":
                    finishWith(activity, result, singleSelectionBuilder.build(activity));
                    break;
                case "cancel":
                    result.success(null);
                    // The reply is sent before activity.cancel() runs.
                    activity.cancel();
                    break;
                case "openAutofillSettings":
                    // The Result is kept rather than answered, so the Dart call stays pending
                    // while the settings screen is open.
                    viewModel.setPendingResult(result);
                    Intent intent = new Intent(Settings.ACTION_REQUEST_SET_AUTOFILL_SERVICE)
                            .setData(Uri.parse("package:" + activity.getPackageName()));
                    activity.startActivityForResult(intent, REQUEST_AUTOFILL_SETTINGS);
                    break;
                default:
                    result.notImplemented();
            }
        });
    }

    /**
     * The chosen username and password over the structure in the activity's intent.
     */
    private static Dataset chosenDataset(MainActivity activity, DatasetBuilder datasetBuilder,
                                         String username, String password) {
        AssistStructure structure = activity.getIntent().getParcelableExtra(AutofillManager.EXTRA_ASSIST_STRUCTURE);
        // Without the assist structure in the launching intent, or without either credential,
        // there is nothing to fill; null goes back to finishWith.
        if (structure == null || username == null || password == null) {
            return null;
        }
        return datasetBuilder.buildCredentialDataset(null, activity.getPackageName(),
                new SavedCredential(username, username, password), ParsedStructure.Companion.parse(structure), null);
    }

    private static void finishWith(MainActivity activity, MethodChannel.Result result, Dataset dataset) {
        // A null dataset becomes a NO_DATASET error on the Dart side, and the activity is not
        // finished.
        if (dataset == null) {
            result.error("NO_DATASET", "nothing to fill", null);
            return;
        }
        // Dart receives true before the activity finishes with the dataset.
        result.success(true);
        activity.finishWithDataset(dataset);
    }
}
