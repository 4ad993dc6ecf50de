/*
 * Flashes .prg images into an EMCOM simulation and compares the controller's flashed bytes with
 * the image returned by ProgramTest.program. The status counter goes from 1 to 2 pieces across the
 * two flashes.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Flashing .prg files into an EMCOM controller; the file version picks the boot entry. */
public class EmcomProgramTest {

  @Test
  public void prgFilesOfBothVersionsAreFlashed() throws Exception {
    Fra fra = Ui.start("protocol=emcom");
    byte[] image = ProgramTest.program(fra, ".prg", 1, 300);
    Ui.done(fra);
    assertArrayEquals(image, fra.scom.jd.controller.flashed);
    assertEquals("Programmed: 1 pcs", fra.el_status.getText());
    image = ProgramTest.program(fra, ".prg", 2, 130);
    Ui.done(fra);
    assertArrayEquals(image, fra.scom.jd.controller.flashed);
    assertEquals("Programmed: 2 pcs", fra.el_status.getText());
  }

  @Test
  public void readAfterATimedOutFlashConnectsAgain() throws Exception {
    // With pagesize=256 the flash times out. The test then checks that a later read still
    // connects.
    Fra fra = Ui.start("protocol=emcom", "pagesize=256");
    ProgramTest.program(fra, ".prg", 1, 300);
    assertEquals("Programming timeout", Ui.dialog("Error"));
    Ui.done(fra);
    Ui.click(fra.b_read);
    Ui.done(fra);
    assertEquals("MC20  v4.5", fra.l_productname.getText());
  }
}
