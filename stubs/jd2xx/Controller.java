/*
 * Stand-in for the controller hardware: the simulated controller behind the jd2xx stand-in. It
 * answers the byte-wise protocol or EMCOM frames, and in boot mode the two bootloaders, as
 * ../shared/device.md describes, with the values of a plain properties file (stubs/device.properties
 * shows every key). Parameter writes change its values for the rest of the run.
 */
package jd2xx;

import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Properties;

public class Controller {

  static final int QUIET = 30; // ms without a byte that end an image
  String cable;
  String protocol;
  String name;
  int version;
  int protver;
  int pagesize;
  int params8;
  int monitors8;
  public int[] values;
  int[] limmin;
  int[] limmax;
  int[] monitors;
  final LinkedList<Integer> replies = new LinkedList<>();

  // byte-wise protocol
  boolean linked = false; // the last byte was the link check, so 0x01 starts the info stream
  int[] stream = new int[0];
  int streampos = 0;
  int pendinglow = -1;
  int writing = -1;
  int writebytes = 0;
  int writevalue = 0;

  // EMCOM protocol
  final ArrayList<Integer> frame = new ArrayList<>();

  // boot mode
  boolean boot = false;
  int loader = 0;
  int inpage = -1;
  int crcstep = 0;
  int crc = 0;
  int hosthigh = 0;
  long lastwrite = 0;
  ByteArrayOutputStream image = new ByteArrayOutputStream();
  public byte[] flashed = new byte[0];

  /** The controller that the settings file describes, or null when there is none. */
  static Controller load(String file) {
    if (file == null) {
      return null;
    }
    Properties p = new Properties();
    try (Reader r = new FileReader(file)) {
      p.load(r);
    } catch (IOException e) {
      System.out.println("No controller settings: " + e.getMessage());
      return null;
    }
    Controller c = new Controller();
    c.cable = p.getProperty("cable", "");
    c.protocol = p.getProperty("protocol", "byte");
    c.name = p.getProperty("name", "");
    c.version = Integer.parseInt(p.getProperty("version", "0"));
    c.protver = Integer.parseInt(p.getProperty("protver", "2"));
    c.pagesize = Integer.parseInt(p.getProperty("pagesize", "128"));
    int[] v8 = ints(p, "params8");
    c.params8 = v8.length;
    c.values = join(v8, ints(p, "params16"));
    c.limmin = join(ints(p, "min8"), ints(p, "min16"));
    c.limmax = join(ints(p, "max8"), ints(p, "max16"));
    int[] m8 = ints(p, "monitors8");
    c.monitors8 = m8.length;
    c.monitors = join(m8, ints(p, "monitors16"));
    return c;
  }

  static int[] ints(Properties p, String key) {
    String s = p.getProperty(key, "").trim();
    if (s.isEmpty()) {
      return new int[0];
    }
    String[] parts = s.split("\\s+");
    int[] out = new int[parts.length];
    for (int i = 0; i < parts.length; i++) {
      out[i] = Integer.parseInt(parts[i]);
    }
    return out;
  }

  static int[] join(int[] a, int[] b) {
    int[] out = new int[a.length + b.length];
    System.arraycopy(a, 0, out, 0, a.length);
    System.arraycopy(b, 0, out, a.length, b.length);
    return out;
  }

  synchronized int queued() {
    idle();
    return replies.size();
  }

  synchronized int next() {
    idle();
    return replies.isEmpty() ? -1 : replies.poll();
  }

  synchronized void receive(int b) {
    b &= 0xFF;
    lastwrite = System.currentTimeMillis();
    if (boot) {
      bootByte(b);
    } else if (protocol.equals("emcom")) {
      emcomByte(b);
    } else if (protocol.equals("byte")) {
      byteWise(b);
    }
  }

