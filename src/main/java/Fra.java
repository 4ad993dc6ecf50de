/*
 * Builds the main window and holds the controller data that the other classes share.
 * FileStreamInf, SerialCom, Curve and ParView each get this window and read or fill its parameter,
 * limit, monitor and name fields. Most buttons and menu items only raise a flag on scom and set
 * the wait cursor, or open a file chooser. The parameter combo and the value field move numbers
 * between the parameters array and the screen. The constructor builds every widget and listener
 * before scom.start() runs, and main then looks for a dongle. Arrays are indexed from 0, while the
 * lists show parameter numbers from 1.
 */
import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ItemListener;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;

/**
 * The main window. It holds the controller's data that SerialCom reads and writes, and starts
 * SerialCom's jobs by setting its flags.
 */
class Fra extends JFrame {

  SerialCom scom;
  /**
   * Created before scom, because the SerialCom constructor is handed this object.
   */
  FileStreamInf fil;
  ParView parview;
  Curve cu;
  Cursor cursor_normal = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
  Cursor cursor_wait = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);

  String e_name = "";
  String e_productver = "";
  int e_devicever = 0;
  int e_protver = 0;
  int e_letters = 0;
  boolean e_control = false;
  int numberofparameters = 0;
  int params8bit = 0;
  int params16bit = 0;
  /**
   * These arrays are fixed at 100 entries. FileStreamInf.loadParams copies into parameters with
   * System.arraycopy, so a file with more than 100 values throws there and loadParams returns 0.
   */
  int[] parameters = new int[100];
  int[] parameters_limmin = new int[100];
  int[] parameters_limmax = new int[100];
  int[] parameters_verify = new int[100];
  int numberofmonitors = 0;
  int monitor8bit = 0;
  int monitor16bit = 0;
  int[] monitors = new int[100];
  int monlast = 0;
  int selmon = 0;
  int currentmon = 0;
  /**
   * Holds 0 when a monitor is not drawn, or its colour number otherwise. Curve reduces the number
   * modulo its 8 colours, so colour number 9 draws red like 1. The 100 entries match Curve's 100
   * value rows.
   */
  int[] drawmon = new int[100];
  int drawmonkpl = 0;
  /**
   * When this is 1, the next call to draw advances the graph one column and clears it back to 0.
   */
  int drawnow = 0;

  int filemodify = 0;
  boolean loadedfromfile = false;
  boolean parviewopened = false;
  int lwcreated = 0;

  JLabel l_productname = new JLabel("-");
  JLabel l_status = new JLabel(" ");
  JLabel l_filename = new JLabel(" ");
  JLabel l_verifyresult = new JLabel(" ");
  JLabel l_monvalue = new JLabel("-");
  JLabel el_status = new JLabel(" ");
  JTextField t_value = new JTextField(6);
  JTextField et_filename = new JTextField(20);
  JTextField et_filename_par = new JTextField(20);
  JComboBox<String> c_params = new JComboBox<>();
  JComboBox<String> c_monitor = new JComboBox<>();
  JComboBox<String> c_interval = new JComboBox<>();
  JCheckBox cb_draw = new JCheckBox("Draw");
  JButton b_read = new JButton("Read");
  JButton b_save = new JButton("Write");
  JButton b_largeview = new JButton("Large view");
  JButton mb_startstop = new JButton("Start");
  JButton b_program = new JButton("Program");
  JButton b_prgfile = new JButton("Program file...");
  JButton b_parfile = new JButton("Parameter file...");
  JMenuItem m_open = new JMenuItem("Open...");
  JMenuItem m_verify = new JMenuItem("Verify");
  JProgressBar epbar = new JProgressBar();
  JFileChooser chooser = new JFileChooser(".");
  /**
   * The listeners are kept in fields so that the same instance can be removed and added again
   * around a list rebuild.
   */
  ItemListener il = e -> showValue();
  ItemListener ilm = e -> chooseMonitor();

  public Fra() {
    super("Controller parameters");
    fil = new FileStreamInf(this);
    scom = new SerialCom(fil, this);
    cu = new Curve(this);
    // ParView's constructor listens on b_save. Field initializers run before this body, so that
    // button already exists here.
    parview = new ParView(this);

    JMenuBar mb = new JMenuBar();
    JMenu file = new JMenu("File");
    file.add(m_open);
    mb.add(file);
    JMenu par = new JMenu("Parameters");
    par.add(m_verify);
    mb.add(par);
    setJMenuBar(mb);

    JPanel params = new JPanel(new FlowLayout(FlowLayout.LEFT));
    params.add(b_read);
    params.add(l_productname);
    params.add(c_params);
    params.add(t_value);
    params.add(b_save);
    params.add(b_largeview);
    params.add(new JLabel("Verify:"));
    params.add(l_verifyresult);
    params.add(l_filename);
    JPanel mon = new JPanel(new FlowLayout(FlowLayout.LEFT));
    mon.add(new JLabel("Monitor"));
    mon.add(c_monitor);
    mon.add(cb_draw);
    mon.add(l_monvalue);
    mon.add(c_interval);
    mon.add(mb_startstop);
    JPanel north = new JPanel(new GridLayout(2, 1));
    north.add(params);
    north.add(mon);
    JPanel prog = new JPanel(new FlowLayout(FlowLayout.LEFT));
    prog.add(b_prgfile);
    prog.add(et_filename);
    prog.add(b_parfile);
    prog.add(et_filename_par);
    prog.add(b_program);
    prog.add(epbar);
    JPanel south = new JPanel(new GridLayout(3, 1));
    south.add(prog);
    south.add(el_status);
    south.add(l_status);
    add(north, BorderLayout.NORTH);
    add(cu, BorderLayout.CENTER);
    add(south, BorderLayout.SOUTH);

    for (int v : scom.intervals) {
      c_interval.addItem(v + " ms");
    }
    // Index 2 assumes scom.intervals has at least three entries. The interval listener is attached
    // later, so this first choice is not sent to scom.setInterval.
    c_interval.setSelectedIndex(2);
    // The prototype value sizes both combos for four-digit numbers, however few items they hold.
    c_params.setPrototypeDisplayValue("9999");
    c_monitor.setPrototypeDisplayValue("9999");
    et_filename.setEditable(false);
    // Write, Verify, Large view and value editing stay off until a read or a parameter file
    // supplies data.
    b_save.setEnabled(false);
    m_verify.setEnabled(false);
    b_largeview.setEnabled(false);
    enableParamEdit(false);

    b_read.addActionListener(e -> read());
    b_save.addActionListener(e -> write());
    m_verify.addActionListener(e -> scom.verify = true);
    m_open.addActionListener(e -> openParameterFile());
    b_largeview.addActionListener(e -> largeView());
    t_value.addActionListener(e -> takeValue());
    // Checking the box hands out cu.nextcolor and then increments it, so the first marked monitor
    // gets 1 (red) and the second gets 2 (blue). Unchecking stores 0, and checking again takes a
    // fresh colour.
    cb_draw.addActionListener(e -> drawmon[currentmon] = cb_draw.isSelected() ? cu.nextcolor++ : 0);
    mb_startstop.addActionListener(e -> startStop());
    c_interval.addActionListener(e -> scom.setInterval(c_interval.getSelectedIndex()));
    b_prgfile.addActionListener(e -> chooseProgramFile());
    b_parfile.addActionListener(e -> {
      if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
        et_filename_par.setText(chooser.getSelectedFile().getPath());
      }
    });
    b_program.addActionListener(e -> program());
    addil();
    // addilm also calls chooseMonitor, so the Draw box starts in step with the selected monitor.
    addilm();

    setDefaultCloseOperation(EXIT_ON_CLOSE);
    pack();
    setVisible(true);
    // The SerialCom object is started last, once every widget and listener it might touch exists.
    scom.start();
  }

  public static void main(String[] args) {
    new Fra().checkdongle();
  }

  /** Debug line to the console. */
  void dt(String s) {
    System.out.println(s);
  }

  void infoText(String title, String text) {
    JOptionPane.showMessageDialog(this, text, title, JOptionPane.INFORMATION_MESSAGE);
  }

  void errorText(String title, String text) {
    JOptionPane.showMessageDialog(this, text, title, JOptionPane.ERROR_MESSAGE);
  }

  /** Returns 0 for Yes. */
  int yesNoText(String title, String text) {
    return JOptionPane.showConfirmDialog(this, text, title, JOptionPane.YES_NO_OPTION);
  }

  /** Opens the dongle, or else the USB-RS485 cable. */
  boolean checkdongle() {
    // The short-circuit OR tries the USB-RS485 cable only when findDongle returns false.
    scom.donglefound = scom.findDongle() || scom.findRS485Dongle();
    if (scom.donglefound) {
      l_status.setText("Dongle found");
    } else {
      l_status.setText("No dongle found");
      errorText("Error", "No dongle found");
    }
    return scom.donglefound;
  }

  void read() {
    // If no dongle was found at startup, the search is tried again. On a second failure
    // checkdongle has already shown the error, so this just returns.
    if (!scom.donglefound && !checkdongle()) {
      return;
    }
    setCursor(cursor_wait);
    // No connection work runs here on the event thread; the wait cursor stays until other code
    // resets it.
    scom.trycon = true;
  }

  void write() {
    setCursor(cursor_wait);
    scom.save = true;
  }

  void program() {
    setCursor(cursor_wait);
    scom.goon = true;
  }

  void chooseProgramFile() {
    if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
      fil.selectedfile = chooser.getSelectedFile().getPath();
      // The format is chosen by the extension alone, compared case-insensitively, so "X.PRG" is
      // read as a .prg file.
      fil.prgloaded = fil.selectedfile.toLowerCase().endsWith(".prg");
      et_filename.setText(fil.selectedfile);
    }
  }

  void openParameterFile() {
    if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
      return;
    }
    String name = chooser.getSelectedFile().getPath();
    // loadParams assigns the window's fields only after every value has parsed, so when it returns
    // 0 the old name and parameters remain.
    if (fil.loadParams(name) != 1) {
      errorText("Error", "Can't open parameter file " + name);
      return;
    }
    setParamListLan();
    l_filename.setText(chooser.getSelectedFile().getName());
    filemodify = 1;
    loadedfromfile = true;
    // Write is enabled here so the file's values can be written without a read first.
    b_save.setEnabled(true);
  }

  /** Lists the parameter numbers and shows the chosen one's value. */
  void setParamListLan() {
    // With the listener removed, adding items does not call showValue once per item. The combo
    // selects the first added item itself, and showValue runs once at the end.
    removeil();
    c_params.removeAllItems();
    for (int i = 1; i <= numberofparameters; i++) {
      c_params.addItem("" + i);
    }
    addil();
    showValue();
  }

  void showValue() {
    int i = c_params.getSelectedIndex();
    // The index is -1 when the list is empty, and then the field is left as it is.
    if (i >= 0) {
      t_value.setText("" + parameters[i]);
    }
  }

  /** The error for a value typed for parameter i outside its limits, or null when it is within them. */
  String limitsError(int i, String text) {
    // A number that does not parse and a number outside the limits get the same message. Both
    // limits are inclusive. For example, with limits 5..200, "200" gives null, while "201" or
    // "abc" at index 1 give "Parameter 2 must be between 5 and 200".
    try {
      int v = Integer.parseInt(text.trim());
      if (v >= parameters_limmin[i] && v <= parameters_limmax[i]) {
        return null;
      }
    } catch (NumberFormatException e) {
    }
    return "Parameter " + (i + 1) + " must be between " + parameters_limmin[i] + " and " + parameters_limmax[i];
  }

  void takeValue() {
    int i = c_params.getSelectedIndex();
    String error = limitsError(i, t_value.getText());
    if (error == null) {
      // Parsing again cannot fail here, because limitsError has just parsed the same text.
      parameters[i] = Integer.parseInt(t_value.getText().trim());
    } else {
      errorText("Error", error);
    }
    // After a refusal this puts the stored value back in the field, so the rejected text does not
    // stay visible.
    showValue();
  }

  void enableParamEdit(boolean b) {
    t_value.setEnabled(b);
  }

  void removeil() {
    c_params.removeItemListener(il);
  }

  void addil() {
    c_params.addItemListener(il);
  }

  void removeilm() {
    c_monitor.removeItemListener(ilm);
  }

  void addilm() {
    c_monitor.addItemListener(ilm);
    chooseMonitor();
  }

  void chooseMonitor() {
    // An empty monitor list gives -1, which is clamped to monitor 0 so that drawmon is never
    // indexed negatively.
    currentmon = Math.max(c_monitor.getSelectedIndex(), 0);
    cb_draw.setSelected(drawmon[currentmon] != 0);
  }

  void startStop() {
    scom.monitor = !scom.monitor;
    setMonitorActive(scom.monitor);
    mb_startstop.setText(scom.monitor ? "Stop" : "Start");
  }

  /** While monitoring runs, Read, Write, Verify and Program do not start. */
  void setMonitorActive(boolean active) {
    b_read.setEnabled(!active);
    b_program.setEnabled(!active);
    // Write and Verify also need a live connection, whereas Read and Program only need monitoring
    // to be off.
    b_save.setEnabled(!active && scom.connected);
    m_verify.setEnabled(!active && scom.connected);
  }

  /** Keeps a monitor value for the graph and shows the chosen monitor's value. */
  void draw(int monitor, int value) {
    if (monitor == currentmon) {
      l_monvalue.setText("" + value);
    }
    // The column advances before the value is stored, so the first value of a new sweep lands in
    // the new column and the rest of that sweep shares it.
    if (drawnow == 1) {
      drawnow = 0;
      cu.next();
    }
    cu.add(monitor, value);
  }

  void largeView() {
    parviewopened = true;
    lwcreated = 1;
    parview.setTitle(e_name + " v" + e_productver);
    // The tabs are built before the names are filled in, because showpartexts writes into the name
    // fields that generatePartabs creates for numberofparameters rows.
    parview.generatePartabs();
    parview.showpartexts(e_name, e_productver);
    parview.setVisible(true);
  }
}
