/*
 * Starts monitoring against an EMCOM simulation and waits for 1234 to appear. It then closes the
 * handle and expects a "Connection lost" error and the Start button back.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Monitor values on an EMCOM controller. */
public class EmcomMonitorTest {

  @Test
  public void closedHandleStopsMonitoring() throws Exception {
    Fra fra = Ui.start("protocol=emcom");
    MonitorTest.startMonitoring(fra);
    Ui.waitFor("a value", () -> fra.l_monvalue.getText().equals("1234"));
    fra.scom.jd.close();
    assertEquals("Connection lost", Ui.dialog("Error"));
    Ui.waitFor("the stop", () -> fra.mb_startstop.getText().equals("Start"));
  }
}