  void byteWise(int b) {
    boolean wasLinked = linked;
    linked = false;
    if (writing >= 0) { // value bytes of a parameter write, high byte first
      writevalue = (writevalue << 8) | b;
      if (--writebytes == 0) {
        values[writing] = writevalue;
        writing = -1;
      }
      replies.add(0x64);
    } else if (b == 0xd6) {
      linked = true;
      replies.add(0xda);
    } else if (b == 0x01 && wasLinked) {
      stream = infoStream();
      streampos = 0;
      replies.add(protver);
    } else if (b == 0x64) {
      if (pendinglow >= 0) {
        replies.add(pendinglow);
        pendinglow = -1;
      } else if (streampos < stream.length) {
        replies.add(stream[streampos++]);
      }
    } else if (b < 45) {
      if (b < values.length) {
        answer(values[b], b >= params8);
      }
    } else if (b < 0x64) {
      if (b - 45 < monitors.length) {
        answer(monitors[b - 45], b - 45 >= monitors8);
      }
    } else if (b == 0xbf) {
      replies.add(0x64);
    } else if (b == 0xbe) {
      replies.add(0x7b);
    } else if (b == 0xbd) {
      replies.add(0x7c);
      boot = true;
    } else if ((b & 0x80) != 0 && (b & 0x7f) < values.length) {
      writing = b & 0x7f;
      writebytes = writing >= params8 ? 2 : 1;
      writevalue = 0;
      replies.add(0x64);
    }
  }

  void answer(int value, boolean wide) {
    if (wide) {
      replies.add((value >> 8) & 0xFF);
      pendinglow = value & 0xFF;
    } else {
      replies.add(value & 0xFF);
    }
  }

  int[] infoStream() {
    ArrayList<Integer> s = new ArrayList<>();
    s.add(version);
    s.add(name.length());
    for (char c : name.toCharArray()) {
      s.add((int) c);
    }
    s.add(params8);
    s.add(values.length - params8);
    s.add(monitors8);
    s.add(monitors.length - monitors8);
    s.add(1); // limits byte
    for (int i = 0; i < params8; i++) {
      s.add(limmin[i]);
    }
    for (int i = 0; i < params8; i++) {
      s.add(limmax[i]);
    }
    for (int[] lim : new int[][] {limmin, limmax}) {
      for (int i = params8; i < values.length; i++) {
        s.add(lim[i] >> 8);
        s.add(lim[i] & 0xFF);
      }
    }
    return s.stream().mapToInt(Integer::intValue).toArray();
  }

  /** Full length of the frame being received with its CRC; 0 for an unknown first byte, -1 while unknown. */
  int frameLength() {
    switch (frame.get(0)) {
      case 0xf0:
      case 0xb0:
      case 0xb3:
      case 0xb5:
        return 3;
      case 0x10:
      case 0xc2:
        return 4;
      case 0x01:
        return 11;
      case 0xb2:
        return frame.size() < 2 ? -1 : 4 + 2 * frame.get(1);
      default:
        return 0;
    }
  }

