package co.umiconsulting.umi_pos;

import static android.hardware.usb.UsbConstants.USB_CLASS_PRINTER;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.usb.UsbManager;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import v3.z;

/**
 * Starts the app and plays its Dart side: each call in the property "calls" goes to the drawer's
 * or the printer's channel, as channel:method or printer:write:text, and its answer is printed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DartSide.SystemDialog.class, DartSide.Printer.class})
public class RunApp {
   @Test
   public void run() throws Exception {
      ShadowLog.stream = System.out;
      MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
      // A receipt printer, not yet permitted; the system dialog grants it when asked.
      shadowOf(activity.getSystemService(UsbManager.class))
            .addOrUpdateUsbDevice(DartSide.printer("/dev/bus/usb/001/002", 1208, USB_CLASS_PRINTER, true), false);
      String calls = System.getProperty("calls",
            "cashbox:probe cashbox:open printer:list printer:open printer:write:Hello printer:status printer:close");
      ByteArrayOutputStream received = new ByteArrayOutputStream();
      DartSide.Intake intake = null;
      DartSide.Printer reading = null;
      for (String call : calls.trim().split("\\s+")) {
         String[] parts = call.split(":", 3);
         z channel = parts[0].equals("cashbox") ? activity.cashBoxChannel : activity.printerChannel;
         Object arguments = parts.length > 2 ? parts[2].getBytes(StandardCharsets.UTF_8) : null;
         System.out.println(call + " -> " + DartSide.call(channel, parts[1], arguments));
         // Each connection the app opens gets the printer's intake, which takes in what was sent
         // before the next call: closing the connection drops what is left unread. A new
         // connection comes only after a close, which ended the previous intake's reading.
         if (DartSide.Printer.claimed != reading) {
            reading = DartSide.Printer.claimed;
            intake = new DartSide.Intake(reading.getOutgoingDataStream(), received);
         }
         if (intake != null) {
            intake.settle();
         }
      }
      if (intake != null) {
         intake.stop();
      }
      byte[] bytes = received.toByteArray();
      System.out.println("printer received " + bytes.length + " bytes: " + Arrays.toString(bytes));
   }
}
