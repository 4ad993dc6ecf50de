/*
 * Before the window starts, writes a names file for MC20 version 4.5, then reads the controller
 * and opens the large view. The first test checks that names and values show, that an
 * out-of-limits value is refused without a write, and that valid edits are written. The second
 * test starts an embedded Apache FTP server, edits a name, and checks the saved and uploaded
 * files. After the server stops, it expects an upload error.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import javax.swing.SwingUtilities;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.BeforeClass;
import org.junit.Test;

/** The large parameter view, its names file and the names file's upload. */
public class ParViewTest {

  static Fra fra;
  /**
   * The file name follows ParView.namesFile: the product name and version joined by an underscore.
   */
  static File names = new File(WriteToWeb.folder + "MC20_4.5.txt");

  @BeforeClass
  public static void start() throws Exception {
    Files.write(names.toPath(), Arrays.asList("Speed", "Ramp", "Mode", "Current", "Voltage"));
    fra = Ui.start();
    Ui.click(fra.b_read);
    Ui.done(fra);
    Ui.click(fra.b_largeview);
    Ui.waitFor("the view", fra.parview::isShowing);
  }

  static void set(int i, String value) throws Exception {
    SwingUtilities.invokeAndWait(() -> fra.parview.values[i].setText(value));
  }

  @Test
  public void viewShowsNamesAndWritesEditedValues() throws Exception {
    assertEquals("MC20 v4.5", fra.parview.getTitle());
    assertEquals("Ramp", fra.parview.names[1].getText());
    assertEquals("20", fra.parview.values[1].getText());
    set(1, "201");
    Ui.click(fra.parview.b_write);
    // The controller must still hold 20, because write stops at the first field outside its
    // limits.
    Ui.waitFor("the refusal", () -> fra.parview.l_errortext.getText().equals("Parameter 2 must be between 5 and 200"));
    assertEquals(20, fra.scom.jd.controller.values[1]);
    set(1, "42");
    set(4, "777");
    Ui.click(fra.parview.b_write);
    Ui.done(fra);
    assertArrayEquals(new int[] {10, 42, 30, 1000, 777}, fra.scom.jd.controller.values);
  }

  @Test
  public void editedNamesAreSavedAndUploaded() throws Exception {
    File folder = Files.createTempDirectory("ftp").toFile();
    FtpServerFactory factory = new FtpServerFactory();
    ListenerFactory listener = new ListenerFactory();
    // Port 0 lets the server pick a free port, which is read back after start.
    listener.setPort(0);
    factory.addListener("default", listener.createListener());
    BaseUser user = new BaseUser();
    user.setName("anonymous");
    user.setHomeDirectory(folder.getPath());
    // An anonymous user with write permission in a temp folder takes the upload.
    user.setAuthorities(List.of(new WritePermission()));
    factory.getUserManager().save(user);
    FtpServer server = factory.createServer();
    server.start();
    int port = factory.getListener("default").getPort();
    // The upload target is given through the upload system property, pointing at the local server.
    System.setProperty("upload", "ftp://localhost:" + port + "/");
    Ui.click(fra.parview.cb_edit);
    SwingUtilities.invokeAndWait(() -> fra.parview.names[2].setText("Control mode"));
    Ui.click(fra.parview.b_savenames);
    File uploaded = new File(folder, "MC20_4.5.txt");
    // The test waits until the uploaded copy is as long as the local file, meaning the transfer
    // has finished.
    Ui.waitFor("the upload", () -> uploaded.length() == names.length());
    assertEquals("Control mode", Files.readAllLines(uploaded.toPath()).get(2));
    assertEquals("Control mode", Files.readAllLines(names.toPath()).get(2));
    server.stop();
    // With the server stopped, saving again must fail the upload and show the error dialog.
    Ui.click(fra.parview.b_savenames);
    assertEquals("Can't upload name file", Ui.dialog("Error"));
  }
}
