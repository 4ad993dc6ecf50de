import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {

  @Test
  public void startFindsTheDongleOrTheRs485CableAndNamesAnUnknownCable() throws Exception {
    Fra dongle = Ui.start();
    Ui.waitFor("the dongle", () -> dongle.l_status.getText().equals("Dongle found"));
    Fra cable = Ui.start("cable=USB-RS485 Cable");
    Ui.waitFor("the RS485 cable", () -> cable.l_status.getText().equals("Dongle found"));
    Fra unknown = Ui.start("cable=Some other cable");
    assertEquals("No dongle found", Ui.dialog("Error"));
    assertEquals("No dongle found", unknown.l_status.getText());
  }
}
