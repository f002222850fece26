package b6;

/** Stand-in for a library's owner: CashBoxTask's other kinds start its component e while n is set. */
public class o_2 {
   public boolean n;
   public h_2 e;
}
