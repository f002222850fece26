package errors;

import android.util.Log;

/** Failures of the printer jobs are logged here rather than thrown; the job then returns null. */
public final class ErrorReporter {
   public static void report(String message) {
      Log.e("ErrorReporter", message);
   }
}
