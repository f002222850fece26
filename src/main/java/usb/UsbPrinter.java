package usb;

import android.content.Context;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import co.umiconsulting.umi_pos.MainActivity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import v3.z;

/**
 * Owns the open printer. The executor has a single thread, so printer jobs run one at a time in
 * submission order.
 */
public final class UsbPrinter {
   public final MainActivity activity;
   public final UsbManager usbManager;
   public final ExecutorService executor;
   // Set together by a successful open and cleared together by close.
   public UsbDeviceConnection connection;
   public UsbInterface printerInterface;
   public UsbEndpoint outEndpoint;
   public UsbEndpoint inEndpoint;

   public UsbPrinter(MainActivity activity, z channel) {
      super();
      this.activity = activity;
      this.usbManager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
      this.executor = Executors.newSingleThreadExecutor();
      channel.r(new callbacks.ControllerCallback(14, this));
   }
}
