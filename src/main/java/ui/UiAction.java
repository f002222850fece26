package ui;

import android.app.PendingIntent;
import android.hardware.usb.UsbDevice;

import usb.UsbPrinter;

/** Work that a printer job posts to the UI thread, selected by {@code kind}: 5 asks for USB permission. */
public final class UiAction implements Runnable {
   public final int kind;
   public final UsbPrinter printer;
   public final UsbDevice device;
   public final PendingIntent intent;

   public UiAction(UsbPrinter printer, UsbDevice device, PendingIntent intent, int kind) {
      super();
      this.kind = kind;
      this.printer = printer;
      this.device = device;
      this.intent = intent;
   }

   @Override
   public final void run() {
      switch (this.kind) {
         case 5:
            // The system shows its dialog and broadcasts the answer through the intent.
            this.printer.usbManager.requestPermission(this.device, this.intent);
            return;
      }
   }
}
