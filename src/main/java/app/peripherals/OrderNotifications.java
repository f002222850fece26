/*
 * Static helpers over platform APIs. They build the "orders_ready_v2" notification channel and set
 * its description, lock-screen visibility and badge, and they register a receiver with the
 * not-exported flag. The channel setters change only the object they are given, so they must be
 * applied to the channel before it is handed to the system.
 */
package app.peripherals;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.IntentFilter;

import receivers.UsbPermissionReceiver;

public abstract class OrderNotifications {
   // Importance 4 is high.
   public static NotificationChannel createOrdersReadyChannel() {
      return new NotificationChannel("orders_ready_v2", "Pedidos listos", NotificationManager.IMPORTANCE_HIGH);
   }

   // Has no effect.
   public static void doNothing() {
   }

   // Flag 4 registers the receiver as not exported.
   public static void registerReceiverNotExported(Activity activity, UsbPermissionReceiver receiver, IntentFilter filter) {
      // UsbPrinterTask calls this only on API 33 and later, where this flag constant exists. With
      // it, the receiver gets broadcasts only from this app or the system.
      activity.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
   }

   public static void setOrdersReadyDescription(NotificationChannel channel) {
      channel.setDescription("Avisos de productos listos para entregar");
   }

   // Visibility 1 shows the notification fully on the lock screen.
   public static void setPublicOnLockscreen(NotificationChannel channel) {
      channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
   }

   public static void enableBadge(NotificationChannel channel) {
      channel.setShowBadge(true);
   }
}
