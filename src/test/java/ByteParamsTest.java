/*
 * Drives one shared window, from Ui.start, against the simulated controller in
 * fra.scom.jd.controller through the byte-wise protocol. The window persists across tests, so each
 * test that needs data reads first, and later tests see what earlier ones left. Ui.click and
 * Ui.done press a button and wait for the work to finish. Results are checked on the labels, the
 * combo and the controller's stored values.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import javax.swing.SwingUtilities;
import org.junit.BeforeClass;
import org.junit.Test;

/** Parameters over the byte-wise protocol: read, edit and write, verify, open a parameter file. */
public class ByteParamsTest {

  static Fra fra;

  @BeforeClass
  public static void start() throws Exception {
    fra = Ui.start();
  }

  static void read() throws Exception {
    Ui.click(fra.b_read);
    Ui.done(fra);
  }

  static void select(int index) throws Exception {
    SwingUtilities.invokeAndWait(() -> fra.c_params.setSelectedIndex(index));
  }

  static File parameterFile(String name, String values) throws Exception {
    File f = File.createTempFile("par", ".txt");
    try (Writer w = new FileWriter(f)) {
      // The file declares 3 8-bit and 2 16-bit parameters, so values must hold exactly five
      // numbers, or loadParams refuses the file.
      w.write("name=" + name + "\nversion=4.5\nparams8bit=3\nparams16bit=2\nvalues=" + values + "\n");
    }
    return f;
  }

  @Test
  public void readShowsNameVersionAndValues() throws Exception {
    read();
    assertEquals("MC20  v4.5", fra.l_productname.getText());
    assertEquals(5, fra.c_params.getItemCount());
    select(4);
    assertEquals("" + fra.scom.jd.controller.values[4], fra.t_value.getText());
    assertTrue(fra.b_save.isEnabled() && fra.m_verify.isEnabled() && fra.b_largeview.isEnabled());
  }

  @Test
  public void readWithNoControllerAnsweringTimesOut() throws Exception {
    // A second window whose simulation gives no answer. It is disposed at the end so that it does
    // not outlive the test.
    Fra silent = Ui.start("protocol=none");
    Ui.click(silent.b_read);
    assertEquals("Connection timeout", Ui.dialog("Error"));
    Ui.done(silent);
    assertEquals("Connection failed", silent.l_status.getText());
    silent.dispose();
  }

  @Test
  public void editedValuesAreWritten() throws Exception {
    read();
    select(1);
    Ui.type(fra.t_value, "150");
    select(3);
    Ui.type(fra.t_value, "2500");
    Ui.click(fra.b_save);
    Ui.done(fra);
    assertEquals(150, fra.scom.jd.controller.values[1]);
    assertEquals(2500, fra.scom.jd.controller.values[3]);
  }

  @Test
  public void valueOutsideItsLimitsIsRefused() throws Exception {
    read();
    select(1);
    int before = fra.parameters[1];
    Ui.type(fra.t_value, "201");
    // Index 1 is reported as parameter 2 with the controller's limits 5..200, and the stored value
    // stays as it was.
    assertEquals("Parameter 2 must be between 5 and 200", Ui.dialog("Error"));
    assertEquals(before, fra.parameters[1]);
  }

  @Test
  public void verifyAgreesAfterARead() throws Exception {
    read();
    Ui.click(fra.m_verify);
    Ui.done(fra);
    assertEquals("ok", fra.l_verifyresult.getText());
  }

  @Test
  public void verifyListsEachDifference() throws Exception {
    read();
    select(0);
    // 99 is stored locally but not written, so verify finds parameter 1 differing from the
    // controller's value.
    Ui.type(fra.t_value, "99");
    Ui.click(fra.m_verify);
    String held = "" + fra.scom.jd.controller.values[0];
    assertEquals("par: 1 correct: 99 in unit: " + held + "\n", Ui.dialog("Parameter verify failed"));
    Ui.done(fra);
    assertEquals("fail", fra.l_verifyresult.getText());
  }

  @Test
  public void openedParameterFileIsWritten() throws Exception {
    Ui.click(fra.m_open);
    File f = parameterFile("MC20", "11 22 33 1111 2222");
    Ui.choose(fra, f);
    Ui.waitFor("the file", () -> fra.l_filename.getText().equals(f.getName()));
    assertEquals("11", fra.t_value.getText());
    Ui.click(fra.b_save);
    Ui.done(fra);
    assertArrayEquals(new int[] {11, 22, 33, 1111, 2222}, fra.scom.jd.controller.values);
  }

  @Test
  public void missingParameterFileChangesNothing() throws Exception {
    String name = fra.e_name;
    Ui.click(fra.m_open);
    Ui.choose(fra, new File("no-such-file.txt"));
    assertTrue(Ui.dialog("Error").startsWith("Can't open parameter file"));
    assertEquals(name, fra.e_name);
  }

  /**
   * The file's product name, OTHER, differs from the connected one. Ui.dialog answers the confirm
   * with 1, which in a yes/no dialog is No, so nothing is written and Write ends disabled.
   */
  @Test
  public void otherProductNameCancelsTheWrite() throws Exception {
    int[] held = fra.scom.jd.controller.values.clone();
    Ui.click(fra.m_open);
    Ui.choose(fra, parameterFile("OTHER", "1 2 3 4 5"));
    Ui.click(fra.b_save);
    assertEquals("Product name doesn't match.\nContinue anyway?", Ui.dialog("Saving", 1));
    Ui.done(fra);
    assertArrayEquals(held, fra.scom.jd.controller.values);
    assertFalse(fra.b_save.isEnabled());
  }
}
