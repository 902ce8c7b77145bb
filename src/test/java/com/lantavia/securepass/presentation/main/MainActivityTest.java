/*
 * Robolectric tests that play the Dart side of MainActivity's "com.lantavia.securepass/main"
 * method channel. Each test builds the activity from an intent, sends method calls through its
 * engine's binary messenger, then checks either the collected Answer or the result the activity
 * finished with. The cases cover share intents and their replacement by a new intent, autofill
 * datasets returned from auth and fill intents, the autofill-settings request, and whether the
 * window gets FLAG_SECURE.
 */
package com.lantavia.securepass.presentation.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.provider.Settings;
import android.service.autofill.Dataset;
import android.view.WindowManager;
import android.view.autofill.AutofillManager;

import com.lantavia.securepass.AppState;
import com.lantavia.securepass.LoginForm;

import intents.IntentSenderBuilder;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;

import parser.ParsedStructure;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppState {
    /**
     * The application context is used for building autofill intents and, in the last test, for
     * marking the app debuggable.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** The Dart side's view of one call's answer. */
    private static final class Answer implements MethodChannel.Result {
        /**
         * Holds the latest success result and is overwritten on each success, so one Answer can
         * show several successive replies to one call.
         */
        Object value;
        /**
         * Keeps only the error code; the message and details are dropped.
         */
        String error;

        public void success(Object result) {
            value = result;
        }

        public void error(String code, String message, Object details) {
            error = code;
        }

        public void notImplemented() {
            error = "notImplemented";
        }
    }

    /**
     * The Answer is returned at once, so it is filled now only if the handler replies before
     * returning. A reply that comes later, such as after an activity result, shows up in the same
     * object.
     */
    private static Answer call(MainActivity activity, String method, Object arguments) {
        Answer answer = new Answer();
        activity.getFlutterEngine().getDartExecutor().getBinaryMessenger()
                .invokeMethod("com.lantavia.securepass/main", new MethodCall(method, arguments), answer);
        return answer;
    }

    /**
     * A text/plain ACTION_SEND intent with a "feature" extra. The first test shows that feature
     * "autofill" makes isOpenedForAutofill answer true and "save" makes it answer false.
     */
    private static Intent share(String text, String feature) {
        return new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, text).putExtra("feature", feature);
    }

    /** What the autofill framework opens: the autofill intent with the screen's structure added. */
    private Intent autofillIntent(boolean withCredential) {
        ParsedStructure parsed = ParsedStructure.Companion.parse(LoginForm.structure("com.example.shop", null, true));
        IntentSenderBuilder builder = new IntentSenderBuilder(context);
        // With a credential, this builds the auth intent carrying bob's login. Without one, it
        // builds the plain fill intent for the parsed form.
        RoboIntentSender sender = (RoboIntentSender) (withCredential
                ? builder.buildAuthIntent(parsed, "bob", "Bob", "bob-pw") : builder.buildFillIntent(parsed));
        // The pending intent's saved intent is copied and given the assist structure that the
        // autofill framework would add on launch.
        return new Intent(shadowOf(sender.getPendingIntent()).getSavedIntent())
                .putExtra(AutofillManager.EXTRA_ASSIST_STRUCTURE, LoginForm.structure("com.example.shop", null, true));
    }

    /**
     * Fails unless the activity is finishing with RESULT_OK. The dataset is read from
     * EXTRA_AUTHENTICATION_RESULT and is null if that extra is absent.
     */
    private static Dataset finishedDataset(MainActivity activity) {
        ShadowActivity shadow = shadowOf(activity);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        return shadow.getResultIntent().getParcelableExtra(AutofillManager.EXTRA_AUTHENTICATION_RESULT);
    }

    @Test
    public void sharedTextAndExtrasReachDartAndANewIntentReplacesThem() {
        // setup() runs onCreate, which registers the channel handler before any call is sent.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, share("first", "save")).setup();
        MainActivity activity = controller.get();
        assertEquals("first", call(activity, "getSharedText", null).value);
        assertEquals("save", ((Map<?, ?>) call(activity, "getIntentExtras", null).value).get("feature"));
        assertEquals(false, call(activity, "isOpenedForAutofill", null).value);

        // The new intent replaces the old one: text "second" and feature "autofill" now drive the
        // answers.
        controller.newIntent(share("second", "autofill"));
        assertEquals("second", call(activity, "getSharedText", null).value);
        assertEquals(true, call(activity, "isOpenedForAutofill", null).value);
        // A method the handler does not know is answered with notImplemented.
        assertEquals("notImplemented", call(activity, "unknown", null).error);
    }

    @Test
    public void fillCallsFinishWithTheDatasetAndCancelWithout() {
        // No arguments are sent, so the dataset must come from the credential in the auth intent:
        // field 0 holds the username and field 1 the password.
        MainActivity picked = Robolectric.buildActivity(MainActivity.class, autofillIntent(true)).setup().get();
        call(picked, "autofillSingleSelection", null);
        Dataset dataset = finishedDataset(picked);
        assertEquals("bob", dataset.getFieldValues().get(0).getTextValue().toString());
        assertEquals("bob-pw", dataset.getFieldValues().get(1).getTextValue().toString());

        MainActivity chosen = Robolectric.buildActivity(MainActivity.class, autofillIntent(false)).setup().get();
        assertEquals(true, call(chosen, "isOpenedForAutofill", null).value);
        // With a plain fill intent, the Dart side supplies the login as a map with "username" and
        // "password" keys.
        Map<String, String> login = new HashMap<>();
        login.put("username", "carol");
        login.put("password", "carol-pw");
        call(chosen, "autofill", login);
        assertEquals("carol-pw", finishedDataset(chosen).getFieldValues().get(1).getTextValue().toString());

        MainActivity cancelled = Robolectric.buildActivity(MainActivity.class, autofillIntent(false)).setup().get();
        call(cancelled, "cancel", null);
        assertTrue(cancelled.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
    }

    @Test
    public void autofillSettingsAnswerTheWaitingCall() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The call gets no answer here; the reply waits for the settings screen, which is started
        // for result with request code 1.
        Answer answer = call(activity, "openAutofillSettings", null);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1, started.requestCode);
        assertEquals(Settings.ACTION_REQUEST_SET_AUTOFILL_SERVICE, started.intent.getAction());

        // Feeding results back answers the same pending call each time: RESULT_OK gives true, and
        // a later RESULT_CANCELED overwrites it with false.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
        assertEquals(true, answer.value);
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertEquals(false, answer.value);
    }

    @Test
    public void onlyReleaseBuildsGetFlagSecure() {
        MainActivity release = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue((release.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);

        // The debuggable flag is set before the second activity is built, so only that activity
        // sees a debug app.
        context.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        MainActivity debug = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse((debug.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
    }
}
