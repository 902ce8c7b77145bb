/*
 * Drives the autofill service through its fill and save entry points, using structures from
 * LoginForm and logins stored as a JSON array in account user data. Answer stands in for the
 * system callbacks and releases a latch on the first success or failure, so the tests can wait for
 * the service to answer. The tests check that a fill gives an unlock dataset followed by at most
 * five logins matched by web host or by the package's second part; that a fill fails for the
 * service's own package or a form without fields; and that a save sends an Intent to MainActivity
 * with the typed values.
 */
package com.lantavia.securepass.data.autofill.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.assist.AssistStructure;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.CancellationSignal;
import android.os.IBinder;
import android.os.ICancellationSignal;
import android.service.autofill.Dataset;
import android.service.autofill.FillCallback;
import android.service.autofill.FillContext;
import android.service.autofill.FillRequest;
import android.service.autofill.FillResponse;
import android.service.autofill.IFillCallback;
import android.service.autofill.ISaveCallback;
import android.service.autofill.SaveCallback;
import android.service.autofill.SaveRequest;

import com.lantavia.securepass.AppState;
import com.lantavia.securepass.LoginForm;
import com.lantavia.securepass.presentation.main.MainActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PsonoAutofillServiceTest extends AppState {
    private final Context context = RuntimeEnvironment.getApplication();
    private final PsonoAutofillService service = Robolectric.setupService(PsonoAutofillService.class);

    /** What the system's callbacks receive. */
    private static final class Answer implements IFillCallback, ISaveCallback {
        /**
         * A single count, so whichever callback arrives first releases the waiting test.
         */
        final CountDownLatch done = new CountDownLatch(1);
        FillResponse response;
        IntentSender sender;
        boolean failed;

        public void onCancellable(ICancellationSignal signal) {
        }

        public void onSuccess(FillResponse response) {
            this.response = response;
            done.countDown();
        }

        /**
         * The failure variant that carries a request id ends in the same flag as the one without.
         */
        public void onFailure(int requestId, CharSequence message) {
            onFailure(message);
        }

        public void onSuccess(IntentSender sender) {
            this.sender = sender;
            done.countDown();
        }

        public void onFailure(CharSequence message) {
            failed = true;
            done.countDown();
        }

        public IBinder asBinder() {
            return null;
        }
    }

    private void saveLogins(String... hosts) throws Exception {
        // The account type is the app's package. Usernames and passwords are numbered by position,
        // so the login at index 1 is user1 with pw1.
        Account account = new Account("alice", context.getPackageName());
        AccountManager accounts = AccountManager.get(context);
        accounts.addAccountExplicitly(account, null, null);
        JSONArray logins = new JSONArray();
        for (int i = 0; i < hosts.length; i++) {
            logins.put(new JSONObject().put("host", hosts[i]).put("username", "user" + i).put("password", "pw" + i));
        }
        accounts.setUserData(account, "credentials", logins.toString());
    }

    private static ArrayList<FillContext> context(AssistStructure structure) {
        // The fill context carries request id 1, the same id used by the fill request and the
        // FillCallback below.
        return new ArrayList<>(Collections.singletonList(
                new FillContext(1, structure, structure.getWindowNodeAt(0).getRootViewNode().getAutofillId())));
    }

    private Answer fill(AssistStructure structure) throws Exception {
        Answer answer = new Answer();
        FillRequest request = new FillRequest(1, context(structure),
                new ArrayList<>(), null, 0, null, null);
        service.onFillRequest(request, new CancellationSignal(), new FillCallback(answer, 1));
        // The test fails if no callback arrives within ten seconds.
        assertTrue(answer.done.await(10, TimeUnit.SECONDS));
        return answer;
    }

    private Answer save(AssistStructure structure) {
        Answer answer = new Answer();
        SaveRequest request = new SaveRequest(context(structure), null, null);
        // SaveCallback has no public constructor, so reflection builds it around the Answer.
        service.onSaveRequest(request, ReflectionHelpers.callConstructor(SaveCallback.class,
                ReflectionHelpers.ClassParameter.from(ISaveCallback.class, answer)));
        return answer;
    }

    private static Intent intentOf(IntentSender sender) {
        // Robolectric's IntentSender wraps a PendingIntent, whose saved Intent is read back here.
        return shadowOf(((RoboIntentSender) sender).getPendingIntent()).getSavedIntent();
    }

    @Test
    public void fillAnswersUnlockThenAtMostFiveSavedLoginsOfTheWebHost() throws Exception {
        // Seven logins: index 0 is another host and indexes 1 to 6 are shop.example. The domain
        // m.shop.example matches all six shop.example logins, only five are kept, and the unlock
        // dataset comes first, so there are 6 datasets and the first login is user1.
        saveLogins("other.example", "shop.example", "shop.example", "shop.example", "shop.example", "shop.example", "shop.example");

        List<Dataset> datasets = fill(LoginForm.structure("com.example.browser", "m.shop.example", true)).response.getDatasets();

        assertEquals(6, datasets.size());
        Dataset unlock = datasets.get(0);
        // The unlock dataset covers both fields without values and authenticates through an intent
        // whose feature is "autofill".
        assertEquals(2, unlock.getFieldIds().size());
        assertNull(unlock.getFieldValues().get(0));
        assertEquals("autofill", intentOf(unlock.getAuthentication()).getStringExtra("feature"));
        Dataset login = datasets.get(1);
        assertEquals("user1", login.getFieldValues().get(0).getTextValue().toString());
        assertEquals("pw1", login.getFieldValues().get(1).getTextValue().toString());
        // Each login dataset also authenticates through MainActivity, and its intent carries that
        // login's password.
        Intent auth = intentOf(login.getAuthentication());
        assertEquals(MainActivity.class.getName(), auth.getComponent().getClassName());
        assertEquals("pw1", auth.getStringExtra("password"));
    }

    @Test
    public void fillWithoutWebDomainMatchesThePackagesSecondPart() throws Exception {
        // With no web domain, the package com.shopapp.android is matched on its second part,
        // shopapp. Only login 0 matches, so the result is the unlock dataset plus user0.
        saveLogins("shopapp", "example");

        List<Dataset> datasets = fill(LoginForm.structure("com.shopapp.android", null, true)).response.getDatasets();

        assertEquals(2, datasets.size());
        assertEquals("user0", datasets.get(1).getFieldValues().get(0).getTextValue().toString());
    }

    @Test
    public void fillFailsForTheOwnPackageOrWithoutFields() throws Exception {
        // A fill for the service's own package fails, and so does one for a screen with no fields.
        assertTrue(fill(LoginForm.structure(context.getPackageName(), null, true)).failed);
        assertTrue(fill(LoginForm.structure("com.example.shop", null, false)).failed);
    }

    @Test
    public void saveOpensMainActivityWithTheTypedValues() {
        // A save produces an ACTION_SEND intent with feature "save" and the typed values; saving
        // an empty form fails.
        Intent intent = intentOf(save(LoginForm.structure("com.example.shop", "shop.example", true)).sender);

        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("save", intent.getStringExtra("feature"));
        assertEquals("typed-user", intent.getStringExtra("username"));
        assertEquals("typed-secret", intent.getStringExtra("password"));
        assertTrue(save(LoginForm.structure("com.example.shop", null, false)).failed);
    }
}
