/*
 * Robolectric tests for the cash-drawer channel. Before each test, setUp points all three
 * candidate port paths at files in a temporary folder that do not exist yet, and then starts the
 * activity. Each test chooses a path by creating port2, replacing a candidate, or registering an
 * "iminservice" system service, and then calls probe or open through DartSide. The last test runs
 * CashBoxTask kind 2 directly against a b6.o_2 owner.
 */
package co.umiconsulting.umi_pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.iMinServiceManager;

import app.peripherals.CashBoxController;
import app.peripherals.CashBoxTask;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class CashBoxTest {
   // A node that exists and that the kernel refuses to write, even to root.
   private static final String UNWRITABLE = "/proc/sys/kernel/osrelease";

   /**
    * Gives each test its own fresh directory, so a port file made in one test never shows up in
    * another.
    */
   @Rule
   public TemporaryFolder folder = new TemporaryFolder();
   private MainActivity activity;
   private File node;

   @Before
   @SuppressWarnings("unchecked")
   public void setUp() throws Exception {
      // The candidates point at this test's files; none exists until a test makes it.
      for (int index = 0; index < 3; index++) {
         // CANDIDATE_PORTS is static and outlives a test, so it is reset here every time,
         // including slot 0, which one test overwrites.
         CashBoxController.CANDIDATE_PORTS.set(index, new File(folder.getRoot(), "port" + index).getPath());
      }
      // The last candidate; tests create it to stand for the drawer's port.
      node = new File(folder.getRoot(), "port2");
      activity = Robolectric.buildActivity(MainActivity.class).setup().get();
   }

   @Test
   public void probeAndOpenWithNoDrawer() throws Exception {
      // With no candidate file and no service, probe still succeeds, with a null value and no
      // error code.
      DartSide.Answer probe = DartSide.call(activity.cashBoxChannel, "probe", null);
      assertNull(probe.code);
      assertNull(probe.value);
      // Open, unlike probe, fails when no port is found.
      DartSide.Answer open = DartSide.call(activity.cashBoxChannel, "open", null);
      assertEquals("CASHBOX_FAILED", open.code);
      assertEquals("this terminal has no cash drawer port", open.message);
   }

   @Test
   public void iminServiceTakesPriorityOverNodes() throws Exception {
      iMinServiceManager service = new iMinServiceManager();
      ((ShadowContextImpl) Shadow.extract(activity.getBaseContext())).setSystemService("iminservice", service);
      assertTrue(node.createNewFile());
      // The service is found even though port2 exists, and probe reports it without opening the
      // drawer.
      assertEquals("{path=service, node=iminservice}", DartSide.call(activity.cashBoxChannel, "probe", null).value.toString());
      assertEquals("{path=service, node=iminservice}", DartSide.call(activity.cashBoxChannel, "open", null).value.toString());
      // One opening, from the open call alone, shows that probe never opens the drawer.
      assertEquals(1, service.openings);
      // An empty port2 shows that nothing was written to the node while the service handled the
      // call.
      assertEquals(0, node.length());
   }

   @Test
   @SuppressWarnings("unchecked")
   public void probeSkipsAnUnwritableNode() throws Exception {
      // Slot 0 now exists but cannot be written, and port1 is missing, so probe has to go past
      // both to reach port2.
      CashBoxController.CANDIDATE_PORTS.set(0, UNWRITABLE);
      assertTrue(node.createNewFile());
      assertEquals("{path=sysfs, node=" + node + ", sensorReading=null}",
            DartSide.call(activity.cashBoxChannel, "probe", null).value.toString());
   }

   @Test
   public void openWritesOneOrTheTrimmedProperty() throws Exception {
      assertTrue(node.createNewFile());
      // With no property set, open writes "1".
      assertEquals("{path=sysfs, node=" + node + ", value=1, sensorReading=null}",
            DartSide.call(activity.cashBoxChannel, "open", null).value.toString());
      assertEquals("1", new String(Files.readAllBytes(node.toPath())));
      // The property value " 2\n" is written as "2", so it is trimmed; the file holding only "2"
      // shows each write replaces the content.
      ShadowSystemProperties.override("persist.sys.CASHBOX_ENABLE", " 2\n");
      DartSide.call(activity.cashBoxChannel, "open", null);
      assertEquals("2", new String(Files.readAllBytes(node.toPath())));
   }

   @Test
   public void otherKindsStartTheComponentOnlyWhileEnabled() {
      // A one-slot array lets the lambda count calls on a captured final variable.
      int[] starts = new int[1];
      b6.o_2 owner = new b6.o_2();
      owner.e = () -> starts[0]++;
      // With n false, the component is not started, and the job still returns Unit.
      assertEquals(kotlin.Unit.INSTANCE, new CashBoxTask(2, owner).invoke());
      assertEquals(0, starts[0]);
      // Setting n is what lets the same kind start the component.
      owner.n = true;
      assertEquals(kotlin.Unit.INSTANCE, new CashBoxTask(2, owner).invoke());
      assertEquals(1, starts[0]);
      // Enabled with no component still answers Unit.
      owner.e = null;
      assertEquals(kotlin.Unit.INSTANCE, new CashBoxTask(2, owner).invoke());
   }
}
