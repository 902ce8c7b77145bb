/*
 * Plain holder for MainActivity's launch data and a waiting Flutter method-channel reply. It lives
 * in a ViewModel, so the values outlive configuration changes of the activity. No method here acts
 * on the values beyond storing them and returning them.
 */
package i4;

import androidx.lifecycle.ViewModel;

import io.flutter.plugin.common.MethodChannel;

import java.util.Map;

/**
 * What MainActivity was opened with, and the Dart call waiting for an activity result.
 */
public final class MainViewModel extends ViewModel {
    /**
     * A raw Map with no type parameters, so callers cast its keys and values themselves.
     */
    private Map intentExtras;
    private boolean openedForAutofill;
    private String sharedText;
    /**
     * Null until a caller stores one. The setter accepts null, so a caller can clear it after
     * replying.
     */
    private MethodChannel.Result pendingResult;

    public Map getIntentExtras() {
        return intentExtras;
    }

    public void setIntentExtras(Map intentExtras) {
        this.intentExtras = intentExtras;
    }

    public boolean getOpenedForAutofill() {
        return openedForAutofill;
    }

    public void setOpenedForAutofill(boolean openedForAutofill) {
        this.openedForAutofill = openedForAutofill;
    }

    public String getSharedText() {
        return sharedText;
    }

    public void setSharedText(String sharedText) {
        this.sharedText = sharedText;
    }

    public MethodChannel.Result getPendingResult() {
        return pendingResult;
    }

    public void setPendingResult(MethodChannel.Result pendingResult) {
        this.pendingResult = pendingResult;
    }
}
