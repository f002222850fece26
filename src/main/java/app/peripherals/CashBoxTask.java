package app.peripherals;

import b5.o_2;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import q5.l_2;

/**
 * Background job selected by {@code kind}: 0 probes the cash drawer, 1 opens it,
 * any other kind starts the target's pending component when it is enabled.
 */
public final class CashBoxTask implements k5.a_2 {
   /**
    * Selects the branch in a(): kinds 0 and 1 expect a CashBoxController target, and any other
    * kind expects a b6.o_2.
    */
   public final int kind;
   public final Object target;

   public CashBoxTask(int kind, Object target) {
      super();
      this.kind = kind;
      this.target = target;
   }

   /**
    * Checked exceptions from reflection or file IO leave this method unwrapped through rethrow.
    */
   @Override
   public final Object a() {
      try {
         int kind = this.kind;
         Object result = null;
         Object target = this.target;
         switch (kind) {
            case 0:
               // The iminservice path takes priority. When that service exists, no sysfs port is
               // probed and no sensor is read.
               if (((CashBoxController) target).getIminService() != null) {
                  result = o_2.h0(new a5.c_2("path", "service"), new a5.c_2("node", "iminservice"));
               } else {
                  String port = CashBoxController.findCashBoxPort();
                  // With neither the service nor a writable port, the probe returns null instead
                  // of throwing.
                  if (port != null) {
                     a5.c_2[] entries = new a5.c_2[3];
                     entries[0] = new a5.c_2("path", "sysfs");
                     entries[1] = new a5.c_2("node", port);
                     Integer reading = CashBoxController.readSensorReading();
                     entries[2] = new a5.c_2("sensorReading", reading);
                     result = o_2.h0(entries);
                  }
               }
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
                     // Reflection is used here, so a missing class or method surfaces as an
                     // exception from this job.
                     Class.forName("android.app.iMinServiceManager").getMethod("openCashBox", null)
                           .invoke(service, null);
                     map = o_2.h0(new a5.c_2("path", "service"), new a5.c_2("node", "iminservice"));
                  } else {
                     String port = CashBoxController.findCashBoxPort();
                     if (port == null) {
                        throw new CashBoxException("this terminal has no cash drawer port");
                     }
                     // The value written to the port comes from a system property when one is set.
                     Object enableValue;
                     try {
                        Object property = Class.forName("android.os.SystemProperties").getMethod("get", String.class)
                              .invoke(null, "persist.sys.CASHBOX_ENABLE");
                        String text;
                        if (property instanceof String) {
                           text = (String) property;
                        } else {
                           text = null;
                        }
                        if (text != null) {
                           enableValue = l_2.i0(text).toString();
                        } else {
                           enableValue = null;
                        }
                     } catch (Throwable e) {
                        enableValue = new a5.d_2(e);
                     }
                     // A failed property lookup falls back to result, which is always null in this
                     // branch, so the default below applies.
                     String value = (String) (!(enableValue instanceof a5.d_2) ? enableValue : result);
                     // An unset or empty property writes "1". For example, a property of "" still
                     // writes the single character "1".
                     if (value == null || value.length() == 0) {
                        value = "1";
                     }
                     // The reply echoes the written value and a sensor reading taken after the
                     // write.
                     FileOutputStream stream = new FileOutputStream(new File(port));
                     try {
                        byte[] bytes = value.getBytes(q5.a_2.a);
                        stream.write(bytes);
                        stream.flush();
                     } catch (Throwable e) {
                        try {
                           throw e;
                        } finally {
                           b2.b_2.f(stream, e);
                        }
                     }
                     stream.close();
                     a5.c_2[] entries = new a5.c_2[4];
                     entries[0] = new a5.c_2("path", "sysfs");
                     entries[1] = new a5.c_2("node", port);
                     entries[2] = new a5.c_2("value", value);
                     Integer reading = CashBoxController.readSensorReading();
                     entries[3] = new a5.c_2("sensorReading", reading);
                     map = o_2.h0(entries);
                  }
                  return map;
               }
            default:
               {
                  // Starts owner.e only when owner.n is true and e is non-null. The return value
                  // is the same either way.
                  b6.o_2 owner = (b6.o_2) target;
                  if (owner.n) {
                     b6.h_2 startable = owner.e;
                     if (startable != null) {
                        startable.start();
                     }
                  }
                  return a5.h_2.a;
               }
         }
      } catch (Throwable undeclared) {
         throw rethrow(undeclared);
      }
   }

   // Rethrows checked exceptions without declaring them.
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
