/*
 * Wraps one HTTP status and body and reads JSON-RPC parts from the body on demand: the whole
 * object, the "result" object, or the "error" object and its numeric code. Building one whose
 * error code is 32004 posts an InvalidCredentialsEvent on the default EventBus, so responses
 * replayed from the guardian trigger it too.
 */
package app.melnorex;

import android.util.Log;

import common.Logger;

import events.InvalidCredentialsEvent;

import org.json.JSONException;
import org.json.JSONObject;

public class CloudResponse {
    private int code;
    private String body;

    public CloudResponse(int code, String body) {
        this.code = code;
        this.body = body;

        JSONObject jsonBody = getErrorJson();
        // The reason comes from error.data.reason and is null when data is missing.
        if (jsonBody != null && jsonBody.optInt("code") == 32004) {
            JSONObject data = jsonBody.optJSONObject("data");
            String reason = data != null ? data.optString("reason") : null;
            org.greenrobot.eventbus.EventBus.getDefault().post(new InvalidCredentialsEvent(reason));
            Logger.error("EVENTBUS", "BDMelnoRexResponse posted an Invalid Credentials event");
        }
    }

    /**
     * Prefers error.data.code over error.code and maps a missing or zero code to -101; e.g.
     * {"error":{"code":5,"data":{"code":7}}} gives 7, {"error":{"code":5}} gives 5, and a body
     * without an error gives -101.
     */
    public int getResultCode() {
        JSONObject json = this.getErrorJson();
        if (json == null) {
            return -101;
        } else {
            // get the error code first
            int code = json.optInt("code");

            // the *.data.code, when present, replaces it
            JSONObject child = json.optJSONObject("data");
            if (child == null) {
                return code != 0 ? code : -101;
            }
            int childCode = child.has("code") ? child.optInt("code") : code;

            return childCode != 0 ? childCode : -101;
        }
    }

    /**
     * Returns the "error" object, or null when the body is null, not JSON, or has no "error" key.
     * When "error" is plain text, as in the requester's {"error":"..."} bodies, getJSONObject
     * throws and the text is rewrapped as {"error": text}, whose result code is then -101.
     */
    public JSONObject getErrorJson() {
        if (this.body == null) {
            return null;
        }

        JSONObject json = null;

        try {
            json = new JSONObject(this.body);
            if (json.has("error")) {
                json = json.getJSONObject("error");
            } else {
                return null;
            }
        } catch (JSONException err) {
            if (json != null) {
                try {
                    return new JSONObject().put("error", json.getString("error"));
                } catch (JSONException err1) {
                    Logger.error("melnorex", "JSONException: " + Log.getStackTraceString(err1));
                }
            }

            Logger.error("melnorex", "JSONException for json: " + this.body + " error: " + err);
            json = null;
        }

        return json;
    }

    public int getCode() {
        return this.code;
    }

    public JSONObject getBodyJson() {
        if (this.body == null) {
            return null;
        }

        JSONObject jsonObject = null;

        try {
            jsonObject = new JSONObject(this.body);
        } catch (JSONException err) {
            Logger.error("melnorex", "JSONException: " + Log.getStackTraceString(err));
        }

        return jsonObject;
    }

    public String getBody() {
        return this.body;
    }

    public JSONObject getResultJson() {
        if (this.body == null) {
            return null;
        }

        JSONObject json = null;
        try {
            json = new JSONObject(this.body);
            json = json.optJSONObject("result");
        } catch (JSONException err) {
            Logger.error("melnorex", "JSONException for json: " + this.body + " error: " + err);
            json = null;
        }

        return json;
    }
}
