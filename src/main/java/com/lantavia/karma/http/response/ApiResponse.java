/*
 * Gson model for an API reply: an id, a total kept as a string, and an optional error with a
 * message and nested data. ErrorDataAdapter in this package reads that data either from a bare
 * string or from an object carrying message, events_error and events_ok.
 */
package com.lantavia.karma.http.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public final class ApiResponse {

    @Expose
    @SerializedName("id")
    private int id;

    @Expose
    @SerializedName("total")
    private String total;

    @Expose
    @SerializedName("error")
    private ResponseError error;

    public final ResponseError getError() {
        return this.error;
    }

    public final void setError(ResponseError responseError) {
        this.error = responseError;
    }

    public static final class ResponseError {

        @SerializedName("message")
        private String message;

        @SerializedName("data")
        private ErrorData data;

        public final ErrorData getData() {
            return this.data;
        }

        public static final class ErrorData {

            @SerializedName("message")
            private String message;

            /**
             * Elements are typed as Object, so Gson gives each one its natural JSON form: maps for
             * objects, lists for arrays, strings, doubles for numbers, or booleans.
             */
            @SerializedName("events_error")
            private List<Object> eventsError;

            @SerializedName("events_ok")
            private EventsOk eventsOk;


            /**
             * Returns the raw list, or null when the reply had no events_error key.
             */
            public final List getEventsError() {
                return this.eventsError;
            }

            public final void setMessage(String str) {
                this.message = str;
            }

            public abstract static class EventsOk {
            }
        }
    }
}
