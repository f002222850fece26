package co.umiconsulting.umi_pos;

import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Parcelable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;

import v3.z;

/** Plays the app's Dart side and the hosts around it: the USB system dialog and the printer. */
public final class DartSide {
   /** The answer to one call, as the Dart side reads it. */
   public static final class Answer implements p4.h_2 {
      public boolean answered;
      public boolean notImplemented;
      public Object value;
      public String code;
      public String message;

      @Override
      public void a(Object value) {
         this.answered = true;
         this.value = value;
      }

      @Override
      public void b() {
         this.answered = true;
         this.notImplemented = true;
      }

      @Override
      public void c(String code, String message, Object details) {
         this.answered = true;
         this.code = code;
         this.message = message;
      }

      @Override
      public String toString() {
         if (this.notImplemented) {
            return "not implemented";
         }
         return this.code != null ? "error " + this.code + ": " + this.message : String.valueOf(this.value);
      }
   }

   /** Calls a method on a channel and runs the UI thread until the answer comes back. */
   public static Answer call(z channel, String method, Object arguments) throws InterruptedException {
      Answer answer = new Answer();
      channel.invokeMethod(method, arguments, answer);
      long deadline = System.currentTimeMillis() + 40000L;
      while (!answer.answered) {
         if (System.currentTimeMillis() > deadline) {
            throw new AssertionError("no answer to " + method);
         }
         shadowOf(Looper.getMainLooper()).idle();
         Thread.sleep(5L);
      }
      return answer;
   }

   /** The printer taking in what it is sent, as it must while the app writes: the pipe holds 1024 bytes. */
   public static final class Intake {
      private final InputStream sent;
      private final Thread reader;

      public Intake(InputStream sent, ByteArrayOutputStream received) {
         this.sent = sent;
         this.reader = new Thread(() -> {
            byte[] buffer = new byte[1024];
            try {
               for (int count; (count = sent.read(buffer)) > 0; ) {
                  received.write(buffer, 0, count);
               }
            } catch (IOException interrupted) {
               // Stopped by stop(), once every byte was taken in.
            }
         });
         this.reader.start();
      }

      /** Waits until every byte sent so far is taken in: the pipe wakes its reader only once a second. */
      public void settle() throws IOException, InterruptedException {
         while (this.sent.available() > 0) {
            Thread.sleep(10L);
         }
      }

      public void stop() throws IOException, InterruptedException {
         settle();
         this.reader.interrupt();
         this.reader.join();
      }
   }

   /** A USB device with one interface of the given class (bulk OUT and IN), or with none. */
   public static UsbDevice printer(String name, int vendorId, int interfaceClass, boolean withInterface) {
      UsbConfiguration configuration = new UsbConfiguration(1, "config", 0, 50);
      UsbInterface printerInterface = new UsbInterface(0, 0, "printer", interfaceClass, 1, 2);
      printerInterface.setEndpoints(new Parcelable[]{new UsbEndpoint(0x01, 2, 512, 0), new UsbEndpoint(0x81, 2, 512, 0)});
      configuration.setInterfaces(withInterface ? new Parcelable[]{printerInterface} : new Parcelable[0]);
      return new UsbDevice.Builder(name, vendorId, 0x0e15, 0, 0, 0, "maker", "receipt printer", "1.0",
            new UsbConfiguration[]{configuration}, "serial", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
               @Override
               public String getSerial(String packageName) {
                  return "serial";
               }
            });
   }

   /** The system's USB permission dialog: answers each request through its intent. */
   @Implements(UsbManager.class)
   public static class SystemDialog extends ShadowUsbManager {
      public static boolean grant = true;
      public static int requests;
      public static Intent asked;

      @Implementation
      protected void requestPermission(UsbDevice device, PendingIntent intent) throws PendingIntent.CanceledException {
         requests++;
         asked = shadowOf(intent).getSavedIntent();
         if (grant) {
            grantPermission(device);
         }
         intent.send(RuntimeEnvironment.getApplication(), 0, new Intent().putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, grant));
      }
   }

   /** A printer that answers its status query with STATUS; OUT bytes go to the outgoing stream. */
   @Implements(UsbDeviceConnection.class)
   public static class Printer extends ShadowUsbDeviceConnection {
      public static final int STATUS = 0x92;
      // The connection that the printer last claimed, so the host can read what it was sent.
      public static Printer claimed;

      @Implementation
      protected boolean claimInterface(UsbInterface printerInterface, boolean force) {
         claimed = this;
         return super.claimInterface(printerInterface, force);
      }

      @Implementation
      protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
         if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
            buffer[0] = (byte) STATUS;
            return 1;
         }
         return super.bulkTransfer(endpoint, buffer, length, timeout);
      }
   }
}
