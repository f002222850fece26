package v3;

/**
 * Stand-in for the Flutter method channel: the Dart side's calls reach the handler registered
 * with r().
 */
public final class z {
   /** Answers the Dart side's calls on one channel. */
   public interface Handler {
      void onMethodCall(String method, Object arguments, p4.h_2 result);
   }

   private Handler handler;

   public void r(Handler handler) {
      this.handler = handler;
   }

   /** Delivers a call from the Dart side; the handler answers it through result. */
   public void invokeMethod(String method, Object arguments, p4.h_2 result) {
      this.handler.onMethodCall(method, arguments, result);
   }
}
