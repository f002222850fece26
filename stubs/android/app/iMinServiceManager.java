package android.app;

/**
 * Stand-in for the iMin terminal's system service "iminservice", which CashBoxTask reaches by
 * reflection. A run that plays an iMin terminal registers it as that service.
 */
public class iMinServiceManager {
   // How many times the drawer was opened.
   public int openings;

   public void openCashBox() {
      this.openings++;
   }
}
