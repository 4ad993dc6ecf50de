import static org.junit.Assert.fail;

import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.BooleanSupplier;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/** Test helper: starts the program as a user does, and works its window and dialogs. */
class Ui {

  static final String SETTINGS = System.getProperty("device");

  /**
   * Starts the program against the simulated controller, its shipped settings changed by key=value
   * pairs, and waits for its dongle check.
   */
  static Fra start(String... changes) throws Exception {
    Properties p = new Properties();
    try (Reader r = new FileReader(SETTINGS)) {
      p.load(r);
    }
    for (String c : changes) {
      p.setProperty(c.split("=")[0], c.split("=")[1]);
    }
    File f = File.createTempFile("device", ".properties");
    f.deleteOnExit();
    try (Writer w = new FileWriter(f)) {
      p.store(w, null);
    }
    System.setProperty("device", f.getPath());
    List<Frame> before = Arrays.asList(Frame.getFrames());
    new Thread(() -> Fra.main(new String[0])).start();
    Fra[] fra = new Fra[1];
    waitFor("the window", () -> {
      for (Frame w : Frame.getFrames()) {
        if (w instanceof Fra && w.isShowing() && !before.contains(w)) {
          fra[0] = (Fra) w;
        }
      }
      return fra[0] != null;
    });
    // The window is built on the program's own thread, so its fields may reach this thread later.
    waitFor("the dongle check", () -> fra[0].l_status != null && !fra[0].l_status.getText().isBlank());
    return fra[0];
  }

  static void waitFor(String what, BooleanSupplier done) {
    long end = System.currentTimeMillis() + 60000;
    while (!done.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        fail("Timed out waiting for " + what);
      }
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
      }
    }
  }

  /** Waits until the window's job has been taken and SerialCom has finished it; fails on an error shown meanwhile. */
  static void done(Fra fra) throws Exception {
    SwingUtilities.invokeAndWait(() -> { });
    waitFor("the job", () -> {
      if (showing() != null) {
        fail("Unexpected dialog: " + showing().getMessage());
      }
      return !(fra.scom.trycon || fra.scom.save || fra.scom.verify || fra.scom.goon);
    });
  }

  static void click(AbstractButton b) {
    waitFor("the button to be enabled", b::isEnabled);
    SwingUtilities.invokeLater(b::doClick);
  }

  /** Types into a field and presses Enter. */
  static void type(JTextField field, String text) {
    SwingUtilities.invokeLater(() -> {
      field.setText(text);
      field.postActionEvent();
    });
  }

  /** Picks a file in the window's open chooser. */
  static void choose(Fra fra, File file) {
    waitFor("the file chooser", fra.chooser::isShowing);
    SwingUtilities.invokeLater(() -> {
      fra.chooser.setSelectedFile(file);
      fra.chooser.approveSelection();
    });
  }

  static JOptionPane showing() {
    for (Window w : Window.getWindows()) {
      if (w instanceof JDialog && w.isShowing() && ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane) {
        return (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
      }
    }
    return null;
  }

  /**
   * Whether every thread showing a dialog waits in its modal loop: a message answered before its
   * caller waits on it never returns to that caller.
   */
  static boolean callerWaits() {
    for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
      String stack = Arrays.toString(t.getValue());
      if (stack.contains("java.awt.Dialog.show")
          && !(stack.contains("java.awt.WaitDispatchSupport.enter") && t.getKey().getState() == Thread.State.WAITING)) {
        return false;
      }
    }
    return true;
  }

  /** Waits for a message with this title, answers it (0: OK or Yes, 1: No) and returns its text. */
  static String dialog(String title, int answer) {
    waitFor("a dialog " + title, () -> showing() != null && title.equals(((JDialog) SwingUtilities.getWindowAncestor(showing())).getTitle()));
    JOptionPane pane = showing();
    waitFor("the message's caller to wait on it", Ui::callerWaits);
    SwingUtilities.invokeLater(() -> pane.setValue(answer));
    waitFor("the dialog to close", () -> !pane.isShowing());
    return String.valueOf(pane.getMessage());
  }

  static String dialog(String title) {
    return dialog(title, 0);
  }
}
