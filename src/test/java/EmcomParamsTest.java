/*
 * Runs parameter read, write and verify against an EMCOM-only simulation, and feeds hand-built
 * reply frames to the parser. The frames go straight into scom.emcom_data, so no controller is
 * involved in those checks.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.swing.SwingUtilities;
import org.junit.BeforeClass;
import org.junit.Test;

/** Parameters on a controller that speaks only EMCOM. */
public class EmcomParamsTest {

  static Fra fra;

  @BeforeClass
  public static void start() throws Exception {
    fra = Ui.start("protocol=emcom");
  }

  @Test
  public void readWriteAndVerify() throws Exception {
    Ui.click(fra.b_read);
    Ui.done(fra);
    assertEquals("MC20  v4.5", fra.l_productname.getText());
    assertEquals(5, fra.c_params.getItemCount());
    assertEquals("10", fra.t_value.getText());
    assertEquals(500, fra.parameters_limmin[4]);
    assertEquals(3000, fra.parameters_limmax[4]);
    SwingUtilities.invokeAndWait(() -> fra.c_params.setSelectedIndex(4));
    Ui.type(fra.t_value, "2999");
    Ui.click(fra.b_save);
    Ui.done(fra);
    assertArrayEquals(new int[] {10, 20, 30, 1000, 2999}, fra.scom.jd.controller.values);
    Ui.click(fra.m_verify);
    Ui.done(fra);
    assertEquals("con.fail", fra.l_verifyresult.getText());
  }

  /**
   * Stores each int as a char in emcom_data, starting at index 0 and leaving later entries as they
   * were.
   */
  static void frame(int... bytes) {
    for (int i = 0; i < bytes.length; i++) {
      fra.scom.emcom_data[i] = (char) bytes[i];
    }
  }

  @Test
  public void replyWithBadCrcOrTooLongForTheBufferIsRefused() {
    // The CRC is taken over the first four bytes, starting from 0xFFFF, then appended high byte
    // first. The final two zeros are placeholders, overwritten in the next frame.
    frame(0xb1, 1, 0x00, 0x05, 0, 0);
    int crc = 0xFFFF;
    for (int i = 0; i < 4; i++) {
      crc = fra.scom.crc16_update2(crc, fra.scom.emcom_data[i]);
    }
    frame(0xb1, 1, 0x00, 0x05, crc >> 8, crc & 0xFF);
    assertEquals(0xb1, fra.scom.getEmcomData());
    // A low CRC byte that is off by one must make getEmcomData return -1.
    frame(0xb1, 1, 0x00, 0x05, crc >> 8, (crc + 1) & 0xFF);
    assertEquals(-1, fra.scom.getEmcomData());
    // As the test's name says, a second byte of 99 is expected to be too long for the buffer.
    frame(0xb1, 99);
    assertEquals(-1, fra.scom.getEmcomData());
  }

  @Test
  public void limitsReplyWithMore8BitThanAllIsRefused() {
    // As the test's name says, this is a limits reply claiming more 8-bit parameters than
    // parameters in all. It must be refused before the counts change.
    frame(0xb4, 2, 3, 0, 1, 0, 2);
    assertFalse(fra.scom.parseEmcomData(0xb4));
    assertEquals(0, fra.numberofparameters);
    assertEquals(0, fra.params8bit);
  }
}