  void emcomByte(int b) {
    frame.add(b);
    int len = frameLength();
    if (len == 0) {
      frame.clear();
    }
    if (len <= 0 || frame.size() < len) {
      return;
    }
    int[] f = frame.stream().mapToInt(Integer::intValue).toArray();
    frame.clear();
    int sum = crc16(0xFFFF, f, len - 2);
    boolean modbus = f[0] == 0x01;
    int got = modbus ? f[len - 2] | (f[len - 1] << 8) : (f[len - 2] << 8) | f[len - 1];
    if (sum != got) {
      return;
    }
    ArrayList<Integer> r = new ArrayList<>();
    int n = values.length;
    switch (f[0]) {
      case 0xf0:
        r.add(0xf1);
        r.add(protver);
        r.add(version);
        r.add(n);
        r.add(monitors.length);
        r.add(name.length());
        for (char c : name.toCharArray()) {
          r.add((int) c);
        }
        break;
      case 0xb0:
        r.add(0xb1);
        r.add(n);
        words(r, values);
        break;
      case 0xb3:
      case 0xb5:
        r.add(f[0] + 1);
        r.add(n);
        r.add(params8);
        words(r, f[0] == 0xb3 ? limmin : limmax);
        break;
      case 0xb2:
        for (int i = 0; i < f[1] && i < n; i++) {
          values[i] = (f[2 + 2 * i] << 8) | f[3 + 2 * i];
        }
        return;
      case 0xc2:
        if (f[1] < 1 || f[1] > monitors.length) {
          return;
        }
        r.add(0xc3);
        r.add(f[1]);
        r.add(monitors[f[1] - 1] >> 8);
        r.add(monitors[f[1] - 1] & 0xFF);
        break;
      case 0x10: // boot entry for program file version 1; its answer has no CRC
        if (f[1] == 0xb0) {
          replies.add(0x11);
          replies.add(0xbe);
          replies.add(0x90);
          replies.add(0x8d);
          boot = true;
        }
        return;
      default: // the Modbus boot entry for program file version 2: 01 10 07 d0 00 01 02 b0 01
        int[] entry = {0x01, 0x10, 0x07, 0xd0, 0x00, 0x01, 0x02, 0xb0, 0x01};
        for (int i = 0; i < entry.length; i++) {
          if (f[i] != entry[i]) {
            return;
          }
        }
        int c = crc16(0xFFFF, f, 6);
        for (int i = 0; i < 6; i++) {
          replies.add(f[i]);
        }
        replies.add(c & 0xFF);
        replies.add(c >> 8);
        boot = true;
        return;
    }
    int c = crc16(0xFFFF, r.stream().mapToInt(Integer::intValue).toArray(), r.size());
    r.add(c >> 8);
    r.add(c & 0xFF);
    replies.addAll(r);
  }

  static void words(ArrayList<Integer> r, int[] w) {
    for (int v : w) {
      r.add((v >> 8) & 0xFF);
      r.add(v & 0xFF);
    }
  }

  /** CRC-16 with the reflected polynomial 0xA001 over the first len bytes. */
  static int crc16(int crc, int[] bytes, int len) {
    for (int i = 0; i < len; i++) {
      crc ^= bytes[i] & 0xFF;
      for (int k = 0; k < 8; k++) {
        crc = (crc & 1) != 0 ? (crc >> 1) ^ 0xA001 : crc >> 1;
      }
    }
    return crc;
  }

  void bootByte(int b) {
    if (loader == 0) {
      if (b == 0xd5 || b == 0x12) {
        loader = b;
        replies.add(b == 0xd5 ? 0xca : 0x13);
        image.reset();
        inpage = -1;
      }
    } else if (crcstep == 1) {
      hosthigh = b;
      replies.add(crc & 0xFF);
      crcstep = 2;
    } else if (crcstep == 2) {
      replies.add((((hosthigh << 8) | b) ^ 14995) == crc ? 0x23 : 0x00);
      leaveBoot();
    } else if (inpage >= 0 && inpage < pagesize) {
      image.write(b);
      inpage++;
    } else if (b == (loader == 0xd5 ? 0xd3 : 0x14)) {
      replies.add(loader == 0xd5 ? 0x44 : 0x15);
      inpage = 0;
    }
  }

  /** Ends an image once its bytes have stopped for a quiet spell. */
  void idle() {
    if (loader == 0 || crcstep != 0 || image.size() == 0
        || System.currentTimeMillis() - lastwrite < QUIET) {
      return;
    }
    flashed = image.toByteArray();
    int[] bytes = new int[flashed.length];
    for (int i = 0; i < bytes.length; i++) {
      bytes[i] = flashed[i];
    }
    crc = crc16(0, bytes, bytes.length);
    System.out.println("Controller took " + flashed.length + " bytes, CRC " + crc);
    if (loader == 0xd5) {
      replies.add(crc >> 8);
      crcstep = 1;
    } else {
      replies.add(0x16);
      leaveBoot();
    }
  }

  void leaveBoot() {
    boot = false;
    loader = 0;
    crcstep = 0;
    image.reset();
  }
}
