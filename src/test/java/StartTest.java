/*
 * Starts three windows with different cable settings: the shipped cable and the USB-RS485 cable
 * report the dongle found, and an unknown name brings an error dialog and No dongle found.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {

  @Test
  public void startFindsTheDongleOrTheRs485CableAndNamesAnUnknownCable() throws Exception {
    Fra dongle = Ui.start();
    assertEquals("Dongle found", dongle.l_status.getText());
    Fra cable = Ui.start("cable=USB-RS485 Cable");
    assertEquals("Dongle found", cable.l_status.getText());
    Fra unknown = Ui.start("cable=Some other cable");
    assertEquals("No dongle found", Ui.dialog("Error"));
    assertEquals("No dongle found", unknown.l_status.getText());
  }
}
