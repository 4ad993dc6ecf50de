/*
 * Shows every parameter in tabs of 16 rows, each row with its number, an editable name, the value
 * and the limits. Names are read from and saved to a text file per product and version in
 * WriteToWeb.folder, and saving then starts an upload. generatePartabs must run before
 * showpartexts and refresh, because both index the names and values arrays it allocates. Write
 * checks every field with Fra.limitsError before changing anything. Only then does it copy the
 * fields into the window's parameters and raise scom.save.
 */
import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

/**
 * The large parameter view: every parameter in tabs, with its number, name, value and limits. The
 * names come from the product's names file, one name a line, named NAME_VERSION.txt in the folder
 * that WriteToWeb uploads from.
 */
class ParView extends JFrame {

  final int rowsPerTab = 16;
  Fra ik;
  String last_e_name = " ";
  String last_e_productver = " ";
  JTabbedPane tabs = new JTabbedPane();
  JLabel l_errortext = new JLabel(" ");
  JCheckBox cb_edit = new JCheckBox("Edit names");
  JButton b_savenames = new JButton("Save names");
  JButton b_write = new JButton("Write");
  JTextField[] names = new JTextField[0];
  JTextField[] values = new JTextField[0];

  ParView(Fra i) {
    ik = i;
    JPanel buttons = new JPanel();
    buttons.add(cb_edit);
    buttons.add(b_savenames);
    buttons.add(b_write);
    JPanel south = new JPanel(new GridLayout(2, 1));
    south.add(l_errortext);
    south.add(buttons);
    add(tabs, BorderLayout.CENTER);
    add(south, BorderLayout.SOUTH);
    cb_edit.addActionListener(e -> setEdit(cb_edit.isSelected()));
    b_savenames.addActionListener(e -> saveNames());
    b_write.addActionListener(e -> write());
    // b_write follows b_save's enabled state only when b_save changes, so the two can differ until
    // its next change.
    ik.b_save.addPropertyChangeListener("enabled", e -> b_write.setEnabled(ik.b_save.isEnabled()));
    addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosing(WindowEvent e) {
        // close hides the window and clears parviewopened, so the same frame can be shown again by
        // largeView.
        close();
      }
    });
    setEdit(false);
  }

  void generatePartabs() {
    tabs.removeAll();
    int n = ik.numberofparameters;
    names = new JTextField[n];
    values = new JTextField[n];
    JPanel tab = null;
    for (int i = 0; i < n; i++) {
      // A new tab starts at every 16th row and is titled with its range, so 20 parameters give
      // "1-16" and "17-20". The grid sits in the NORTH of a BorderLayout so that short tabs keep
      // their rows compact.
      if (i % rowsPerTab == 0) {
        tab = new JPanel(new GridLayout(0, 4, 6, 2));
        JPanel top = new JPanel(new BorderLayout());
        top.add(tab, BorderLayout.NORTH);
        tabs.addTab((i + 1) + "-" + Math.min(i + rowsPerTab, n), top);
      }
      names[i] = new JTextField(20);
      values[i] = new JTextField("" + ik.parameters[i], 6);
      tab.add(new JLabel("" + (i + 1)));
      tab.add(names[i]);
      tab.add(values[i]);
      tab.add(new JLabel(ik.parameters_limmin[i] + " .. " + ik.parameters_limmax[i]));
    }
    // This applies the current edit state to the newly created name fields.
    setEdit(cb_edit.isSelected());
    pack();
  }

  String namesFile() {
    return last_e_name + "_" + last_e_productver + ".txt";
  }

  /** Fills in the names from the names file of that product and version. */
  void showpartexts(String name, String version) {
    last_e_name = name;
    last_e_productver = version;
    l_errortext.setText(" ");
    // Names are cleared first, so a short file fills only the first rows and leaves the rest
    // blank. Lines past the number of parameters are ignored.
    for (JTextField t : names) {
      t.setText("");
    }
    try (BufferedReader r = new BufferedReader(new FileReader(WriteToWeb.folder + namesFile()))) {
      String s;
      for (int i = 0; i < names.length && (s = r.readLine()) != null; i++) {
        names[i].setText(s);
      }
    } catch (IOException e) {
      l_errortext.setText("No names file " + namesFile());
    }
  }

  void refresh() {
    for (int i = 0; i < values.length; i++) {
      values[i].setText("" + ik.parameters[i]);
    }
  }

  /** Takes the values into the window's parameters and writes them, unless one is outside its limits. */
  void write() {
    // The first loop only validates, so no parameter changes unless every field is within its
    // limits. The first bad field's message is shown.
    for (int i = 0; i < values.length; i++) {
      String error = ik.limitsError(i, values[i].getText());
      if (error != null) {
        l_errortext.setText(error);
        return;
      }
    }
    for (int i = 0; i < values.length; i++) {
      ik.parameters[i] = Integer.parseInt(values[i].getText().trim());
    }
    l_errortext.setText(" ");
    ik.setCursor(ik.cursor_wait);
    setCursor(ik.cursor_wait);
    ik.scom.save = true;
  }

  void setEdit(boolean edit) {
    cb_edit.setSelected(edit);
    b_savenames.setEnabled(edit);
    for (JTextField t : names) {
      t.setEditable(edit);
    }
  }

  void saveNames() {
    // One line is written per field, empty ones included, so line n stays the name of parameter n.
    // The upload runs only after the file has been written.
    try (PrintWriter w = new PrintWriter(new FileWriter(WriteToWeb.folder + namesFile()))) {
      for (JTextField t : names) {
        w.println(t.getText());
      }
    } catch (IOException e) {
      l_errortext.setText("Can't write " + namesFile());
      return;
    }
    new WriteToWeb(ik, namesFile());
  }

  void close() {
    setVisible(false);
    ik.parviewopened = false;
  }
}
