import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Properties;

/**
 * The file side: the program image that the bootloaders take, and parameter files. A .bin file is
 * the raw image; a .prg file is one byte of file version (1 or 2) followed by the raw image. A
 * parameter file is a properties file with name, version, params8bit, params16bit and values.
 */
class FileStreamInf {

  Fra ik;
  String selectedfile = "";
  boolean prgloaded = false;
  byte[] byteTable = new byte[0];
  int bindex = 0;
  int pagesize = 128;
  int totalpages = 0;
  int crc = 0;
  int readed_prg_file_version = 0;

  public FileStreamInf(Fra i) {
    ik = i;
  }

  /** One step of the bootloader's CRC-16, the one the EMCOM frames use. */
  public int crc16_update(int crc, byte a) {
    return ik.scom.crc16_update2(crc, a);
  }

  byte[] readFile(String name) {
    try {
      return Files.readAllBytes(Paths.get(name));
    } catch (IOException | RuntimeException e) {
      ik.errorText("Error", "Can't open program file " + name);
      return new byte[0];
    }
  }

  void setImage(byte[] b, int from) {
    byteTable = Arrays.copyOfRange(b, Math.min(from, b.length), b.length);
    bindex = byteTable.length;
    totalpages = (bindex + pagesize - 1) / pagesize;
  }

  public void loadBinary(String name) {
    setImage(readFile(name), 0);
  }

  public void loadPRGBinary(String name) {
    byte[] b = readFile(name);
    readed_prg_file_version = b.length > 0 ? b[0] : 0;
    setImage(b, 1);
  }

  /** Loads a parameter file into the window's data; returns 1 when loaded, 0 when not. */
  public int loadParams(String name) {
    Properties p = new Properties();
    try (Reader r = new FileReader(name)) {
      p.load(r);
      int p8 = Integer.parseInt(p.getProperty("params8bit").trim());
      int p16 = Integer.parseInt(p.getProperty("params16bit").trim());
      String[] v = p.getProperty("values").trim().split("\\s+");
      if (v.length != p8 + p16) {
        return 0;
      }
      int[] values = new int[v.length];
      for (int i = 0; i < v.length; i++) {
        values[i] = Integer.parseInt(v[i]);
      }
      String e_name = p.getProperty("name").trim();
      String e_productver = p.getProperty("version").trim();
      System.arraycopy(values, 0, ik.parameters, 0, values.length);
      ik.e_name = e_name;
      ik.e_productver = e_productver;
      ik.params8bit = p8;
      ik.params16bit = p16;
      ik.numberofparameters = p8 + p16;
      return 1;
    } catch (IOException | RuntimeException e) {
      return 0;
    }
  }
}
