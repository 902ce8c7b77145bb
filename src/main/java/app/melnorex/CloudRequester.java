/*
 * Sends POST requests over HttpsURLConnection to each server in turn until one answers with status
 * 200. postToServers walks the list, and postWithRetries handles one server: it asks CloudGuardian
 * whether the path and JSON-RPC method may be sent, makes up to four attempts, and reports each
 * outcome back to the guardian. A failure comes back as a CloudResponse whose code is an HTTP
 * status or a negative local code and whose body is {"error": message}. postForm is a separate
 * OkHttp path with no server list, guardian or retries.
 */
package app.melnorex;

import android.text.TextUtils;
import android.util.Log;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.OkHttpClient;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import common.Logger;

import guardian.CloudGuardian;
import guardian.GuardianResult;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.Pair;

class CloudRequester {
   private static final String logTag = "e";
   /**
    * Shared by all instances; one number tags every log line of one postToServers call, across all
    * servers tried.
    */
   private static int requestCounter;
   private CopyOnWriteArrayList servers;
   /**
    * Applies to both connecting and reading.
    */
   private int timeoutMs = 30000;
   private boolean retryEnabled = false;
   /**
    * Both values are captured once at construction, so BdMelnoRex.init and CloudPrefs.init must
    * have run before.
    */
   private String clientId = BdMelnoRex.getClientKey();
   private String clientUuid = CloudPrefs.getInstance().getClientUuid();

