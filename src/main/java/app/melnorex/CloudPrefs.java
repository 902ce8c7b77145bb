/*
 * Keeps the SDK's persisted settings in a private SharedPreferences file behind a process-wide
 * singleton. It stores the server list as a JSON array string, the refresh interval in seconds,
 * the last refresh time in milliseconds and a client UUID. getInstance returns null until init has
 * run once, and later init calls keep the first context.
 */
package app.melnorex;

import android.content.Context;
import android.content.SharedPreferences;

import common.StringIds;

import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;

class CloudPrefs {
   private static CloudPrefs instance = null;

   private Context context;
   private String defaultServer;

   private SharedPreferences preferences = null;

   private CloudPrefs(Context context) {
      this.context = context;
      this.preferences = this.context.getSharedPreferences("bd.connect", Context.MODE_PRIVATE);
      // Read once from string resources, so it stays fixed for the life of the singleton.
      this.defaultServer = context.getString(StringIds.defaultServer);

      // Removes the legacy "client_id" entry. The client key now comes from BdMelnoRex.init.
      if (preferences.contains("client_id")) {
         preferences.edit().remove("client_id").apply();
      }
   }

   /**
    * Synchronized with init so a caller sees a fully built instance.
    */
   synchronized static CloudPrefs getInstance() {
      return instance;
   }

   synchronized static CloudPrefs init(Context context) {
      if (instance == null) {
         instance = new CloudPrefs(context);
      }

      return instance;
   }

   int getBenchmarkInterval() {
      // Defaults to 3600, which BdMelnoRex compares against seconds, giving one hour.
      return preferences.getInt("dispatch_benchmark_interval", 3600);
   }

   public Context getContext() {
      return context;
   }

   String getDefaultServer() {
      return defaultServer;
   }

   List getServerList() {
      List serverList = new LinkedList();
      JSONArray servers = null;

      try {
         String str = preferences.getString("dispatch_list", "[]");
         servers = new JSONArray(str);
      } catch (JSONException ignored) {
         // Returned only when the stored value is not a JSON array; entries that fail to read are
         // reported and skipped instead.
         return null;
      }

      for (int i = 0; i < servers.length(); i++) {
         try {
            serverList.add(servers.getString(i));
         } catch (JSONException e) {
            BdMelnoRex.reportMessage("jsonException when reading server list from prefs: " + e.getMessage());
         }
      }

      return serverList;
   }

   long getLastRefreshTime() {
      return preferences.getLong("dispatch_last_refresh_time", 0);
   }

   /**
    * Synchronized so two first callers cannot create different UUIDs; apply updates the in-memory
    * values at once, so the read below already sees the new one.
    */
   synchronized String getClientUuid() {
      if (!preferences.contains("client_uuid")) {
         String clientUUID = UUID.randomUUID().toString();
         preferences.edit().putString("client_uuid", clientUUID).apply();
      }
      return preferences.getString("client_uuid", null);
   }

   void setBenchmarkInterval(int benchmarkInterval) {
      preferences.edit().putInt("dispatch_benchmark_interval", benchmarkInterval).apply();
   }

   void saveServerList(CopyOnWriteArrayList servers) {
      preferences.edit().putString("dispatch_list", new JSONArray(servers).toString()).apply();
   }

   void saveLastRefreshTime(long refreshTime) {
      preferences.edit().putLong("dispatch_last_refresh_time", refreshTime).apply();
   }

}
