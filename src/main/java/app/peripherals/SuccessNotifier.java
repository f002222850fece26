/*
 * A Runnable that passes the stored result to callback.a. Both kinds take the same path, so kind
 * changes nothing in run.
 */
package app.peripherals;

public final class SuccessNotifier implements Runnable {
   public final int kind;
   public final p4.h_2 callback;
   public final Object result;

   public SuccessNotifier(p4.h_2 callback, Object result, int kind) {
      super();
      this.kind = kind;
      this.callback = callback;
      this.result = result;
   }

   @Override
   public final void run() {
      switch (this.kind) {
         case 0:
            this.callback.a(this.result);
            return;
         default:
            this.callback.a(this.result);
            return;
      }
   }
}