   private CloudResponse postWithRetries(int requestNumber, String server, String path, String payload,
         String contentType) {
      int retries = 0;
      HttpsURLConnection connection = null;
      // Keeps the last attempt's status or local code; an attempt that fails before setting it
      // leaves the earlier value, which starts at -1.
      int ret_value = -1;
      int n = 0;
      String responseBody = "";
      String errorMsg_status = "";
      String methodName = this.extractMethodName(payload);

      // the cloud guardian may block the request and answer with its last response
      if (path != null) {
         GuardianResult blockResult = CloudGuardian.getInstance().checkRequest(path, methodName);
         // A blocked request still goes through the normal send when the guardian has no complete
         // stored response.
         if (!blockResult.isAllowed()) {
            Pair<Integer, String> lastResponse = blockResult.getLastResponse();

            if(lastResponse != null && lastResponse.getSecond() != null && lastResponse.getFirst() != null) {
               MelnoRexLog.writeLogToFile(Log.DEBUG, logTag, "answer for (" + requestNumber + "); --blocked by cloud guardian with last response-- :"
                               + lastResponse.getSecond());
               return new CloudResponse(lastResponse.getFirst(), lastResponse.getSecond());
            }
         }
      }

      String url = CloudUtils.buildUrl(server, path);

      // For long payloads only the first 1000 characters are logged.
      if (payload.length() > 4096) {
         MelnoRexLog.writeLogToFile(Log.DEBUG, logTag, "making POST request (" + requestNumber + ") to: " + url + " \n with payload: " + payload.substring(0, 1000) + "..."
         );
      } else {
         MelnoRexLog.writeLogToFile(Log.DEBUG, logTag, "making POST request (" + requestNumber + ") to: " + url + " \n with payload: " + payload
         );
      }

      if (this.retryEnabled) {
         retries = 3;
      }

      // With retries at 3 the loop runs for n = 0..3, four attempts; with retries off it runs
      // once.
      while (n <= retries) {
         n++;
         MelnoRexLog.writeLogToFile(Log.DEBUG, logTag, "attempt #" + n + " for query(" + requestNumber + ")");

         connection = this.createConnection(url);
         // Counts as an attempt and keeps the earlier ret_value.
         if (connection == null) {
            errorMsg_status = "UNKNOWN error while getting HTTP url connection";
            continue;
         }

         connection.setDoOutput(true);
         connection.setDoInput(true);
         if (this.clientId != null) {
            connection.setRequestProperty("X-Nimbus-ClientId", this.clientId);
         }

         if (this.clientUuid != null) {
            connection.setRequestProperty("X-Nimbus-UUID", this.clientUuid);
         }

         connection.setRequestProperty("Content-type", contentType);

         String agent = CloudUtils.getUserAgent(CloudPrefs.getInstance().getContext());

         if (agent != null) {
            connection.setRequestProperty("User-Agent", agent);
         }

         connection.setConnectTimeout(this.timeoutMs);
         connection.setReadTimeout(this.timeoutMs);

         if (Logger.isDebug()) {
            // Log headers:
            Logger.debug(logTag, "===========Request Headers============");

            Map<String, List<String>> map = connection.getRequestProperties();
            Set<String> keys = map.keySet();

            for (String key : keys) {
               List<String> values = map.get(key);
               Logger.debug(logTag, key + " : " + TextUtils.join(",", values));
            }
            Logger.debug(logTag, "======================================");
         }

         // SSLHandshakeException and UnknownHostException are IOException subclasses, so they are
         // caught before the general case to get their own codes.
         try (OutputStream os = connection.getOutputStream()) {
            os.write(payload.getBytes());
         } catch (SSLHandshakeException e) {
            ret_value = -105;
            errorMsg_status = "ssl handshake exception";
            MelnoRexLog.writeLogToFile(Log.ERROR, logTag, e.toString());
            continue;
         } catch (UnknownHostException e) {
            ret_value = -102;
            errorMsg_status = "unable to resolve host";
            MelnoRexLog.writeLogToFile(Log.ERROR, logTag, e.toString());
            continue;
         } catch (IOException e) {
            ret_value = -103;
            errorMsg_status = "IO exception when writing to server";
            MelnoRexLog.writeLogToFile(Log.ERROR, logTag, e.toString());
            continue;
         }

         try {
            // On failure ret_value keeps its earlier value.
            ret_value = connection.getResponseCode();
         } catch (IOException e) {
            Logger.error(logTag, Log.getStackTraceString(e));
            errorMsg_status = "IO exception when getting HTTP response code";
            continue;
         }

         byte chunk[] = new byte[4096];

         // Any 200 ends the loop, even one whose body carries a JSON-RPC error, so postToServers
         // stops at this server.
         if (ret_value == 200) {
            InputStream is = null;

            try {
               is = new BufferedInputStream(connection.getInputStream());
            } catch (IOException e) {
               Logger.error(logTag, Log.getStackTraceString(e));
               errorMsg_status = "IO exception when getting URL input stream";
               continue;
            }

            ByteArrayOutputStream os = new ByteArrayOutputStream();

            try {
               int bytesRead = 0;

               while ((bytesRead = is.read(chunk, 0, chunk.length)) != -1) {
                  os.write(chunk, 0, bytesRead);
               }

               is.close();
               os.close();
               connection.disconnect();

               responseBody = new String(os.toByteArray(), "UTF-8");
               MelnoRexLog.writeLogToFile(Log.DEBUG, logTag, "server answer for (" + requestNumber + "): " + responseBody);

               CloudResponse response = new CloudResponse(ret_value, responseBody);

               // register the exchange with the cloud guardian
               if (path != null) {
                  // A body with an "error" member is registered as a guardian error with its
                  // result code; any other body counts as a success.
                  if (response.getErrorJson() == null) {
                     CloudGuardian.getInstance().registerSuccess(path, methodName, DateTime.now().getMillis());
                  } else {
                     CloudGuardian.getInstance().registerError(path, methodName, DateTime.now().getMillis(),
                             responseBody, response.getResultCode(), null);
                  }
               }

               return response;

            } catch (IOException e) {
               errorMsg_status = "IO exception while reading server response";
               try {
                  is.close();
               } catch (IOException ignored) {
               }
               connection.disconnect();
               continue;
            }
         } else {
            try {
               InputStream errorStream = new BufferedInputStream(connection.getErrorStream());
               ByteArrayOutputStream os = new ByteArrayOutputStream();
               int bytesRead = 0;
               int bytesTotal = 0;
               int limit = 1024;

               // The limit is tested before adding each chunk, and one read may return up to 4096
               // bytes, so the kept text can pass 1024 by up to one chunk; e.g. reads of 500 and
               // 600 bytes keep 1100.
               while ((bytesRead = errorStream.read(chunk, 0, chunk.length)) != -1 && bytesTotal < limit) {
                  bytesTotal += bytesRead;
                  os.write(chunk, 0, bytesRead);
               }

               errorStream.close();
               os.close();

               // The server's error text becomes the message and the HTTP status stays in
               // ret_value; then the next attempt runs.
               errorMsg_status = (new String(os.toByteArray(), "UTF-8")).trim();
               continue;

            } catch (IOException ex) {
               errorMsg_status = "error while reading http status line";
               continue;
            }
         }
      }

      // Reached only after every attempt failed; e.g. four unknown-host failures give code -102
      // and the body {"error":"unable to resolve host"}.
      JSONObject jsonResult = new JSONObject();
      try {
         jsonResult.put("error", errorMsg_status);
      } catch (JSONException ignored) {}

      // register the error with the cloud guardian, except for unresolved hosts
      if (path != null) {
         // Unresolved hosts are not reported, so they do not count against the path in the
         // guardian.
         if (ret_value != -102) {
            CloudGuardian.getInstance().registerError(path, methodName, DateTime.now().getMillis(), errorMsg_status, null, ret_value);
         }
      }

      return new CloudResponse(ret_value, jsonResult.toString());
   }

