/*
 * Marks monitors for the graph, runs monitoring over the byte-wise protocol and checks Curve's
 * stored columns, the shown value and the interval choice. Stopping must turn Read back on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.swing.SwingUtilities;
import org.junit.BeforeClass;
import org.junit.Test;

/** Monitor values over the byte-wise protocol. */
public class MonitorTest {

  static Fra fra;

  @BeforeClass
  public static void start() throws Exception {
    fra = Ui.start();
  }

  /** Reads the controller, marks monitors 1 and 3 (8-bit, 16-bit) for the graph and starts. */
  static void startMonitoring(Fra fra) throws Exception {
    Ui.click(fra.b_read);
    Ui.done(fra);
    // Monitor indexes 0 and 2 are monitors 1 and 3. Each click on Draw gives the selected one the
    // next colour.
    for (int m : new int[] {0, 2}) {
      SwingUtilities.invokeAndWait(() -> fra.c_monitor.setSelectedIndex(m));
      Ui.click(fra.cb_draw);
    }
    Ui.click(fra.mb_startstop);
    Ui.waitFor("monitoring", () -> fra.mb_startstop.getText().equals("Stop"));
  }

  @Test
  public void markedMonitorsAreDrawnAndShown() throws Exception {
    startMonitoring(fra);
    assertFalse(fra.b_read.isEnabled());
    Ui.waitFor("a few sweeps", () -> fra.cu.x > 3);
    // x-1 is a column whose sweep has completed, whereas column x may still be filling.
    int x = fra.cu.x - 1;
    assertEquals(12, fra.cu.values[0][x]);
    assertEquals(1234, fra.cu.values[2][x]);
    // Monitor 2 (index 1) was never marked, so its row stays 0.
    assertEquals(0, fra.cu.values[1][x]);
    assertEquals("1234", fra.l_monvalue.getText());
    SwingUtilities.invokeAndWait(() -> fra.c_interval.setSelectedIndex(0));
    // Choosing index 0 goes through the combo's listener to scom.setInterval.
    assertEquals(fra.scom.intervals[0], fra.scom.monitorInterval);
    Ui.click(fra.mb_startstop);
    Ui.waitFor("the stop", () -> !fra.scom.monitor && fra.b_read.isEnabled());
  }

  @Test
  public void closedHandleStopsMonitoring() throws Exception {
    startMonitoring(fra);
    fra.scom.jd.close();
    assertEquals("Connection lost", Ui.dialog("Error"));
    Ui.waitFor("the stop", () -> fra.mb_startstop.getText().equals("Start") && fra.b_read.isEnabled());
  }
}
