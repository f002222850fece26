/*
 * Sets up the app's native side when the activity is created. On API 26 and later it first
 * registers the orders-ready notification channel, and then it builds two method channels. One
 * channel goes to a CashBoxController and the other to a UsbPrinter. The UsbPrinter's constructor
 * registers its own handler on the channel it is given.
 */
package co.umiconsulting.umi_pos;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;
import android.os.Bundle;

import app.peripherals.CashBoxController;
import app.peripherals.OrderNotifications;

import usb.UsbPrinter;

import v3.z;

/** Joins the cash drawer and the USB printer to the Dart side, each through its own channel. */
public class MainActivity extends Activity {
   /**
    * Public so that tests can make Dart-side calls directly on each channel.
    */
   public z cashBoxChannel;
   public z printerChannel;

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Notification channels exist from API 26 on.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
         NotificationChannel channel = OrderNotifications.createOrdersReadyChannel();
         OrderNotifications.setOrdersReadyDescription(channel);
         OrderNotifications.setPublicOnLockscreen(channel);
         OrderNotifications.enableBadge(channel);
         // The channel is only configured up to this call; changes made after registration would
         // not be applied.
         getSystemService(NotificationManager.class).createNotificationChannel(channel);
      }
      this.cashBoxChannel = new z();
      this.printerChannel = new z();
      // The constructed objects are not kept: the channel's registered handler holds the only
      // needed reference.
      new CashBoxController(this, this.cashBoxChannel);
      new UsbPrinter(this, this.printerChannel);
   }
}
