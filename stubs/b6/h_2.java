package b6;

/** Stand-in for the library component that CashBoxTask's other kinds start. */
public interface h_2 {
   void start();
}
