/*
 * Performs one job per invoke, chosen by kind, and reports the drawer outcome as a small map.
 * Kinds 0 and 1 prefer the "iminservice" system service and fall back to the first writable sysfs
 * port from CashBoxController. Kind 0 only probes and returns null when neither exists, while kind
 * 1 opens the drawer and throws CashBoxException in that case. Checked exceptions from reflection
 * and file IO leave invoke unchanged through rethrow, because Function0.invoke declares none.
 */
package app.peripherals;

import kotlin.collections.MapsKt;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import kotlin.text.StringsKt;

/**
 * Background job selected by {@code kind}: 0 probes the cash drawer, 1 opens it,
 * any other kind starts the target's pending component when it is enabled.
 */
public final class CashBoxTask implements kotlin.jvm.functions.Function0 {
   /**
    * Selects the branch in invoke(): kinds 0 and 1 expect a CashBoxController target, and any other
    * kind expects a b6.o_2.
    */
   public final int kind;
   public final Object target;

   public CashBoxTask(int kind, Object target) {
      super();
      this.kind = kind;
      this.target = target;
   }

   @Override
   public final Object invoke() {
      try {
         int kind = this.kind;
         Object result = null;
         Object target = this.target;
         switch (kind) {
            case 0:
               // The service path wins even when a writable sysfs port also exists, giving
               // {path=service, node=iminservice}.
               if (((CashBoxController) target).getIminService() != null) {
                  result = MapsKt.mapOf(new kotlin.Pair("path", "service"), new kotlin.Pair("node", "iminservice"));
               } else {
                  String port = CashBoxController.findCashBoxPort();
                  if (port != null) {
                     // Probe map example: {path=sysfs, node=<port>, sensorReading=<int or null>}.
                     // A port whose sensor cannot be read still reports, with sensorReading null.
                     kotlin.Pair[] entries = new kotlin.Pair[3];
                     entries[0] = new kotlin.Pair("path", "sysfs");
                     entries[1] = new kotlin.Pair("node", port);
                     Integer reading = CashBoxController.readSensorReading();
                     entries[2] = new kotlin.Pair("sensorReading", reading);
                     result = MapsKt.mapOf(entries);
                  }
               }
               // result is still null when neither the service nor a port was found, which is how
               // a terminal without a drawer shows up.
               return result;
            case 1:
               {
                  CashBoxController controller = (CashBoxController) target;
                  Map map;
                  if (controller.getIminService() != null) {
                     Object service = controller.getIminService();
                     if (service == null) {
                        throw new CashBoxException("this terminal has no cash drawer port");
                     }
                     // The method is looked up by name, with no parameters, on
                     // android.app.iMinServiceManager and invoked on the service object. A missing
                     // class or method throws out of invoke.
                     Class.forName("android.app.iMinServiceManager").getMethod("openCashBox", null)
                           .invoke(service, null);
                     map = MapsKt.mapOf(new kotlin.Pair("path", "service"), new kotlin.Pair("node", "iminservice"));
                  } else {
                     String port = CashBoxController.findCashBoxPort();
                     if (port == null) {
                        throw new CashBoxException("this terminal has no cash drawer port");
                     }
                     // The value written to the port comes from a system property when one is set.
                     Object enableValue;
                     try {
                        // SystemProperties.get(key) is reached through reflection. A non-String
                        // result gives null, and a String is trimmed.
                        Object property = Class.forName("android.os.SystemProperties").getMethod("get", String.class)
                              .invoke(null, "persist.sys.CASHBOX_ENABLE");
                        String text;
                        if (property instanceof String) {
                           text = (String) property;
                        } else {
                           text = null;
                        }
                        if (text != null) {
                           enableValue = StringsKt.trim(text).toString();
                        } else {
                           enableValue = null;
                        }
                     } catch (Throwable e) {
                        // A reflection failure is captured instead of thrown, so a failed lookup
                        // never stops the drawer from opening.
                        enableValue = new kotlin.Result.Failure(e);
                     }
                     // A captured failure maps to result, which is still null here, so every
                     // failed or absent lookup becomes null.
                     String value = (String) (!(enableValue instanceof kotlin.Result.Failure) ? enableValue : result);
                     // Example: a property of " 0 " writes "0", while an unset or blank property
                     // writes the default "1".
                     if (value == null || value.length() == 0) {
                        value = "1";
                     }
                     // If the port cannot be opened for writing, the constructor throws and
                     // nothing is written.
                     FileOutputStream stream = new FileOutputStream(new File(port));
                     try {
                        byte[] bytes = value.getBytes(kotlin.text.Charsets.UTF_8);
                        stream.write(bytes);
                        stream.flush();
                     } catch (Throwable e) {
                        try {
                           throw e;
                        } finally {
                           kotlin.io.CloseableKt.closeFinally(stream, e);
                        }
                     }
                     stream.close();
                     kotlin.Pair[] entries = new kotlin.Pair[4];
                     entries[0] = new kotlin.Pair("path", "sysfs");
                     entries[1] = new kotlin.Pair("node", port);
                     entries[2] = new kotlin.Pair("value", value);
                     // The sensor is read after the write, so the map reports the state seen just
                     // after the drawer was signalled, next to the value that was written.
                     Integer reading = CashBoxController.readSensorReading();
                     entries[3] = new kotlin.Pair("sensorReading", reading);
                     map = MapsKt.mapOf(entries);
                  }
                  return map;
               }
            default:
               {
                  b6.o_2 owner = (b6.o_2) target;
                  if (owner.n) {
                     b6.h_2 startable = owner.e;
                     if (startable != null) {
                        startable.start();
                     }
                  }
                  // Unit is returned whether or not start() ran, so the caller gets no signal
                  // either way.
                  return kotlin.Unit.INSTANCE;
               }
         }
      } catch (Throwable undeclared) {
         // rethrow never returns; its RuntimeException return type only lets this be written as a
         // throw statement.
         throw rethrow(undeclared);
      }
   }

   // Rethrows checked exceptions without declaring them.
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      // T is inferred as RuntimeException at the call site, so Java's checked-exception rule is
      // satisfied while the original Throwable, checked or not, reaches the caller as it is.
      throw (T) thrown;
   }
}
