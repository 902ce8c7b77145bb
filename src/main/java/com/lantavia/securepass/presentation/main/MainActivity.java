/*
 * Flutter host activity, started normally, through text shared with ACTION_SEND, or as an autofill
 * authentication step. configureFlutterEngine registers plugins and applies FLAG_SECURE on
 * non-debuggable builds. It also copies a shared-text launch intent into MainViewModel and
 * registers method channels that get this activity, the view model and both injected dataset
 * builders. finishWithDataset returns a Dataset as the autofill authentication result, and cancel
 * ends with no result. The view model also holds a pending MethodChannel result, which
 * onActivityResult answers.
 */
package com.lantavia.securepass.presentation.main;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.service.autofill.Dataset;
import android.util.Log;
import android.view.WindowManager;
import android.view.autofill.AutofillManager;

import androidx.lifecycle.ViewModelLazy;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Reflection;

import i4.MainViewModel;

import intents.IntentSenderBuilder;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.GeneratedPluginRegistrant;

import j4.IntentParser;

import java.util.Map;

import javax.inject.Inject;

import kotlin.Lazy;

import response.DatasetBuilder;
import w3.SingleSelectionDatasetBuilder;

import x3.MethodChannelRegistrar;

public final class MainActivity extends BaseMainActivity {
    @Inject
    public DatasetBuilder datasetBuilder;
    @Inject
    public SingleSelectionDatasetBuilder datasetBuilderFromSingleSelection;
    /**
     * Resolves MainViewModel lazily from this activity's ViewModelStore, using the Hilt-wrapped
     * factory and the default creation extras. Nothing is created until getViewModel first runs.
     */
    private final Lazy viewModel = new ViewModelLazy(
            Reflection.getOrCreateKotlinClass(MainViewModel.class),
            new MainActivityViewModelStore(this),
            new MainActivityViewModelFactory(this),
            new MainActivityCreationExtras(null, this)
    );

    private MainViewModel getViewModel() {
        return (MainViewModel) this.viewModel.getValue();
    }

    /**
     * Parses the intent's extras into the view model, then marks the activity as opened for
     * autofill only when the feature extra equals FEATURE_AUTOFILL.
     */
    private void handleSendIntent(Intent intent) {
        getViewModel().setIntentExtras(IntentParser.parseExtras(intent));
        Map extras = getViewModel().getIntentExtras();
        // A null map or a missing feature key leaves feature null, and equals on null is false, so
        // openedForAutofill becomes false.
        String feature = extras != null ? (String) extras.get(IntentSenderBuilder.EXTRA_FEATURE) : null;
        getViewModel().setOpenedForAutofill(IntentSenderBuilder.FEATURE_AUTOFILL.equals(feature));
    }

    private void extractSharedText(Intent intent) {
        // Stores null when the sender gave no EXTRA_TEXT.
        getViewModel().setSharedText(intent.getStringExtra(Intent.EXTRA_TEXT));
    }

    public final void cancel() {
        // The caller gets no dataset.
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Throws if injection has not filled the field yet, instead of returning null.
     */
    public final DatasetBuilder getDatasetBuilder() {
        DatasetBuilder value = this.datasetBuilder;
        if (value != null) {
            return value;
        }
        Intrinsics.throwUninitializedPropertyAccessException("datasetBuilder");
        return null;
    }

    /**
     * Same contract as getDatasetBuilder, for the single-selection builder.
     */
    public final SingleSelectionDatasetBuilder getDatasetBuilderFromSingleSelection() {
        SingleSelectionDatasetBuilder value = this.datasetBuilderFromSingleSelection;
        if (value != null) {
            return value;
        }
        Intrinsics.throwUninitializedPropertyAccessException("datasetBuilderFromSingleSelection");
        return null;
    }

    public final void finishWithDataset(Dataset dataset) {
        Intrinsics.checkNotNullParameter(dataset, "dataset");
        // EXTRA_AUTHENTICATION_RESULT is the key the autofill framework reads the chosen dataset
        // from when this activity was opened to authenticate a fill.
        Intent intent = new Intent().putExtra(AutofillManager.EXTRA_AUTHENTICATION_RESULT, dataset);
        Intrinsics.checkNotNullExpressionValue(intent, "putExtra(...)");
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        Intrinsics.checkNotNullParameter(flutterEngine, "flutterEngine");
        // Plugins are registered before the window flags and channels are set up.
        GeneratedPluginRegistrant.registerWith(flutterEngine);
        ApplicationInfo applicationInfo = getApplicationInfo();
        Intrinsics.checkNotNullExpressionValue(applicationInfo, "getApplicationInfo(...)");
        // Non-debuggable builds get FLAG_SECURE
        if ((applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0) {
            // FLAG_SECURE keeps this window out of screenshots and screen recordings.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
            Log.d("isDebuggable", "false");
        } else {
            Log.d("isDebuggable", "true");
        }
        // Only the launch intent is checked here; share intents sent to an already running
        // activity are handled in onNewIntent.
        String action = getIntent().getAction();
        String type = getIntent().getType();
        // Shared text is stored first, then the same intent's extras are parsed into the view
        // model.
        if (Intent.ACTION_SEND.equals(action) &&
                type != null && "text/plain".equals(type)) {
            extractSharedText(getIntent());
            handleSendIntent(getIntent());
        }
        // Channels are registered after the share intent is handled, so the view model they
        // receive already holds its data.
        MethodChannelRegistrar methodChannelRegistrar = new MethodChannelRegistrar();
        BinaryMessenger binaryMessenger = flutterEngine.getDartExecutor().getBinaryMessenger();
        Intrinsics.checkNotNullExpressionValue(binaryMessenger, "getBinaryMessenger(...)");
        // The dataset builder getters throw here if injection has not filled their fields.
        methodChannelRegistrar
                .register(this,
                        binaryMessenger,
                        getViewModel(),
                        getDatasetBuilder(),
                        getDatasetBuilderFromSingleSelection());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only the autofill settings request is handled, and only while a Dart call is still
        // waiting. RESULT_OK answers true, and any other code, cancel included, answers false.
        if (requestCode == MethodChannelRegistrar.REQUEST_AUTOFILL_SETTINGS && getViewModel().getPendingResult() != null) {
            // The pending result is answered but not reset to null here.
            if (resultCode == RESULT_OK) {
                MethodChannel.Result result = getViewModel().getPendingResult();
                if (result != null) {
                    result.success(Boolean.TRUE);
                }
            } else {
                MethodChannel.Result result = getViewModel().getPendingResult();
                if (result != null) {
                    result.success(Boolean.FALSE);
                }
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Intrinsics.checkNotNullParameter(intent, "intent");
        super.onNewIntent(intent);
        // Reads the new intent from the argument; getIntent is not updated, so it still returns
        // the launch intent. A null type fails the equals check, so no share is handled.
        if (Intent.ACTION_SEND.equals(intent.getAction()) &&
                "text/plain".equals(intent.getType())) {
            extractSharedText(intent);
            handleSendIntent(intent);
        }
    }

    @Override
    public void onPostResume() {
        super.onPostResume();
    }
}
