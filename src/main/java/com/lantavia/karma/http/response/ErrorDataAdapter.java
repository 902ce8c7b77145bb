/*
 * Gson TypeAdapter that lets the error data field arrive either as a bare string or as a JSON
 * object. read peeks at the next token and builds an ErrorData from it. write hands the value to
 * the gson field for serialization. The gson field must be assigned before the object path of
 * read, or write, runs; otherwise getGson throws.
 */
package com.lantavia.karma.http.response;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import kotlin.jvm.internal.Intrinsics;

import java.io.IOException;

public final class ErrorDataAdapter extends TypeAdapter<ApiResponse.ResponseError.ErrorData> {
    /**
     * Assigned from outside this class. Only the object branch of read and the write method use
     * it; the string and skip branches of read work without it.
     */
    public Gson gson;

    public final Gson getGson() {
        Gson gson = this.gson;
        if (gson != null) {
            return gson;
        }
        // Throws UninitializedPropertyAccessException, so the return null after it is never
        // reached.
        Intrinsics.throwUninitializedPropertyAccessException("gson");
        return null;
    }

    @Override
    public ApiResponse.ResponseError.ErrorData read(JsonReader jsonReader) throws IOException {
        JsonToken token = jsonReader != null ? jsonReader.peek() : null;
        // A plain string is taken as the error message, an object is parsed as a whole
        if (token == JsonToken.STRING) {
            ApiResponse.ResponseError.ErrorData errorData = new ApiResponse.ResponseError.ErrorData();
            errorData.setMessage(jsonReader.nextString());
            return errorData;
        }
        if (token == JsonToken.BEGIN_OBJECT) {
            // Reads the whole object from the stream, mapping keys by ErrorData's @SerializedName
            // names.
            ApiResponse.ResponseError.ErrorData parsed = getGson().fromJson(jsonReader, ApiResponse.ResponseError.ErrorData.class);
            Intrinsics.checkNotNullExpressionValue(parsed, "fromJson(...)");
            return parsed;
        }
        // Any other token is skipped, and it or a null reader yields an empty ErrorData.
        if (jsonReader != null) {
            jsonReader.skipValue();
        }
        return new ApiResponse.ResponseError.ErrorData();
    }

    @Override
    public void write(JsonWriter jsonWriter, ApiResponse.ResponseError.ErrorData errorData) throws IOException {
        if (jsonWriter != null) {
            // Serializes with gson to a string and writes it as a raw JSON value. Data that was
            // read from a bare string therefore comes back out as an object with a message field.
            // A null writer writes nothing.
            jsonWriter.jsonValue(getGson().toJson(errorData));
        }
    }
}
