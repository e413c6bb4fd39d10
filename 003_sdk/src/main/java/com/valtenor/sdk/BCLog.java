package com.valtenor.sdk;

import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

/**
 * Logging entry points used by the SDK. The info, debug and error calls are no-ops;
 * file logging can be restricted to the tags listed in enabledTags.
 */
class BCLog {
    /**
     * Tag filter for file logging; when empty, every tag is written.
     */
    private static String[] enabledTags = new String[]{};

    public static class Log{

        public static void i(String tag, String message) {
        }

        public static void d(String tag, String message) {
        }

        public static void e(String tag, String message) {
        }

        // Appends a line to a log file on external storage; an empty tag list logs every tag.
        private static void logToFile(final String logType, String tag, final String message){
            // An empty enabledTags list means no filtering, so any tag passes; otherwise the tag
            // must match an entry exactly.
            if(BCLog.enabledTags.length == 0 || Arrays.asList(BCLog.enabledTags).contains(tag)){
                String logfileName = String.format("bc_log.txt");
                if(ValteNorSDK.getApplicationContext() != null){
                    // The package name keeps apps sharing external storage from appending to one
                    // file; without a context the shared name is used.
                    logfileName = String.format("bc_log_%s.txt",ValteNorSDK.getApplicationContext().getPackageName());
                }
                // Calendar.MONTH is zero-based, so January prints as 00; each getInstance call
                // reads the clock again, so fields can straddle a second boundary.
                String date = String.format(Locale.US,"%02d-%02d %02d:%02d:%02d.%03d",Calendar.getInstance().get(Calendar.MONTH),Calendar.getInstance().get(Calendar.DAY_OF_MONTH),Calendar.getInstance().get(Calendar.HOUR_OF_DAY),Calendar.getInstance().get(Calendar.MINUTE),Calendar.getInstance().get(Calendar.SECOND),Calendar.getInstance().get(Calendar.MILLISECOND));

                File file = new File(Environment.getExternalStorageDirectory(), logfileName);
                FileWriter writer;
                try {
                    // Opened in append mode so earlier lines are kept across calls.
                    writer = new FileWriter(file, true);
                    writer.write(String.format("[%d-%d-%d]\t%s\t%s\t%s\t%s\n",android.os.Process.myPid(),android.os.Process.myTid(),android.os.Process.myUid(),logType,date,tag,message));
                    writer.close();
                } catch (IOException e) {
                    // A failed write is reported to logcat and otherwise dropped, so logging never
                    // throws to the caller.
                    android.util.Log.e(tag, e.toString());
                }
            }
        }
    }
}
