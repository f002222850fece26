package receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;

import java.util.concurrent.CountDownLatch;

import kotlin.jvm.internal.Ref;

/** Takes the system's answer to a USB permission request and wakes the job that waits for it. */
public final class UsbPermissionReceiver extends BroadcastReceiver {
   public final Ref.BooleanRef granted;
   public final CountDownLatch latch;

   public UsbPermissionReceiver(Ref.BooleanRef granted, CountDownLatch latch) {
      super();
      this.granted = granted;
      this.latch = latch;
   }

   @Override
   public void onReceive(Context context, Intent intent) {
      this.granted.element = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
      this.latch.countDown();
   }
}
