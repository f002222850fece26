package p4;

/**
 * Stand-in for the Flutter method channel's result, which the app's Dart side reads: each call is
 * answered once, by one of these.
 */
public interface h_2 {
   // Answers the call with its value.
   void a(Object value);

   // Answers the call as a method the handler does not know.
   void b();

   // Answers the call with an error.
   void c(String code, String message, Object details);
}
