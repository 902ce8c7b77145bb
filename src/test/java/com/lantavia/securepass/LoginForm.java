/*
 * Builds an AssistStructure from a real Robolectric activity so that autofill tests can hand it
 * over as another app's screen. With withFields, the layout holds a field hinted "username" and a
 * password-typed field, each already holding text; without it the layout is empty. The component
 * name and the root node's web domain are then overwritten, so each test chooses the package and
 * host the service sees.
 */
package com.lantavia.securepass;

import android.app.Activity;
import android.app.assist.AssistStructure;
import android.content.ComponentName;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

/**
 * The AssistStructure that the system hands an autofill service for a login screen of another
 * app, made from a live screen with username and password fields holding typed text.
 */
public final class LoginForm {
    /**
     * webDomain may be null; the tests use null for a plain app screen with no web page.
     */
    public static AssistStructure structure(String packageName, String webDomain, boolean withFields) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout layout = new LinearLayout(activity);
        if (withFields) {
            EditText username = new EditText(activity);
            username.setAutofillHints("username");
            username.setText("typed-user");
            EditText password = new EditText(activity);
            password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            password.setText("typed-secret");
            layout.addView(username);
            layout.addView(password);
        }
        activity.setContentView(layout);
        // The structure is taken from the live view tree, so the fields and their text must be
        // added to the layout before this point.
        AssistStructure structure = new AssistStructure(activity, true, 0);
        structure.setActivityComponent(new ComponentName(packageName, packageName + ".LoginActivity"));
        // ViewNode has no public setter for its web domain, so it is set by reflection on the root
        // node.
        ReflectionHelpers.setField(structure.getWindowNodeAt(0).getRootViewNode(), "mWebDomain", webDomain);
        return structure;
    }
}
