/*
 * Sends a byte array to an opened USB printer over the bulk OUT endpoint stored on UsbPrinter, so
 * an earlier open must have set the connection and the endpoint. Every path returns null, and
 * failures call ErrorReporter.report, so the return value cannot tell success from failure.
 */
package app.peripherals;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import usb.UsbPrinter;

import java.util.Arrays;

public final class UsbBulkWriter implements kotlin.jvm.functions.Function0 {
   public final byte[] data;
   public final UsbPrinter printer;

   public UsbBulkWriter(UsbPrinter printer, byte[] data) {
      super();
      this.printer = printer;
      this.data = data;
   }

   /** Sends the data to the printer in chunks of at most 16384 bytes. */
   @Override
   public final Object invoke() {
      UsbPrinter printer = this.printer;
      UsbDeviceConnection connection = (UsbDeviceConnection) printer.connection;
      if (connection != null) {
         UsbEndpoint outEndpoint = (UsbEndpoint) printer.outEndpoint;
         if (outEndpoint != null) {
            int offset = 0;
            while (true) {
               byte[] data = this.data;
               if (offset >= data.length) {
                  return null;
               }
               // For example, 40000 bytes go out as 16384, 16384 and 7232, each with a 5000 ms
               // timeout. Offset moves by the count actually sent, so a short transfer resends the
               // remainder on the next pass.
               int chunk = Math.min(data.length - offset, 16384);
               int end = offset + chunk;
               kotlin.collections.ArraysKt.copyOfRangeToIndexCheck(end, data.length);
               byte[] bytes = Arrays.copyOfRange(data, offset, end);
               int sent = connection.bulkTransfer(outEndpoint, bytes, chunk, 5000);
               // A negative count means the transfer failed or timed out. The loop stops with the
               // rest unsent.
               if (sent < 0) {
                  break;
               }
               offset += sent;
            }
            errors.ErrorReporter.report("the printer did not accept the bytes");
            return null;
         }
         errors.ErrorReporter.report("the printer is not open");
      } else {
         errors.ErrorReporter.report("the printer is not open");
      }
      return null;
   }
}
