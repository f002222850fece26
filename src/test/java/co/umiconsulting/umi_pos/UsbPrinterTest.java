/*
 * Robolectric tests for the printer channel, with DartSide shadows standing in for the USB
 * permission dialog and the device connection. setUp resets the shadows' static state and starts
 * the activity. Each test adds devices through the shadow UsbManager and calls the printer through
 * DartSide. Failures are logged under the ErrorReporter tag rather than returned as error answers,
 * so tests read that log to check what failed.
 */
package co.umiconsulting.umi_pos;

import static android.hardware.usb.UsbConstants.USB_CLASS_HID;
import static android.hardware.usb.UsbConstants.USB_CLASS_PRINTER;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowUsbManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DartSide.SystemDialog.class, DartSide.Printer.class})
public class UsbPrinterTest {
   private MainActivity activity;
   private ShadowUsbManager usb;

   // The shadows keep their state in static fields that survive between tests, so this reset must
   // happen before the activity is built.
   @Before
   public void setUp() {
      DartSide.SystemDialog.grant = true;
      DartSide.SystemDialog.requests = 0;
      DartSide.Printer.claimed = null;
      activity = Robolectric.buildActivity(MainActivity.class).setup().get();
      usb = shadowOf(activity.getSystemService(UsbManager.class));
   }

   // Every printer call must come back without an error code; failures show up only in the log.
   // The assertion message is the answer's text, to help diagnose a failure.
   private DartSide.Answer call(String method, Object arguments) throws InterruptedException {
      DartSide.Answer answer = DartSide.call(activity.printerChannel, method, arguments);
      assertNull(answer.toString(), answer.code);
      return answer;
   }

   private static List<String> errors() {
      return ShadowLog.getLogsForTag("ErrorReporter").stream().map(item -> item.msg).collect(Collectors.toList());
   }

   @Test
   public void listShowsPrinterClassAndVendorDevices() throws Exception {
      // 002 has a printer-class interface, 003 and 004 are HID devices, and 005 has vendor 1208
      // but no interface.
      usb.addOrUpdateUsbDevice(DartSide.printer("/dev/bus/usb/001/002", 1234, USB_CLASS_PRINTER, true), false);
      usb.addOrUpdateUsbDevice(DartSide.printer("/dev/bus/usb/001/003", 1208, USB_CLASS_HID, true), false);
      usb.addOrUpdateUsbDevice(DartSide.printer("/dev/bus/usb/001/004", 99, USB_CLASS_HID, true), false);
      usb.addOrUpdateUsbDevice(DartSide.printer("/dev/bus/usb/001/005", 1208, USB_CLASS_PRINTER, false), false);
      List<?> list = (List<?>) call("list", null).value;
      // The list holds 002 and 003: 004 matches neither class nor vendor, and 005 shows that a
      // vendor match alone is not enough without an interface.
      assertEquals(2, list.size());
      assertTrue(list.contains(Map.of("deviceId", "/dev/bus/usb/001/002", "vendorId", 1234, "productId", 0x0e15,
            "productName", "receipt printer")));
      assertTrue(list.contains(Map.of("deviceId", "/dev/bus/usb/001/003", "vendorId", 1208, "productId", 0x0e15,
            "productName", "receipt printer")));
   }

   @Test
   public void openAsksForPermissionOnlyWhenMissing() throws Exception {
      // Passing false leaves the device without permission, so open must ask for it.
      usb.addOrUpdateUsbDevice(DartSide.printer("/dev/bus/usb/001/002", 1208, USB_CLASS_PRINTER, true), false);
      call("open", null);
      assertEquals(1, DartSide.SystemDialog.requests);
      // Only this app may take the answer.
      assertEquals(activity.getPackageName(), DartSide.SystemDialog.asked.getPackage());
      DartSide.Printer first = DartSide.Printer.claimed;
      assertNotNull(first);
      // Close clears the connection, so the next open claims the device again, now with no prompt.
      call("close", null);
      // A second close on a printer that is already closed must not log an error, as the empty log
      // at the end shows.
      call("close", null);
      call("open", null);
      // Permission granted by the first dialog remains, so the count stays at 1.
      assertEquals(1, DartSide.SystemDialog.requests);
      // A different connection shows that close really dropped the old one.
      assertNotSame(first, DartSide.Printer.claimed);
      assertTrue(errors().isEmpty());
   }

   @Test
   public void openFailuresLeaveThePrinterClosed() throws Exception {
      // With no device attached, open logs the failure but still answers without an error.
      call("open", null);
      assertEquals(List.of("no printer-class USB device attached"), errors());
      // The next request is refused, which tests the denied path.
      DartSide.SystemDialog.grant = false;
      usb.addOrUpdateUsbDevice(DartSide.printer("/dev/bus/usb/001/002", 1234, USB_CLASS_PRINTER, true), false);
      call("open", null);
      assertNull(DartSide.Printer.claimed);
      // Both write and status on a closed printer log the same message; status answers null.
      call("write", new byte[]{1});
      assertNull(call("status", null).value);
      assertEquals(List.of("no printer-class USB device attached", "usb permission denied", "the printer is not open",
            "the printer is not open"), errors());
   }

   @Test
   public void writeSendsEveryByteInOrder() throws Exception {
      // True grants permission up front, so open needs no dialog.
      usb.addOrUpdateUsbDevice(DartSide.printer("/dev/bus/usb/001/002", 1208, USB_CLASS_PRINTER, true), true);
      call("open", null);
      // Forty thousand bytes is far more than the 1024-byte pipe holds, so the write only
      // completes if the intake drains it at the same time. Seed 7 makes the data the same on
      // every run.
      byte[] data = new byte[40000];
      new Random(7).nextBytes(data);
      ByteArrayOutputStream received = new ByteArrayOutputStream();
      // Must start before the write, or the write would block on the full pipe.
      DartSide.Intake printer = new DartSide.Intake(DartSide.Printer.claimed.getOutgoingDataStream(), received);
      call("write", data);
      printer.stop();
      assertArrayEquals(data, received.toByteArray());
   }

   @Test
   public void statusAnswersTheFirstReplyByteUnsigned() throws Exception {
      usb.addOrUpdateUsbDevice(DartSide.printer("/dev/bus/usb/001/002", 1208, USB_CLASS_PRINTER, true), true);
      call("open", null);
      // 0x92 comes back as the integer 146, not as the signed byte -110.
      assertEquals(DartSide.Printer.STATUS, call("status", null).value);
      // The status job sends exactly these three bytes before it reads the reply.
      byte[] query = new byte[3];
      DartSide.Printer.claimed.readOutgoingData(query);
      assertArrayEquals(new byte[]{16, 4, 1}, query);
   }
}