   /**
    * Returns null when the URL is malformed or cannot be opened, which the caller counts as a
    * failed attempt; the connection is wrapped for Firebase Performance monitoring.
    */
   private HttpsURLConnection createConnection(String url) {
      URL nativeUrl;

      try {
         nativeUrl = new URL(url);
      } catch (MalformedURLException err) {
         Logger.error(logTag, Log.getStackTraceString(err));
         return null;
      }

      try {
         return (HttpsURLConnection) FirebasePerfUrlConnection.instrument(nativeUrl.openConnection());
      } catch (IOException err) {
         Logger.error(logTag, Log.getStackTraceString(err));
      }

      return null;
   }

   /**
    * within the jrpc structure the method is a named key "method". The possibilities for the
    * value of this method can be guessed by the regex "[a-zA-Z0-9-_]*"
    */
   private String extractMethodName(String payload) {
      // Only the first "method" key is used; e.g. {"id":1,"method":"get_info"} gives "get_info",
      // and an empty payload or a missing key gives "".
      if (TextUtils.isEmpty(payload)) {
         return "";
      }
      Pattern pattern = Pattern.compile("\"method\"\\s*:\\s*\"([a-zA-Z0-9-_]*)\".*");

      Matcher matcher = pattern.matcher(payload);

      if (matcher.find() && matcher.groupCount() > 0) {
         return matcher.group(1);
      } else {
         return "";
      }
   }

   CloudResponse post(String path, String payload) {
      return this.postToServers(path, payload, "application/json");
   }

   CloudResponse postToServers(String path, String payload, String contentType) {
      int requestNumber = requestCounter++;
      Logger.debug("DISPATCH", "Request in BdMelnoRexWrapper...");

      Logger.debug("DISPATCH", " Dispatched request, mServers = " + this.servers);
      CloudResponse response = null;
      // Iterates a snapshot of the list, so a concurrent setServers does not disturb a call in
      // progress.
      for (String server : (CopyOnWriteArrayList<String>)this.servers) {
         Logger.debug("DISPATCH", " Making request on " + server + " ...");
         response = this.postWithRetries(requestNumber, server, path, payload, contentType);
         // Stops at the first 200; otherwise the last server's response is returned.
         if (response.getCode() == 200) {
            break;
         }
      }
      // Happens only when the server list is empty.
      if (response == null) {
         BdMelnoRex.reportError(new NullPointerException("Service : " + path  + ", request response is null"));
      }

      return response;
   }

   /**
    * Posts an empty body to the given URL, sending the non-null map entries as request headers.
    */
   public CloudResponse postForm(String url, Map params) throws
           KeyManagementException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException {

      // Builds a new OkHttp client for each call; the map's keys and values must be Strings, and
      // entries with null values are skipped.
      OkHttpClient client = new OkHttpClient();
      RequestBody postBody = RequestBody.create(new byte[0]);


      Headers.Builder headerBuilder = new Headers.Builder();
      Set<String> keySet = (Set<String>) params.keySet();
      for (String key : keySet) {
         String value = (String) params.get(key);
         if (value == null) {
            continue;
         }
         headerBuilder.add(key, value);
      }

      Request request = new Request.Builder()
              .url(url)
              .post(postBody)
              .headers(headerBuilder.build())
              .build();

      Call httpCall = client.newCall(request);

      // Stays -109, with an empty body, when the call throws IOException.
      int responseCode = -109;
      String responseBody = "";
      Logger.debug(logTag, "Making post request to " + url + "with headers " + headerBuilder.build());
      try {
         Response response = FirebasePerfOkHttpClient.execute(httpCall);
         responseCode = response.code();
         responseBody = response.body().string();
      } catch (IOException err) {
         Logger.error(logTag, Log.getStackTraceString(err));
      }

      return new CloudResponse(responseCode, responseBody);
   }

   void setServers(List servers) {
      if (this.servers == null) {
         this.servers = new CopyOnWriteArrayList();
      } else {
         // Cleared in place rather than replaced; the entries passed in are copied, so later
         // changes to the caller's list do not reach this requester.
         this.servers.clear();
      }

      this.servers.addAll(servers);
   }

   void setRetryEnabled(boolean enabled) {
      this.retryEnabled = enabled;
   }
}
