/*
 * Drives the program's window through Ui against the simulated controller. program() writes random
 * bytes to a temporary file, picks it in the chooser and presses Program. Each test then waits
 * with Ui.done before checking the flashed bytes, the status line or an error dialog. Three tests
 * share the window opened once in start(), so the count and the parameter field carry over between
 * them.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;
import javax.swing.SwingUtilities;
import org.junit.BeforeClass;
import org.junit.Test;

/** Flashing a .bin image into a byte-wise controller, then writing a parameter file. */
public class ProgramTest {

  static Fra fra;

  @BeforeClass
  public static void start() throws Exception {
    fra = Ui.start();
  }

  /** Chooses a program file holding these bytes and programs it; returns the image. */
  static byte[] program(Fra fra, String suffix, int version, int length) throws Exception {
    byte[] image = new byte[length];
    // Seeded with the length, so an image of a given length has the same bytes on every run.
    new Random(length).nextBytes(image);
    File f = File.createTempFile("image", suffix);
    // A version above 0 puts one leading byte holding it before the image, so version 1 and length
    // 300 give a 301-byte file. With version 0 the file is the image alone, and the arraycopy
    // overwrites file[0].
    byte[] file = new byte[version > 0 ? length + 1 : length];
    file[0] = (byte) version;
    System.arraycopy(image, 0, file, file.length - length, length);
    Files.write(f.toPath(), file);
    Ui.click(fra.b_prgfile);
    Ui.choose(fra, f);
    Ui.waitFor("the file", () -> fra.et_filename.getText().equals(f.getPath()));
    Ui.click(fra.b_program);
    return image;
  }

  @Test
  public void binImagesAreFlashedAndCounted() throws Exception {
    // Read first because earlier tests on the shared window may already have raised the count.
    int before = fra.scom.amount;
    byte[] image = program(fra, ".bin", 0, 300);
    Ui.done(fra);
    assertArrayEquals(image, fra.scom.jd.controller.flashed);
    assertEquals(3, fra.epbar.getMaximum());
    assertEquals("Programmed: " + (before + 1) + " pcs", fra.el_status.getText());
    // Waits until the status label is laid out wide enough to show its whole text.
    Ui.waitFor("the status in full", () -> fra.el_status.getVisibleRect().height > 0
        && fra.el_status.getVisibleRect().width >= fra.el_status.getPreferredSize().width);
    image = program(fra, ".bin", 0, 256);
    Ui.done(fra);
    assertArrayEquals(image, fra.scom.jd.controller.flashed);
    assertEquals("Programmed: " + (before + 2) + " pcs", fra.el_status.getText());
    assertEquals(fra.cursor_normal, fra.getCursor());
  }

  @Test
  public void imageTheControllerChecksAsWrongIsNotCounted() throws Exception {
    // This window's count starts from zero, so the failed attempt must leave it at 0.
    Fra other = Ui.start("pagesize=64");
    program(other, ".bin", 0, 256);
    assertEquals("Programming failed", Ui.dialog("Error"));
    Ui.done(other);
    assertEquals("Programmed: 0 pcs", other.el_status.getText());
    other.dispose();
  }

  @Test
  public void parameterFileIsWrittenAfterFlashing() throws Exception {
    File par = ByteParamsTest.parameterFile("MC20", "7 8 9 4000 2500");
    SwingUtilities.invokeAndWait(() -> fra.et_filename_par.setText(par.getPath()));
    program(fra, ".bin", 0, 200);
    Ui.done(fra);
    assertArrayEquals(new int[] {7, 8, 9, 4000, 2500}, fra.scom.jd.controller.values);
    SwingUtilities.invokeAndWait(() -> fra.et_filename_par.setText("no-such-file.txt"));
    program(fra, ".bin", 0, 200);
    assertEquals("Can't open parameter file", Ui.dialog("Error"));
    Ui.done(fra);
    // Cleared so later tests on the shared window write no parameter file.
    SwingUtilities.invokeAndWait(() -> fra.et_filename_par.setText(""));
  }

  @Test
  public void largeViewWritesAgainAfterFlashingAndRead() throws Exception {
    // Reading before and after flashing gives the large view values to edit before it writes 55
    // back.
    Ui.click(fra.b_read);
    Ui.done(fra);
    program(fra, ".bin", 0, 100);
    Ui.done(fra);
    Ui.click(fra.b_read);
    Ui.done(fra);
    Ui.click(fra.b_largeview);
    Ui.waitFor("the view", fra.parview::isShowing);
    SwingUtilities.invokeAndWait(() -> fra.parview.values[0].setText("55"));
    Ui.click(fra.parview.b_write);
    Ui.done(fra);
    assertEquals(55, fra.scom.jd.controller.values[0]);
  }
}
