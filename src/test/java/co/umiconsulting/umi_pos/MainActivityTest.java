/*
 * One test starts the activity and checks the "orders_ready_v2" notification channel's name,
 * description, high importance, public lock-screen visibility and badge. It then checks that both
 * method channels are registered, by calling a method neither knows and expecting a
 * not-implemented answer.
 */
package co.umiconsulting.umi_pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
   @Test
   public void startMakesTheOrdersReadyChannelAndBothMethodChannels() throws Exception {
      MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
      // Returns null if onCreate did not register this id, and the asserts below then fail with a
      // NullPointerException.
      NotificationChannel channel = activity.getSystemService(NotificationManager.class).getNotificationChannel("orders_ready_v2");
      assertEquals("Pedidos listos", channel.getName());
      assertEquals("Avisos de productos listos para entregar", channel.getDescription());
      assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
      assertEquals(Notification.VISIBILITY_PUBLIC, channel.getLockscreenVisibility());
      assertTrue(channel.canShowBadge());
      // Each channel answers, and a method it does not know is not implemented.
      assertTrue(DartSide.call(activity.cashBoxChannel, "eject", null).notImplemented);
      assertTrue(DartSide.call(activity.printerChannel, "eject", null).notImplemented);
   }
}
