/*
 * Formats and emits SDK log messages. The less, medium and more methods ask isLogLevelEnabled,
 * which looks up the tag's type and then that type's level in the BCLogManager singleton. Only
 * when that check passes do they format the message and write it to logcat under a prefixed tag;
 * i, d and e accept the same arguments and discard them. logToFile appends tab-separated lines to
 * a per-package file in the app's files directory, filtered by the shared tags array.
 */
package com.valtenor.sdk;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

public class BCLog {
    /**
     * An empty array means logToFile writes every tag; a non-empty one restricts file output to
     * the listed tags.
     */
    public static String[] tags = new String[0];
    public static String[] getTags() { return BCLog.tags; }

    public static class Log {
        public static void i(String tag, String format, Object... args) {
        }
        public static void d(String tag, String format, Object... args) {
        }
        public static void e(String tag, String format, Object... args) {
        }

        public static void less(String tag, String format, Object... args) {
            if (isLogLevelEnabled(tag, BCLogManager.BC_LOG_LEVEL_LESS)) {
                // Formatting happens only after the level check passes, so a disabled call never
                // runs String.format.
                String msg = String.format(format, args);
                android.util.Log.w("ValteNorLess_" + tag, msg);
            }
        }
        public static void medium(String tag, String format, Object... args) {
            if (isLogLevelEnabled(tag, BCLogManager.BC_LOG_LEVEL_MEDIUM)) {
                String msg = String.format(format, args);
                android.util.Log.d("ValteNorMedium_" + tag, msg);
            }
        }
        public static void more(String tag, String format, Object... args) {
            if (isLogLevelEnabled(tag, BCLogManager.BC_LOG_LEVEL_MORE)) {
                String msg = String.format(format, args);
                android.util.Log.i("ValteNorMore_" + tag, msg);
            }
        }

        /**
         * Determines whether the log statement will be logged based on its type and level.
         * @param tag Log Class
         * @param level Log Level
         * @return Enabled or Disable
         */
        public static boolean isLogLevelEnabled(String tag, int level) {
            int type = BCLogManager.getInstance().levelForTag(tag);
            // A message is shown when the type's configured level is at least the call's level.
            // For example, with the scanner type set to 2, a tag such as "ValteNorSDK" passes for
            // less (1) and medium (2) but not for more (3). Every type defaults to 0, which blocks
            // all three.
            if (BCLogManager.getInstance().levelForType(type) >= level) {
                return true;
            } else {
                return false;
            }
        }

        /**
         * Appends a log line to a file in the app's files directory.
         * @param logLevel Level label written to the file
         * @param tag Class Name
         * @param msg Log Message
         */
        public static void logToFile(String logLevel, String tag, String msg) {
            if (BCLog.getTags().length == 0 || Arrays.asList(BCLog.getTags()).contains(tag)) {
                String filename = String.format("bc_log.txt");
                if (ValteNorSDK.getApplicationContext() != null) {
                    filename = String.format("bc_log_%s.txt",
                            ValteNorSDK.getApplicationContext().getPackageName());
                }

                // Calendar months are zero-based, hence the plus one; March 5 at 14:03:09.045
                // gives "03-05 14:03:09.045".
                String timeString = String.format(Locale.US, "%02d-%02d %02d:%02d:%02d.%03d",
                        Calendar.getInstance().get(Calendar.MONTH) + 1, Calendar.getInstance().get(Calendar.DAY_OF_MONTH),
                        Calendar.getInstance().get(Calendar.HOUR_OF_DAY),Calendar.getInstance().get(Calendar.MINUTE),
                        Calendar.getInstance().get(Calendar.SECOND), Calendar.getInstance().get(Calendar.MILLISECOND));

                try {
                    File file = new File(ValteNorSDK.getApplicationContext().getFilesDir(), filename);
                    FileWriter fw = new FileWriter(file, true);
                    // Opening the writer with append set to true keeps earlier lines; each line is
                    // [pid-tid-uid] followed by level, time, tag and message separated by tabs.
                    fw.write(String.format("[%d-%d-%d]\t%s\t%s\t%s\t%s\n",
                            android.os.Process.myPid(), android.os.Process.myTid(), android.os.Process.myUid(),
                            logLevel, timeString, tag, msg));
                    fw.close();
                } catch (IOException e) {
                    // I/O failures are reported to logcat under the caller's tag; any other
                    // exception is silently dropped.
                    android.util.Log.e(tag, e.toString());
                } catch (Exception e) { }
            }
        }
    }
}
