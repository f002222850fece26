package app.peripherals;

/** Thrown by CashBoxTask when the terminal has no cash drawer port. */
public final class CashBoxException extends Exception {
   public CashBoxException(String message) {
      super(message);
   }
}
