/*
 * Stand-in for the jd2xx binding (a JNI wrapper of the FTDI D2XX USB driver), which no registry
 * serves and which needs a native driver and a USB device. It holds only the members SerialCom
 * calls. There is no USB here: every byte written goes to one simulated controller (Controller),
 * loaded from the settings file that the system property "device" names when the program creates
 * its first handle.
 */
package jd2xx;

import java.io.IOException;

public class JD2XX {

  static Controller current;
  public Controller controller;
  boolean open = false;
  int readtimeout = 0;
  short latency = 16;

  /** Opens nothing; loads the controller that the following handles talk to. */
  public JD2XX() {
    current = Controller.load(System.getProperty("device"));
    controller = current;
  }

  public JD2XX(String description, int type) throws IOException {
    controller = current;
    openEx(description, type);
  }

  /** Opens by description: only the cable that the controller's settings name is there, and not twice. */
  public void openEx(String description, int type) throws IOException {
    if (controller == null || open || !description.equals(controller.cable)) {
      throw new IOException("device not found: " + description);
    }
    open = true;
  }

  public void close() throws IOException {
    open = false;
  }

  private void check() throws IOException {
    if (!open) {
      throw new IOException("device not opened");
    }
  }

  public void setBaudRate(int baud) throws IOException {
    check();
  }

  public void setDataCharacteristics(int bits, int stop, int parity) throws IOException {
    check();
  }

  public void setFlowControl(int mode, int xon, int xoff) throws IOException {
    check();
  }

  public void setTimeouts(int read, int write) throws IOException {
    check();
    readtimeout = read;
  }

  public void clrRts() throws IOException {
    check();
  }

  public void setLatencyTimer(short timer) throws IOException {
    check();
    latency = timer;
  }

  public short getLatencyTimer() throws IOException {
    check();
    return latency;
  }

  public void write(int b) throws IOException {
    check();
    controller.receive(b);
  }

  public void write(byte[] bytes) throws IOException {
    check();
    for (byte b : bytes) {
      controller.receive(b);
    }
  }

  public int getQueueStatus() throws IOException {
    check();
    return controller.queued();
  }

  /** The next reply byte (0..255), or -1 when none comes within the read timeout. */
  public int read() throws IOException {
    long end = System.currentTimeMillis() + readtimeout;
    do {
      check();
      int b = controller.next();
      if (b != -1) {
        return b;
      }
      try {
        Thread.sleep(1);
      } catch (InterruptedException e) {
      }
    } while (System.currentTimeMillis() < end);
    return -1;
  }

  public byte[] read(int n) throws IOException {
    check();
    byte[] bytes = new byte[n];
    for (int i = 0; i < n; i++) {
      bytes[i] = (byte) controller.next();
    }
    return bytes;
  }
}
