/*
 * A Runnable that passes an exception to callback.c with an error code chosen by kind: 0 gives
 * "CASHBOX_FAILED" and any other kind gives "USB_PRINTER_FAILED". Each call also passes the
 * exception message and null as the third argument.
 */
package app.peripherals;

public final class FailureNotifier implements Runnable {
   public final int kind;
   public final p4.h_2 callback;
   public final Exception error;

   public FailureNotifier(p4.h_2 callback, Exception error, int kind) {
      super();
      this.kind = kind;
      this.callback = callback;
      this.error = error;
   }

   @Override
   public final void run() {
      switch (this.kind) {
         case 0:
            {
               // getMessage may return null, and that null is passed on as the message.
               String message = this.error.getMessage();
               this.callback.c("CASHBOX_FAILED", message, null);
               return;
            }
         default:
            {
               String message = this.error.getMessage();
               this.callback.c("USB_PRINTER_FAILED", message, null);
               return;
            }
      }
   }
}
