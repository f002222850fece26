/*
 * Finds how this terminal drives its cash drawer. getIminService asks the activity for the
 * "iminservice" system service, findCashBoxPort scans the sysfs candidates, and readSensorReading
 * parses a separate sensor node. Each lookup turns a failure into null instead of throwing, so
 * callers branch on null. The constructor keeps the activity, makes a single-thread executor that
 * runs submitted tasks one at a time, and passes channel.r a ControllerCallback built from 13 and
 * this controller.
 */
package app.peripherals;

import android.app.Activity;

import co.umiconsulting.umi_pos.MainActivity;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.text.StringsKt;

import v3.z;

public final class CashBoxController {
   // sysfs nodes that may drive the cash drawer, tried in order.
   public static final List CANDIDATE_PORTS = kotlin.collections.CollectionsKt.listOf(new String[]{"/sys/class/neostra_gpioctl/dev/gpioctl",
         "/sys/extcon-usb-gpio/cashbox_en", "/sys/devices/platform/112b1000.usb/cashbox_en"});
   public final Activity activity;
   public final ExecutorService executor;

   public CashBoxController(MainActivity activity, z channel) {
      super();
      this.activity = activity;
      this.executor = Executors.newSingleThreadExecutor();
      channel.r(new callbacks.ControllerCallback(13, this));
   }

   /** Returns the first candidate port that exists and is writable, or null. */
   public static String findCashBoxPort() {
      Iterator iterator = CANDIDATE_PORTS.iterator();
      while (true) {
         Object candidate;
         if (iterator.hasNext()) {
            candidate = iterator.next();
            String path = (String) candidate;
            // A path counts only if it both exists and is writable. For example, if the first node
            // is missing and the second is writable, the second is returned; if none qualifies,
            // the loop ends and null is returned.
            if (!new File(path).exists() || !new File(path).canWrite()) {
               continue;
            }
         } else {
            candidate = null;
         }
         return (String) candidate;
      }
   }

   /** Reads the drawer sensor, or null when it cannot be read or parsed. */
   public static Integer readSensorReading() {
      Object reading;
      try {
         // The text is trimmed before parsing, so "1\n" reads as 1. A missing node, an unreadable
         // node or non-numeric text is caught and comes back as null.
         reading = Integer.parseInt(StringsKt.trim(kotlin.io.FilesKt.readText(new File("/sys/class/neostra_gpioctl/dev/gpioctl_sns"), kotlin.text.Charsets.UTF_8)).toString());
      } catch (Throwable e) {
         reading = new kotlin.Result.Failure(e);
      }
      return (Integer) (reading instanceof kotlin.Result.Failure ? null : reading);
   }

   public final Object getIminService() {
      Object systemService;
      try {
         // Any Throwable from the lookup is caught and reported as null, the same as a terminal
         // with no such service.
         systemService = this.activity.getSystemService("iminservice");
      } catch (Throwable e) {
         systemService = new kotlin.Result.Failure(e);
      }
      return systemService instanceof kotlin.Result.Failure ? null : systemService;
   }
}
