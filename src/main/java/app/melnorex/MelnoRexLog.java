/*
 * Prints log entries through Logger and appends them to MelnoRexLog/BdMelnoRexLogs.txt in the
 * app's private files directory, only while Logger is enabled or in debug mode. It takes the
 * context from CloudPrefs, so CloudPrefs.init must have run first.
 */
package app.melnorex;

import android.content.Context;
import android.util.Log;

import common.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.joda.time.DateTimeUtils;

public abstract class MelnoRexLog {
   private static final String logTag = "b";
   /**
    * Indexed by Android Log level, so Log.DEBUG (3) maps to "D"; the modulo keeps larger values
    * inside the array.
    */
   private static final String[] levelNames = new String[]{"", "", "V", "D", "I", "W", "E", "A"};
   private static SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US);

   /**
    * Synchronized so appends do not interleave and the shared SimpleDateFormat, which is not
    * thread-safe, is used by one thread at a time.
    */
   static synchronized void writeLogToFile(int level, String tag, String message) {
      if(!Logger.enabled && !Logger.isDebug()) {
         return;
      }

      Logger.println(level, tag, message);
      Context context = CloudPrefs.getInstance().getContext();
      if (context == null) {
         return;
      }
      File dir = new File(context.getFilesDir().getPath() + File.separator + "MelnoRexLog");
      if (dir.exists() && !dir.isDirectory()) {
         Logger.println(Log.ERROR, logTag, "logToFileInPrivateZone: logging dir is not a dir");
         return;
      }
      // A failed mkdirs only logs; the write below then fails and is logged as an IOException.
      if (!dir.exists() && !dir.mkdirs()) {
         Logger.println(Log.ERROR, logTag, "logToFileInPrivateZone: could not create dirs");
      }

      // Grants read and list rights to the owner only; the return values just choose whether a
      // debug line is printed.
      if (dir.setReadable(true, true)) {
         Logger.println(Log.DEBUG, logTag, "logToFileInPrivateZone: made melnorex log dir readable");
      }
      if (dir.setExecutable(true, true)) {
         Logger.println(Log.DEBUG, logTag, "logToFileInPrivateZone: made log dir listable");
      }

      File logFile = new File(dir.getPath() + File.separator + "BdMelnoRexLogs.txt");
      if (logFile.exists() && logFile.setReadable(true, true)) {
         Logger.println(Log.DEBUG, logTag, "logToFileInPrivateZone: made log file readable");
      }

      long now = DateTimeUtils.currentTimeMillis();
      String dateStr = dateFormat.format(new Date(now));
      // Each entry is the formatted time, the epoch millis in parentheses, level/tag, a newline
      // and the message, followed by a blank line, a star separator line and another blank line.
      String logLine = dateStr + "(" + now + "): " + levelNames[level % levelNames.length] + "/" + tag + '\n' + message;
      FileOutputStream fos = null;

      try {
         fos = new FileOutputStream(logFile, true);
         fos.write(logLine.getBytes());
         fos.write("\n\n".getBytes());
         fos.write("*******************************************************".getBytes());
         fos.write("\n\n".getBytes());
      } catch (IOException e) {
         Logger.error(logTag, Log.getStackTraceString(e));
      } finally {
         if (fos != null) {
            try {
               fos.close();
            } catch (IOException e) {
               Logger.error(logTag, "IOException: " + Log.getStackTraceString(e));
            }
         }
      }

   }
}
