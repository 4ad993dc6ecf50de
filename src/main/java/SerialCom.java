/*
 * Drives a USB serial dongle through the JD2XX library to read, verify, write and monitor device
 * parameters and to flash firmware. It uses two protocols on one handle: a keyed byte-at-a-time
 * protocol near 4800 baud, tuned by autoBaud, and EMCOM, which exchanges CRC-16 frames at 9600
 * baud and is tried when the first does not answer. run is a worker loop that polls the flags
 * trycon, verify, save, monitor and goon, handles requests and writes results into the shared Fra
 * object ik and its widgets. portopened and emcom_portopened record which setup the handle has, so
 * the two port openers close and reopen it when switching.
 */
import java.awt.Color;
import java.io.IOException;

import jd2xx.JD2XX;
import jd2xx.JD2XXInputStream;
import jd2xx.JD2XXOutputStream;

/**
 * Extends Thread so run can poll requests and every protocol method can call sleep directly to
 * pace the device.
 */
class SerialCom extends Thread {

  JD2XX jd;
  JD2XXInputStream ins;
  JD2XXOutputStream outs;
  /**
   * Milliseconds slept at the end of sendDataTable and sendDataTableModbuscrc, so a reply has time
   * to arrive before the caller starts reading.
   */
  final int sleeptime1 = 100;
  /**
   * Milliseconds of settle time between protocol steps, such as before a bootloader entry command,
   * between EMCOM requests and around the parameter store command.
   */
  final int sleeptime2 = 150;
  Timer tt;
  Timeout tim2;
  /**
   * Countdown shared by the byte-protocol and bootloader handshakes: each handshake loads tim.time
   * with a number of units and treats a reading of zero as a timeout. A wait that does not reload
   * it only gets what is left from the previous step.
   */
  Timeout tim;
  /**
   * Deadline for the EMCOM frame readers: they stop it, load time10ms with 30, restart it and
   * report a timeout when time10ms reads zero.
   */
  Timer2 timeouttimer;
  FileStreamInf inf;
  static int luku = 2;
  static String messageString = "Initialization";
  static String messageString2 = "Initialization";

  /**
   * Bootloader baud rate used by cBootl. autoBaud rescales 250000 by the ratio of its chosen rate
   * to 4800, so a choice of 4750 gives 247395; until autoBaud runs it stays 250000.
   */
  private int baud_for_boot = 250000;
  boolean timeTaskElapsed = false;
  static boolean löytyi = false;
  boolean allowMonitoring = false;
  boolean cont = true;
  /**
   * Set only when tryConnect or EMCOM_tryConnect completes. The monitor branch of run reads values
   * only while it is set, and run or a successful flash clears it.
   */
  boolean connected = false;
  boolean portFound = false;
  boolean autoFindPort = false;
  boolean donglefound = false;
  /**
   * At most one of portopened and emcom_portopened is true after either port opener returns,
   * because each opener closes the handle when the other flag is set and then clears that flag.
   * portopened means the 4800-baud byte setup and emcom_portopened means EMCOM at 9600.
   */
  boolean portopened = false;
  boolean emcom_portopened = false;
  /**
   * Request flags for run, checked in the priority trycon, verify, save, monitor. trycon, verify
   * and save are cleared once their request has been handled; run clears monitor only when the
   * link is lost.
   */
  boolean trycon = false;
  boolean save = false;
  boolean verify = false;
  boolean monitor = false;
  /**
   * Requests firmware programming. It is handled after the other request in the same pass of run
   * and is cleared when programming ends.
   */
  boolean goon = false;
  boolean linkon = false;
  /**
   * Number of failed monitor reads still tolerated. Each good read resets it to 3, so the fourth
   * failure in a row ends monitoring; because it starts at 0, a failure before any good read ends
   * monitoring at once.
   */
  int errorcounter = 0;
  int last_va = 0;
  int amount = 0;
  int selectedComport = 0;
  int progress = 0;
  int selectedIndex = 0;
  int monitorInterval = 100;
  byte[] readedbytet = new byte[10];
  byte readedbyte = 0;
  Fra ik;
  boolean ready = false;
  boolean EMCOM_inuse = false;
  /**
   * Receive buffer for one EMCOM frame, holding bytes as chars 0..255. EMCOM_readByteBuffer or
   * readDataTableWithTimeoutMonitor fills it from index 0, so each read overwrites the previous
   * frame. getEmcomData, check_crc and parseEmcomData read it.
   */
  char[] emcom_data = new char[200];
  /**
   * Sleep lengths in milliseconds between byte-protocol monitor reads. setInterval picks one of
   * them by index.
   */
  int[] intervals = new int[4];
  /**
   * Last good reading for each monitor index, printed when a later read of that monitor fails.
   */
  int[] lastvalues = new int[50];

  byte[] readBuffer = new byte[10];

  public SerialCom(FileStreamInf f, Fra i) {
    ik = i;
    inf = f;
    String ap = "32bit";
    // sun.arch.data.model reports the JVM's data model. The resulting label is used only in the
    // driver error text below.
    if (!System.getProperty("sun.arch.data.model").equals("32")) {
      ap = "64bit";
    }
    try {
      // JD2XX loads its native library here. On UnsatisfiedLinkError, jd stays null and the user
      // is told which JVM width they run.
      jd = new JD2XX();
    } catch (UnsatisfiedLinkError ex) {
      System.out.println("unsatisfied linking error: " + ex.toString());
      ik.infoText("USB Dongle error", "Problem with driver file. Try to re-install Ementool to get a correct driver version 32bit/64bit. You have "+ap+" Java installed.");
    }
    tt = new Timer();
    tim = new Timeout();
    timeouttimer = new Timer2();
    // Default monitor pacing is intervals[2], a 2 ms sleep between reads.
    intervals[0] = 8;
    intervals[1] = 4;
    intervals[2] = 2;
    intervals[3] = 0;
    monitorInterval = intervals[2];

  }

  /**
   * Opens the first device whose USB description is the cable name and sets a line format by code.
   * Codes 1-4 use 9600 baud and 5-8 use 19200. Within each group the D2XX stop-bit and parity
   * arguments give 8N1, two stop bits, even parity or odd parity. Any other code falls back to
   * 9600 8N1. The new object replaces jd, and the method returns false when opening or configuring
   * throws.
   */
  public boolean find_RS485cable(int baud) {
    try {
      jd = new JD2XX("USB-RS485 Cable", 2); // open by description
      switch (baud) {
        case 1:
          jd.setBaudRate(9600);
          jd.setDataCharacteristics(8, 0, 0);
          break;
        case 2:
          jd.setBaudRate(9600);
          jd.setDataCharacteristics(8, 2, 0);
          break;
        case 3:
          jd.setBaudRate(9600);
          jd.setDataCharacteristics(8, 0, 2);
          break;
        case 4:
          jd.setBaudRate(9600);
          jd.setDataCharacteristics(8, 0, 1);
          break;
        case 5:
          jd.setBaudRate(19200);
          jd.setDataCharacteristics(8, 0, 0);
          break;
        case 6:
          jd.setBaudRate(19200);
          jd.setDataCharacteristics(8, 2, 0);
          break;
        case 7:
          jd.setBaudRate(19200);
          jd.setDataCharacteristics(8, 0, 2);
          break;
        case 8:
          jd.setBaudRate(19200);
          jd.setDataCharacteristics(8, 0, 1);
          break;
        default:
          jd.setBaudRate(9600);
          jd.setDataCharacteristics(8, 0, 0);
      }
      jd.setFlowControl(0, 0, 0);
      jd.setTimeouts(500, 500);
    } catch (IOException e) {
      System.out.println("IO-Exception " + e.getMessage());
      return false;
    }

    return true;
  }

  /**
   * Code 1 is 9600 baud, 8 data bits, no parity, one stop bit.
   */
  public boolean findRS485Dongle() { // try the USB-RS485 cable
    return find_RS485cable(1);
  }
  
  /**
   * Opens the dongle by description in the byte-protocol setup: 4800 baud, 8 data bits, two stop
   * bits, even parity, no flow control and 200 ms timeouts. It also drops RTS. On success,
   * portopened tells openPort the handle is already in this mode, so openPort only reconfigures
   * it.
   */
  public boolean findDongle() {
    try {
      jd.openEx("EmenTool", 2);
      jd.setBaudRate(4800);
      jd.setDataCharacteristics(8, 2, 2);
      jd.setFlowControl(0, 0, 0);
      jd.setTimeouts(200, 200);
      jd.clrRts();
      portopened = true;
    } catch (IOException e) {
      System.out.println("IO-Error -- " + e.toString());
      return false;
    }
    return true;
  }

  /**
   * interv must be 0..3: 0 gives 8 ms, 1 gives 4 ms, 2 gives 2 ms and 3 gives no sleep. Any other
   * value throws ArrayIndexOutOfBoundsException.
   */
  public void setInterval(int interv) {
    monitorInterval = intervals[interv];
  }

  /**
   * Switches the handle to EMCOM mode. A handle open for the byte protocol is closed first. Unless
   * the handle is already in EMCOM mode, it is opened by description at 9600 8N1 with 500 ms
   * timeouts. Returns 0 on success and 1 when opening or setting the latency timer fails.
   * portFound is set before the latency step, so it stays true even when that step fails.
   */
  public int EMCOM_openPort() {
    if (portopened) {
      try {
        jd.close();
      } catch (IOException e) {
        System.out.println("IO-exception can not close 2");
      }
    }
    portopened = false;
    if (!emcom_portopened) {
      try {
        jd.openEx("EmenTool", 2);
        jd.setBaudRate(9600);
        jd.setDataCharacteristics(8, 0, 0);
        jd.setFlowControl(0, 0, 0);
        jd.setTimeouts(500, 500);
        emcom_portopened = true;
        ik.dt("EMCOM open port 9600");
      } catch (IOException e) {
        System.out.println("IO-exception ec x4");
        return 1;
      }
    }
    löytyi = true;
    portFound = true;
    try {
      // The FTDI latency timer bounds how long received bytes wait in the chip before the host
      // sees them. This matters because readDataTableWithTimeout takes only what is queued when
      // data first appears.
      jd.setLatencyTimer((short) 20);
    } catch (IOException e) {
      System.out.println("ec " + jd.toString());
      return 1;
    }
    return 0;
  }

  /**
   * Switches the handle to byte-protocol mode and returns 0 even when opening fails. A fresh open
   * uses 200 ms timeouts. A handle already in this mode is reconfigured with 1000 ms timeouts, and
   * if that throws it is closed and reopened with the same settings. connect calls this method and
   * autoBaud calls it again, so after a successful first open, autoBaud runs with the 1000 ms
   * timeouts.
   */
  public int openPort() {
    if (emcom_portopened) {
      try {
        jd.close();
      } catch (IOException e) {
        System.out.println("IO-exception can not close");
      }
    }
    emcom_portopened = false;
    if (!portopened) {
      try {
        jd.openEx("EmenTool", 2);
        jd.setBaudRate(4800);
        jd.setDataCharacteristics(8, 2, 2);
        jd.setFlowControl(0, 0, 0);
        jd.setTimeouts(200, 200);
        portopened = true;
      } catch (IOException e) {
        System.out.println("IO-exception x2");
      }
    } else {
      try {
        jd.setBaudRate(4800);
        jd.setDataCharacteristics(8, 2, 2);
        jd.setFlowControl(0, 0, 0);
        jd.setTimeouts(1000, 1000);
      } catch (IOException e) {
        System.out.println("IO-exception x3");
        try {
          jd.close();
          jd.openEx("EmenTool", 2);
               
          jd.setBaudRate(4800);
          jd.setDataCharacteristics(8, 2, 2);
          jd.setFlowControl(0, 0, 0);
          jd.setTimeouts(1000, 1000);
        } catch (IOException e2) {
          System.out.println("IO-exception x4");
        }
      }
    }
    löytyi = true;
    portFound = true;
    try {
      // The latency value is logged before and after it is set to 18 ms, so the log shows whether
      // the chip took it.
      ik.dt("Latency: " + jd.getLatencyTimer());
    } catch (IOException e) {
      System.out.println("ei " + jd.toString());
    }
    try {
      jd.setLatencyTimer((short) 18);
    } catch (IOException e) {
      System.out.println("ei " + jd.toString());
    }
    try {
      ik.dt("Latency: " + jd.getLatencyTimer());
    } catch (IOException e) {
      System.out.println("ei " + jd.toString());
    }
    return 0;
  }

  /**
   * Returns 1 when the write succeeds and 0 on IOException. Callers in this class do not check the
   * result; a failed write shows up as a missing reply.
   */
  public int writeByte(int nro) {
    try {
      jd.write(nro);
    } catch (IOException ex) {
      System.out.println("Can't write " + ex.getMessage());
      return 0;
    }
    return 1;
  }

  public int writeTable(byte[] table) {
    try {
      jd.write(table);
    } catch (IOException ex) {
      System.out.println("Can't write " + ex.getMessage());
      return 0;
    }
    return 1;
  }

  /**
   * Spins without sleeping and without a deadline until at least one byte is queued, then reads
   * it. Returns -1 only on IOException.
   */
  public int readByte3() {
    try {

      while (jd.getQueueStatus() == 0) {
      }
      return jd.read();
    } catch (IOException ex) {
      System.out.println("no data to read " + ex.getMessage());
      return -1;
    }
  }

  /**
   * Takes every byte queued at this instant into emcom_data from index 0, masked to 0..255, and
   * returns the count. Returns -1 when nothing is queued, on IOException, or when more than 200
   * bytes arrived; in that last case the first 200 are stored before it gives up. Bytes that
   * arrive after the queue size was sampled stay queued for the next read.
   */
  public int EMCOM_readByteBuffer() {
    int queue, cou;
    byte[] buff;
    try {
      queue = jd.getQueueStatus();
      cou = 0;
      if (queue != 0) {
        ik.dt("L: " + queue);
        buff = jd.read(queue);
        for (int i = 0; i < queue; i++) {
          if (cou < 200) {
            emcom_data[cou] = (char) (buff[cou++] & 0xff);
            ik.dt(i + ": " + (int) emcom_data[cou - 1]);
          } else {
            return -1;
          }
        }
        return queue;
      } else {
        return -1;
      }
    } catch (IOException ex) {
      System.out.println("EMCOM no data to read " + ex.getMessage());
      return -1;
    }
  }

  /**
   * Non-blocking read: returns the next byte, or -1 when the receive queue is empty or the call
   * throws. Loops use it when they must keep checking their own deadline.
   */
  public int readByte4() {
    try {
      if (jd.getQueueStatus() == 0) {
        return -1;
      } else {
        return jd.read();
      }
    } catch (IOException ex) {
      System.out.println("no data to read " + ex.getMessage());
      return -1;
    }
  }

  /**
   * Blocking read bounded by the read timeout last set on the handle. Callers treat -1 as no byte
   * received.
   */
  public int readByte() {
    try {
      return jd.read();
    } catch (IOException ex) {
      System.out.println("no data to read " + ex.getMessage());
      return -1;
    }
  }

  public static void setReady() {
  }

  public static void clearReady() {
  }

  /**
   * Tarkistusluvun laskenta; CRC-16
   */
  public int crc16_update2(int crc, int a) {
    // Updates a reflected CRC-16 with polynomial 0xA001, the Modbus CRC when the caller starts at
    // 0xFFFF. The result always fits in 16 bits.
    int i;
    // In Java, & binds tighter than ^, so this XORs the low byte of a into the low 16 bits of crc.
    crc = crc & 0xFFFF ^ a & 0xFF;
    // Each of the eight rounds shifts right and XORs 0xA001 when the bit shifted out was 1.
    // Example: from 0xFFFF, byte 0x01 gives 0xFFFE, and the eight rounds then yield 0x807E.
    for (i = 0; i < 8; ++i) {
      if ((crc & 1) != 0) {
        crc = (crc >> 1) ^ 0xA001;
      } else {
        crc = (crc >> 1);
      }
    }
    return crc;
  }

  /**
   * Uses the same framing as sendDataTable (data, then the CRC high byte, then the low byte) but
   * builds one array and sends it with a single write. Unlike sendDataTable, it does not sleep
   * afterwards. Casting each char to byte keeps only its low 8 bits.
   */
  void sendDataTableMonitor(char data_table[], int len) {
    int i, crc16;
    crc16 = 0xFFFF;
    for (i = 0; i < len; i++) {
      crc16 = crc16_update2(crc16, data_table[i]);
    }
    byte data_table2[] = new byte[len + 2];
    for (i = 0; i < len; i++) {
      data_table2[i] = (byte) data_table[i];
    }
    data_table2[len] = (byte) ((crc16 & 0xFF00) >> 8);
    data_table2[len + 1] = (byte) ((crc16) & 0x00FF);
    writeTable(data_table2);
  }

  /**
   * Frames len chars for EMCOM: computes the CRC from 0xFFFF over the data, writes the data one
   * byte at a time, sends the CRC high byte first and then sleeps sleeptime1. For the single data
   * byte 0x01 the CRC is 0x807E, so 0x01 0x80 0x7E goes out. len must not exceed
   * data_table.length.
   */
  void sendDataTable(char data_table[], int len) {
    int i, crc16;
    crc16 = 0xFFFF;
    for (i = 0; i < len; i++) {
      crc16 = crc16_update2(crc16, data_table[i]);
    }
    for (i = 0; i < len; i++) {
      writeByte(data_table[i]);
    }
    writeByte((crc16 & 0xFF00) >> 8);
    writeByte((crc16) & 0x00FF);
    try {
      sleep(sleeptime1);
    } catch (InterruptedException e) {
    }
  }

  /**
   * Same as sendDataTable except that it prints the CRC and writes it low byte first; for the data
   * byte 0x01 the line carries 0x01 0x7E 0x80.
   */
  void sendDataTableModbuscrc(char data_table[], int len) {
    int i, crc16;
    crc16 = 0xFFFF;
    for (i = 0; i < len; i++) {
      crc16 = crc16_update2(crc16, data_table[i]);
    }
    for (i = 0; i < len; i++) {
      writeByte(data_table[i]);
    }
    System.out.println("CRC out: " + ((crc16 & 0xFF00) >> 8) + " " + ((crc16) & 0x00FF));
    writeByte((crc16) & 0x00FF);
    writeByte((crc16 & 0xFF00) >> 8);
    try {
      sleep(sleeptime1);
    } catch (InterruptedException e) {
    }
  }

  /**
   * Discards pending input one byte at a time, sleeping 1 ms between bytes, until readByte4 finds
   * the queue empty or a read throws. Bytes arriving after that stay queued.
   */
  void clearReceiveBuffer() {
    while (readByte4() != -1) {
      try {
        sleep(1);
      } catch (InterruptedException e) {
      }
    }
  }

  /**
   * Waits until something is queued, giving up when time10ms reads zero, then takes the queued
   * bytes through EMCOM_readByteBuffer.
   */
  boolean readDataTableWithTimeoutMonitor2() {
    timeouttimer.time10ms = 10;
    int read;
    do {
      read = 0;
      try {
        read = jd.getQueueStatus();
      } catch (IOException e) {
      }
      if (timeouttimer.time10ms == 0) {
        return false;
      }
    } while (read <= 0);
    ik.dt("m: " + read);
    if (EMCOM_readByteBuffer() == -1) {
      return false;
    }
    return true;
  }

  /**
   * Collects the reply to a single-monitor request byte by byte. The first byte must be 0xC3,
   * otherwise it fails at once. The frame is complete after six bytes: command, monitor number,
   * two value bytes and two CRC bytes, which is the length 4 that getEmcomData expects plus the
   * CRC. Returns false when the 30-unit deadline runs out first.
   */
  boolean readDataTableWithTimeoutMonitor() {
    int i = 0;
    int readed;
    int datalen = 200;
    timeouttimer.stopTimer();
    timeouttimer.time10ms = 30;
    timeouttimer.startTimer();
    do {
      if (timeouttimer.time10ms == 0) {
        ik.dt("TIMEOUT !!!!!");
        return false;
      }
      readed = readByte4();
      if (readed != -1) {
        if (i > (datalen - 1)) {
          return false;
        }
        if (i == 0) {
          if (readed != 0xC3) {
            return false;
          }
        }
        emcom_data[i++] = (char) readed;

        if (i == 6) {
          return true;
        }
      }
    } while (true);
  }

  /**
   * Waits until the receive queue holds something or time10ms reads zero, then takes whatever is
   * queued at that moment in one batch. The check before the loop only skips the loop when data is
   * already waiting. Returns false on timeout, an empty queue or overflow; getEmcomData checks the
   * CRC later.
   */
  boolean readDataTableWithTimeout() {
    int read;
    timeouttimer.stopTimer();
    timeouttimer.time10ms = 30;
    timeouttimer.startTimer();
    read = 0;
    try {
      read = jd.getQueueStatus();
    } catch (IOException e) {
    }
    if (read <= 0) {
      do {
        read = 0;
        try {
          read = jd.getQueueStatus();
        } catch (IOException e) {
        }
        if (timeouttimer.time10ms == 0) {
          return false;
        }
      } while (read <= 0);
    }
    ik.dt("q: " + read);
    if (EMCOM_readByteBuffer() == -1) {
      return false;
    }
    return true;
  }

  /**
   * Polls for 200 rounds of about 1 ms each, appending any received byte to emcom_data, and does
   * not stop early when a frame looks complete. Returns 0 when at least three bytes came in, and 1
   * when fewer came in or more than 200 arrived.
   */
  int readDataTableWithTimeout2() {
    int i = 0;
    int readed;
    int datalen = 200;
    do {
      try {
        sleep(1);
      } catch (InterruptedException e) {
      }
      if (datalen <= 0) {
        break;
      }
      datalen--;

      readed = readByte4();
      ik.dt("b: " + datalen + " " + readed);
      if (readed != -1) {
        if (i > 199) {
          return 1;
        }
        emcom_data[i++] = (char) readed;

      }
    } while (true);
    ik.dt("Receiving stopped");
    if (i < 3) {
      return 1;
    }
    return 0;
  }

  /**
   * Works out the frame length, excluding the two CRC bytes, from the command byte and count
   * fields, checks the CRC that follows, and returns the command byte (0..255) or -1. A 0xF1 frame
   * with a five-letter name has length 11, with the CRC at 11 and 12. A 0xB1 frame with 3 values
   * has length 8. Limit frames add a byte, so 3 limits make 9. An unknown command leaves length 0,
   * which check_crc rejects.
   */
  int getEmcomData() {
    int len = 0;

    if (emcom_data[0] == 0xf1) { // versionumbers
      len = 6 + emcom_data[5];
      ik.dt("Device info pituus: " + len);
    } else if (emcom_data[0] == 0xb1) { // read parameter
      len = 2 + emcom_data[1] * 2;
      ik.dt("Parameters pituus: " + len);
    } else if (emcom_data[0] == 0xb4) { // read parameter limits lower
      len = 3 + emcom_data[1] * 2;
      ik.dt("Limit min pituus: " + len);
    } else if (emcom_data[0] == 0xb6) { // read parameter limits upper
      len = 3 + emcom_data[1] * 2;
      ik.dt("Limit max pituus: " + len);
    } else if (emcom_data[0] == 0xc1) { // read all monitor values
      len = 2 + emcom_data[1] * 2;
      ik.dt("Monitors pituus: " + len);
    } else if (emcom_data[0] == 0xc3) { // read one monitor value
      len = 4;
    }
    if (check_crc(len)) {
      return emcom_data[0];
    } else {
      return -1;
    }
  }

  /**
   * Copies a frame that getEmcomData has already checked into ik, choosing the layout by command.
   * Returns false for an unknown command, a count above 100, an out-of-range monitor number, or a
   * limit frame whose 8-bit count exceeds its total.
   */
  boolean parseEmcomData(int command) {
    switch (command) {
      // Device-info layout: [2] is the device version, [3] the parameter count, [4] the monitor
      // count, [5] the name length, and the name letters start at [6].
      case 0xf1: // version numbers
        ik.numberofparameters = emcom_data[3];
        ik.numberofmonitors = emcom_data[4];
        ik.monlast = ik.numberofmonitors;
        ik.e_letters = emcom_data[5];
        ik.e_name = "";
        for (int i = 0; i < ik.e_letters; i++) {
          ik.e_name += emcom_data[(i + 6)];
        }
        ik.e_devicever = emcom_data[2];
        // Versions of 10 and up get a decimal point before the last digit: 123 gives "12.3" and 45
        // gives "4.5". Below 10, the label and e_productver keep their previous values.
        if (ik.e_devicever >= 10) {
          String s = "" + ik.e_devicever;
          String s2 = "";
          if (ik.e_devicever >= 100) {
            s2 = s.charAt(0) + "" + s.charAt(1) + "." + s.charAt(2);
          } else if (ik.e_devicever >= 10) {
            s2 = s.charAt(0) + "." + s.charAt(1);
          }
          ik.l_productname.setText(ik.e_name + "  v" + s2);
          ik.e_productver = s2;

        }

        break;
      case 0xb1: // read all parameters
        ik.numberofparameters = emcom_data[1];
        if (ik.numberofparameters > 100) {
          return false;
        }
        ik.dt("Number of parameters: " + ik.numberofparameters);
        // This local luku shadows the static field of the same name. Values are big-endian pairs
        // starting at index 2. Java evaluates the two luku++ arguments left to right, so the first
        // one is the high byte: count 2 with bytes 01 F4 00 0A gives 500 and 10.
        int luku = 2;
        for (int i = 0; i < ik.numberofparameters; i++) {
          ik.parameters[i] = bytepairTo16(emcom_data[luku++], emcom_data[luku++]);
          ik.dt("Parameter value: " + ik.parameters[i]);
        }
        break;
      case 0xb4: // parameter minimum limit(s)
        ik.numberofparameters = emcom_data[1];
        if (ik.numberofparameters > 100) {
          return false;
        }
        ik.dt("Number of parameters: " + ik.numberofparameters);
        // [2] is the number of 8-bit parameters and the rest are 16-bit. If it exceeds the total,
        // all three counts are zeroed so later loops see no parameters. This extra byte is why
        // limit values start at index 3.
        ik.params8bit = emcom_data[2];
        ik.params16bit = ik.numberofparameters - ik.params8bit;
        if (ik.params16bit < 0) {
          ik.numberofparameters = 0;
          ik.params8bit = 0;
          ik.params16bit = 0;
          return false;
        }
        int luku3 = 3;
        for (int i = 0; i < ik.numberofparameters; i++) {
          ik.parameters_limmin[i] = bytepairTo16(emcom_data[luku3++], emcom_data[luku3++]);
          ik.dt("Parameter: " + (i + 1) + " lim min: " + ik.parameters_limmin[i]);
        }
        break;
      case 0xb6: // parameter maximum limit(s)
        ik.numberofparameters = emcom_data[1];
        if (ik.numberofparameters > 100) {
          return false;
        }
        ik.dt("Number of parameters: " + ik.numberofparameters);
        // Uses the same layout and checks as the minimum limits but fills parameters_limmax.
        ik.params8bit = emcom_data[2];
        ik.params16bit = ik.numberofparameters - ik.params8bit;
        if (ik.params16bit < 0) {
          ik.numberofparameters = 0;
          ik.params8bit = 0;
          ik.params16bit = 0;
          return false;
        }
        int luku2 = 3;
        for (int i = 0; i < ik.numberofparameters; i++) {
          ik.parameters_limmax[i] = bytepairTo16(emcom_data[luku2++], emcom_data[luku2++]);
          ik.dt("Parameter: " + (i + 1) + " lim max: " + ik.parameters_limmax[i]);
        }
        break;
      case 0xc1: // read all monitors
        // The monitor count is at [1] and the values follow as big-endian pairs from [2].
        ik.numberofmonitors = emcom_data[1];
        ik.monlast = ik.numberofmonitors;
        if (ik.numberofmonitors > 100) {
          return false;
        }
        int luku4 = 2;
        for (int i = 0; i < ik.numberofmonitors; i++) {
          ik.monitors[i] = bytepairTo16(emcom_data[luku4++], emcom_data[luku4++]);
        }
        break;
      case 0xc3: // read one monitor
        // The device numbers monitors from 1, matching the m + 1 that EMCOM_readOneMonitor sends,
        // so number n fills slot n - 1. Number 0 also fills slot 0. Numbers above numberofmonitors
        // are rejected.
        if (emcom_data[1] <= ik.numberofmonitors) {
          int m = emcom_data[1];
          if (m > 0) {
            m--;
          }
          ik.monitors[m] = bytepairTo16(emcom_data[2], emcom_data[3]);
        } else {
          ik.dt("One monitor value out of index " + emcom_data[1]);
          return false;
        }

        break;
      default:
        return false;
    }
    return true;
  }

  /**
   * len is the data length, and the two bytes after it hold the CRC high byte first, as
   * sendDataTable sends it. A len below 1, or one that leaves no room for the CRC in the 200-char
   * buffer, fails. Stored chars are 0..255, so (high << 8) | low rebuilds the value: 0x80 and 0x7E
   * give 0x807E, which matches a frame holding only 0x01.
   */
  boolean check_crc(int len) {
    int crc, i;
    if (len < 1 || len + 2 > emcom_data.length) {
      return false;
    }
    crc = 0xFFFF;
    for (i = 0; i < len; i++) {
      crc = crc16_update2(crc, emcom_data[i]);
    }
    i = (emcom_data[len] << 8) | emcom_data[len + 1];
    if (crc != i) {
      ik.dt("CRC FAILED, i0: " + (int) emcom_data[0]);
      return false;
    } else {
      return true;
    }
  }

  /**
   * Big-endian join of two values that must already be 0..255; 0x01 and 0x2C give 300.
   */
  int bytepairTo16(int a, int b) {
    return (a << 8) | b;
  }

  /**
   * Tarkista löytyykö dongle
   */
  public boolean connect_both() {
    // Tries the byte protocol first and switches the port to EMCOM only when connect does not
    // return 1. EMCOM_inuse records which protocol answered, and that steers verify, save and
    // monitor in run.
    if (connect() == 1) {
      EMCOM_inuse = false;
      return true;
    } else {
      if (EMCOM_connect()) {
        EMCOM_inuse = true;
        return true;
      } else {
        return false;
      }
    }
  }

  /**
   * Writes ik.parameters over the byte protocol: the 8-bit ones at indexes 0..params8bit-1, then
   * the 16-bit ones after them. It stops at the first value writeParam could not read back, and
   * values written before a failure stay written.
   */
  private boolean doParameterWritings() {
    int k;
    for (k = 0; k < ik.params8bit; k++) {
      if (writeParam(k, ik.parameters[k]) != 1) {
        return false;
      }
    }
    for (k = 0; k < ik.params16bit; k++) {
      if (writeParam(k + ik.params8bit, ik.parameters[k + ik.params8bit]) != 1) {
        return false;
      }
    }
    return true;
  }

  /**
   * Never returns. While donglefound is false it only sleeps 100 ms per pass. Otherwise each pass
   * handles at most one of trycon, verify, save and monitor, in that priority, sleeping 100 ms
   * when none is set, and then runs programming when goon is set.
   */
  @Override
  public void run() {
    int i;
    int p = 0;
    int k;
    String old;
    String messa = "";

    while (true) {
      if (donglefound) {

        if (trycon) {
          p = 0;
          // Read request: tries the byte protocol and reads its parameters. If that does not
          // connect, it opens EMCOM and reads limits and then values, with settle pauses between
          // requests. p ends at 1 only when connecting and every read succeeded.
          if (connect() == 1) {
            p = 1;
            ik.l_status.setText("Reading..");
            EMCOM_inuse = false;
            if (readParams() == 0) {
              p = 0;
              ik.errorText("Error", "Can not read parameters");
            }
          } else {
            if (EMCOM_connect()) {
              p = 1;
              EMCOM_inuse = true;
              ik.l_status.setText("Reading..");
              try {
                sleep(sleeptime2);
              } catch (InterruptedException e) {
              }
              if (!EMCOM_readParameterLimits()) {
                p = 0;
              }
              try {
                sleep(sleeptime2);
              } catch (InterruptedException e) {
              }
              if (p == 1) {
                if (!EMCOM_readParameterValues()) {
                  p = 0;
                }
              }
            }
          }

          // On success the parameter UI is enabled. A filemodify of 1 becomes 2 after the star is
          // appended, so the star is added only once.
          if (p == 1) {

            ik.setParamListLan();

            ik.t_value.setForeground(Color.black);
            ik.b_save.setEnabled(true);
            ik.m_verify.setEnabled(true);
            ik.enableParamEdit(true);
            
            ik.b_largeview.setEnabled(true);
            if (ik.filemodify == 1) {
              ik.l_filename.setText(ik.l_filename.getText() + "*");
              ik.filemodify = 2;
            }
            ik.l_status.setText("");
            // The parameter tabs are rebuilt when the data came from a file, or when the device's
            // name or version differs from the one the open view last showed. A last_e_name of a
            // single space skips the rebuild.
            if (ik.loadedfromfile) {
              ik.loadedfromfile = false;
              if (ik.parviewopened) {
                ik.parview.setTitle(ik.e_name + " v" + ik.e_productver);
                ik.parview.generatePartabs();
                ik.parview.showpartexts(ik.e_name, ik.e_productver);
              }
            } else if (ik.parviewopened && !ik.parview.last_e_name.equals(" ")) {
              if (!(ik.e_name.equals(ik.parview.last_e_name)) || !(ik.e_productver.equals(ik.parview.last_e_productver))) {
                ik.parview.setTitle(ik.e_name + " v" + ik.e_productver);
                ik.parview.generatePartabs();
                ik.parview.l_errortext.setText("");
                ik.parview.showpartexts(ik.e_name, ik.e_productver);
                ik.parview.setEdit(false);
              }
            }
            ik.removeil();
            ik.c_params.setSelectedIndex(0);
            ik.addil();
            if (ik.lwcreated == 1) {
              ik.parview.refresh();
            }

          } else {
            ik.setCursor(ik.cursor_normal);
            ik.parview.setCursor(ik.cursor_normal);
            connected = false;
            portFound = false;
            ik.l_status.setText("Connection failed");
            ik.errorText("Error", "Connection timeout");
          }
          trycon = false;

        } else if (verify) { // parameter verify

          ik.l_verifyresult.setText("connect.");
          connected = false;
          // Verification uses only the byte protocol. The device's values are read into
          // parameters_verify and compared index by index with ik.parameters. Each mismatch is
          // listed with its 1-based number, the expected value and the device's value. An EMCOM
          // connection ends with con.fail.
          ik.dt("Connect both");
          if (connect_both()) {
            ik.dt("Connect both true");
            if (!EMCOM_inuse) {
              ik.dt("emcom in use false");
              ik.l_verifyresult.setText("verifying");

              // A failed read leaves older values to compare, so it ends the verify as con.fail.
              if (readParams_for_verify() == 0) {
                ik.l_verifyresult.setText("con.fail");
                verify = false;
                continue;
              }
              messa = "";
              p = 0;
              for (i = 0; i < (ik.params8bit + ik.params16bit); i++) {
                if (ik.parameters_verify[i] != ik.parameters[i]) {
                  p = 1;
                  messa += "par: " + (i + 1) + " correct: " + ik.parameters[i] + " in unit: " + ik.parameters_verify[i] + "\n";
                  ik.dt("Heitto: " + (i + 1));
                }
              }
              if (p != 0) {
                ik.l_verifyresult.setText("fail");
                ik.errorText("Parameter verify failed", messa);
              } else {
                ik.l_verifyresult.setText("ok");
              }
            } else {
              ik.l_verifyresult.setText("con.fail");
            }
          } else {

            ik.l_verifyresult.setText("con.fail");
          }

          verify = false;

        } else if (save) {
          // connect_both re-reads the name, version and counts from the device, so the values held
          // before the call are kept to spot a different device or layout. A nonzero answer from
          // yesNoText cancels the save. On the byte protocol only the first mismatch found is
          // asked about.
          old = ik.e_name;
          String old2 = ik.e_productver;
          int op8 = ik.params8bit;
          int op16 = ik.params16bit;
          int onp = ik.numberofparameters;
          connected = false;
          ik.dt("Connect both");
          if (connect_both()) {
            ik.dt("Connect both true");
            if (!EMCOM_inuse) {
              ik.dt("emcom in use false");
              if (connected) {
                ik.l_status.setText("Writing..");
                if (!old.equals(ik.e_name)) {
                  i = ik.yesNoText("Saving", "Product name doesn't match.\nContinue anyway?");
                  if (i != 0) {
                    save = false;
                    ik.setCursor(ik.cursor_normal);
                    ik.parview.setCursor(ik.cursor_normal);
                  }
                } else if (op8 != ik.params8bit) {
                  i = ik.yesNoText("Saving", "Number of parameters doesn't match.\nContinue anyway?");
                  if (i != 0) {
                    save = false;
                    ik.setCursor(ik.cursor_normal);
                    ik.parview.setCursor(ik.cursor_normal);
                  }
                } else if (op16 != ik.params16bit) {
                  i = ik.yesNoText("Saving", "Number of parameters doesn't match.\nContinue anyway?");
                  if (i != 0) {
                    save = false;
                    ik.setCursor(ik.cursor_normal);
                    ik.parview.setCursor(ik.cursor_normal);
                  }
                }
                // Byte-protocol save: every value is written and read back, saveParams sends the
                // store command, and the values are read again. The parameter list is then rebuilt
                // with the old selection.
                if (save) {
                  if (doParameterWritings()) {
                    i = saveParams();
                    if (i == 1) {
                      readParams();
                      k = ik.c_params.getSelectedIndex();
                      ik.removeil();
                      ik.c_params.removeAllItems();
                      int nr = 1;
                      for (i = 0; i < ik.params8bit; i++) {
                        ik.c_params.addItem("" + (nr++));
                      }
                      for (i = 0; i < ik.params16bit; i++) {
                        ik.c_params.addItem("" + (nr++));
                      }
                      ik.c_params.setSelectedIndex(k);
                      ik.addil();
                    } else {
                      save = false;
                      ik.dt("saving failed 3");
                      ik.errorText("Error", "Parameter saving failed");
                    }

                  } else {
                    save = false;
                    ik.dt("saving failed 2");
                    ik.errorText("Error", "Parameter saving failed");
                  }
                } else {
                  // After a cancelled byte-protocol save, the held name, version and counts are
                  // put back, so ik again describes the data being edited rather than the device
                  // just read.
                  ik.e_name = old;
                  ik.e_productver = old2;
                  ik.params8bit = op8;
                  ik.params16bit = op16;
                  ik.b_save.setEnabled(false);
                  ik.m_verify.setEnabled(false);
                  ik.parview.b_write.setEnabled(false);
                  ik.parview.close();
                }
              }
            } else {
              // The EMCOM save compares only the name and the total count, sends all values in one
              // frame, and rebuilds the list from numberofparameters.
              if (!old.equals(ik.e_name)) {
                i = ik.yesNoText("Saving", "Product name doesn't match.\nContinue anyway?");
                if (i != 0) {
                  save = false;
                  ik.setCursor(ik.cursor_normal);
                  ik.parview.setCursor(ik.cursor_normal);
                }
              } else if (onp != ik.numberofparameters) {
                i = ik.yesNoText("Saving", "Number of parameters doesn't match.\nContinue anyway?");
                if (i != 0) {
                  save = false;
                  ik.setCursor(ik.cursor_normal);
                  ik.parview.setCursor(ik.cursor_normal);
                }
              }
              if (save) {
                ik.l_status.setText("Writing..");
                if (EMCOM_saveparameters()) {
                  k = ik.c_params.getSelectedIndex();
                  ik.removeil();
                  ik.c_params.removeAllItems();
                  int nr = 1;
                  for (i = 0; i < ik.numberofparameters; i++) {
                    ik.c_params.addItem("" + (nr++));
                  }
                  ik.c_params.setSelectedIndex(k);
                  ik.addil();
                  if (ik.lwcreated == 1) {
                    ik.parview.refresh();
                  }
                  ik.dt("Save ok");
                } else {
                  ik.dt("Saving failed");
                  ik.errorText("Error", "Saving failed");
                }
              }
            }
            ik.setCursor(ik.cursor_normal);
            ik.parview.setCursor(ik.cursor_normal);
            ik.l_status.setText("");
            // With a parameter file name set, the programmed count is shown and the progress bar
            // is cleared after the save.
            if (ik.et_filename_par.getText().length() > 0) {
              ik.el_status.setText("Programmed: " + amount + " pcs");
              ik.epbar.setValue(0);
            }

          } else {
            ik.dt("Connect both false");
            save = false;
            ik.epbar.setValue(0);
            ik.el_status.setText("Writing failed");
            ik.l_status.setText("Writing failed");
            ik.errorText("Error", "Parameter writing failed");
          }

          save = false;

        } else if (monitor) { // Do the monitors
          // Reads one monitor per pass. First the enabled entries in drawmon[0..monlast] are
          // counted into drawmonkpl. Then the scan moves from selmon to the next enabled slot,
          // wrapping to 0 and setting drawnow at the end, and tries at most monlast + 1 slots.
          // With monlast 4, selmon 3 and only slot 1 enabled, it passes 3 and 4, wraps with
          // drawnow set, skips 0 and reads slot 1.
          if (connected) {
            if (!EMCOM_inuse) {
              k = 0;
              for (i = 0; i < (ik.monlast + 1); i++) {
                if (ik.drawmon[i] != 0) {
                  k++;
                }
              }
              ik.drawmonkpl = k;
              p = 0;
              for (i = 0; i < (ik.monlast + 1); i++) {
                if (ik.drawmon[ik.selmon] != 0) {
                  p = readMon(ik.selmon);
                  break;
                } else {
                  if (ik.selmon < ik.monlast) {
                    ik.selmon++;
                  } else {
                    ik.selmon = 0;
                    ik.drawnow = 1;
                  }
                }
              }
              // A failed read uses up errorcounter; when none is left, monitoring stops and the
              // link is marked lost. Either way selmon then advances, so the next pass moves on to
              // the next monitor.
              if (p == -1) {
                if (errorcounter > 0) {
                  errorcounter--;
                } else {
                  connected = false;
                  monitor = false;
                  ik.setMonitorActive(false);
                  ik.mb_startstop.setText("Start");
                  ik.errorText("Error", "Connection lost");
                }
                old = lastvalues[ik.selmon] + "";
                System.out.println("err: " + old);
              } else {
                lastvalues[ik.selmon] = p;
                errorcounter = 3;
                ik.draw(ik.selmon, p);
              }
              if (ik.selmon < ik.monlast) {
                ik.selmon++;
              } else {
                ik.selmon = 0;
                ik.drawnow = 1;
              }

              try {
                sleep(monitorInterval);
              } catch (InterruptedException e) {
              }
            } else {
              // The EMCOM branch follows the same scan and error rules, but reads one monitor with
              // a framed request whose value lands in ik.monitors. It does not sleep between
              // reads.
              k = 0;
              for (i = 0; i < (ik.monlast + 1); i++) {
                if (ik.drawmon[i] != 0) {
                  k++;
                }
              }
              ik.drawmonkpl = k;
              p = 0;
              for (i = 0; i < (ik.monlast + 1); i++) {
                if (ik.drawmon[ik.selmon] != 0) {
                  if (EMCOM_readOneMonitor(ik.selmon)) {
                    p = ik.monitors[ik.selmon];
                  } else {
                    p = -1;
                  }
                  break;
                } else {
                  if (ik.selmon < ik.monlast) {
                    ik.selmon++;
                  } else {
                    ik.selmon = 0;
                    ik.drawnow = 1;
                  }
                }
              }
              if (p == -1) {
                if (errorcounter > 0) {
                  errorcounter--;
                } else {
                  connected = false;
                  monitor = false;
                  ik.setMonitorActive(false);
                  ik.mb_startstop.setText("Start");
                  ik.errorText("Error", "Connection lost");
                }
                old = lastvalues[ik.selmon] + "";
                System.out.println("err: " + old);
              } else {
                lastvalues[ik.selmon] = p;
                errorcounter = 3;
                ik.draw(ik.selmon, p);
              }

              if (ik.selmon < ik.monlast) {
                ik.selmon++;
              } else {
                ik.selmon = 0;
                ik.drawnow = 1;
              }
            }
          }
        } else {
          try {
            sleep(100);
          } catch (InterruptedException e) {
          }
        }

        // ik.fil.prgloaded chooses the loader path: false loads a binary and flashes through
        // cBootl, true loads a PRG binary and flashes through EMCOM_cBootl. A result of 0 counts
        // one programmed unit and may queue a save through writeParameters. When ik.scom.save is
        // not set the status is finished here; otherwise the save branch shows it later.
        if (goon) { // Programming
          ik.el_status.setText("Connecting..");
          if (ik.fil.prgloaded == false) {
            ik.fil.loadBinary(ik.fil.selectedfile);
            ik.epbar.setMaximum(ik.fil.totalpages);
            if (cBootl() == 0) {
              amount++;
              writeParameters();
            }
            goon = false;
            if (!ik.scom.save) {
              ik.setCursor(ik.cursor_normal);
              ik.el_status.setText("Programmed: " + amount + " pcs");
              ik.epbar.setValue(0);
            }

          } else { // Cmp bin
            ik.fil.loadPRGBinary(ik.fil.selectedfile);
            ik.epbar.setMaximum(ik.fil.totalpages);
            ik.dt("EMCOM KOHDALLA");
            if (EMCOM_cBootl() == 0) {
              amount++;
              writeParameters();
            }
            goon = false;
            if (!ik.scom.save) {
              ik.setCursor(ik.cursor_normal);
              ik.el_status.setText("Programmed: " + amount + " pcs");
              ik.epbar.setValue(0);
            }
          }
        }
      } else {
        try {
          sleep(100);
        } catch (InterruptedException e) {
        }
      }
    }
  }

  /**
   * Waits 1 s, loads the parameter file named in the dialog and, when ik.checkdongle() returns
   * true, sets ik.scom.save. run checks that field right after this call to decide whether to
   * finish the status itself. Without a file name, it only writes a log line.
   */
  void writeParameters() {
    if (ik.et_filename_par.getText().length() > 0) {
      ik.el_status.setText("Writing parameters");
      try {
        sleep(1000);
      } catch (InterruptedException e) {
      }
      if (ik.fil.loadParams(ik.et_filename_par.getText()) == 1) {
        ik.dt("par file loaded");
        if (ik.checkdongle()) {
          ik.scom.save = true;
        }
      } else {
        ik.errorText("Error", "Can't open parameter file");
      }
    } else {
      ik.dt("Ei par file\u00e4");
    }
  }

  /**
   * Flashes inf.byteTable through the EMCOM bootloader. If the byte protocol connects, that
   * protocol sends the device into its bootloader. Otherwise the EMCOM entry frame matching the
   * PRG file version is sent, and the 0x12/0x13 handshake below decides whether entry worked. Then
   * it switches to 250000 baud, 8 data bits, two stop bits and no parity. Returns 0 after the
   * final acknowledgement, or 1 on a failed byte-protocol entry or any handshake timeout.
   */
  public int EMCOM_cBootl() {
    int i;
    inf.crc = 0;

    if (connect() == 1) { // Entering boot from normal
      ik.l_status.setText("");
      i = enterBootLoader();
      if (i != 1) {
        ik.setCursor(ik.cursor_normal);
        ik.parview.setCursor(ik.cursor_normal);
        ik.errorText("Error", "Connection timeout");
        return 1;
      }
    } else {
      if(ik.fil.readed_prg_file_version == 1)
          EMCOM_enterBootLoader();
      else 
          EMCOM2_enterBootLoader();
    }
    // The handle is about to run at 250000, so the EMCOM-open flag is cleared and the handle is
    // recorded as open in the 4800 mode. Also after a timeout below, the next openPort sets it back
    // to 4800 and the next EMCOM_openPort closes it and reopens it at 9600.
    emcom_portopened = false;
    portopened = true;
    ik.l_status.setText("");
    try {
      jd.setBaudRate(250000);
      jd.setDataCharacteristics(8, 2, 0);

    } catch (IOException ex) {
      System.out.println("emcom Bootl. setting failure " + ex);
    }

    // Sends 0x12 every 20 ms until 0x13 is read, within 30 units. The deadline is checked after
    // each pause and before the read.
    tim.time = 30;
    do {
      writeByte(0x12); // DC2, Device Control 2, EMCOM boot load activation byte
      try {
        sleep(2 * 10);
      } catch (InterruptedException e) {
      }
      ik.dt("prg z");
      if (tim.time == 0) {
        ik.el_status.setText("Programming failed");
        ik.epbar.setValue(0);
        ik.setCursor(ik.cursor_normal);
        ik.parview.setCursor(ik.cursor_normal);
        ik.errorText("Error", "Programming timeout");
        return 1;
      }
    } while (readByte() != 0x13); // DC3
    ik.dt("connected prg boot");
    ik.el_status.setText("Programming");
    i = 0;
    for (int h = 0; h < inf.bindex; h++) {  // h points byte in binary table;  i points byte in page
        
      if (i == 0) { // Do this page by page
        writeByte(0x14); // DC4, Device Control 4...
        // Each page starts with 0x14, which must be answered with 0x15 within 20 units, and the
        // page's bytes then follow with no per-byte acknowledgement. With a page size of 64 and
        // 150 bytes, pages start at 0, 64 and 128, so three handshakes occur. The progress bar
        // advances twice, because the last 22-byte page does not fill.
        tim.time = 20;
        do {
          if (readByte() == 0x15) {
            break;
          }
          ik.dt("w1");
          try {
            sleep(1);
          } catch (InterruptedException e) {
          }
          if (tim.time == 0) {
            ik.el_status.setText("Programming failed");
            ik.epbar.setValue(0);
            ik.setCursor(ik.cursor_normal);
            ik.parview.setCursor(ik.cursor_normal);
            ik.errorText("Error", "Programming timeout");
            return 1;
          }

        } while (true);

      }
      writeByte(inf.byteTable[h]);
      // inf.crc accumulates a running CRC of the sent bytes through inf's own update function.
      // This routine never sends that CRC.
      inf.crc = inf.crc16_update(inf.crc, inf.byteTable[h]);
      i++;
        
      if (i >= inf.pagesize) { // page sent. Wait for ack next
          i = 0;

        inf.ik.epbar.setValue(inf.ik.epbar.getValue() + 1);
      }

    }

    // 0x16 marks the end of programming. tim is not reloaded here, so this wait has only what is
    // left of the last page's 20 units.
    do {
      if (readByte() == 0x16) {
        break;
      } else {
        ik.dt("w1");
        try {
          sleep(1);
        } catch (InterruptedException e) {
        }
        if (tim.time == 0) {
          ik.el_status.setText("Programming failed");
          ik.epbar.setValue(0);
          ik.setCursor(ik.cursor_normal);
          ik.parview.setCursor(ik.cursor_normal);
          ik.errorText("Error", "Programming timeout");
          return 1;
        }
      }
    } while (true);

    // After success every connection flag is cleared and the handle is closed, so the next request
    // opens and connects again.
    connected = false;
    portopened = false;
    emcom_portopened = false;
    portFound = false;
    ik.b_save.setEnabled(false);
    ik.m_verify.setEnabled(false);
    ik.parview.b_write.setEnabled(false);
    ik.l_status.setText("");
    try {
      jd.close();
    } catch (IOException e) {
      System.out.println("Cannot close");
    }
    ik.dt("prg update done");
    return 0;
  }

  /**
   * Opens the port in EMCOM mode, sends the two-byte frame 0x10 0xB0 with its CRC, and waits for
   * 0x11, 0xBE, 0x90 and 0x8D in that order, skipping other bytes. All four waits share the one
   * 20-unit deadline loaded before sending. Returns 1 when all four arrive and 0 on timeout.
   */
  public int EMCOM_enterBootLoader() {
    EMCOM_openPort();
    try {
      sleep(sleeptime2);
    } catch (InterruptedException e) {
    }
    tim.time = 20;
    char[] data_table = new char[20];

    data_table[0] = 0x10;
    data_table[1] = 0xb0;
    
    sendDataTable(data_table, 2);
    ik.dt("emcom enter boot sent");
    while (readByte() != 0x11) {
      try {
        if (tim.time == 0) {
          return 0;
        }
        sleep(1);
      } catch (InterruptedException e) {
      }
    }
    ik.dt("emcom boot response 1");
    while (readByte() != 0xbe) {
      try {
        if (tim.time == 0) {
          return 0;
        }
        sleep(1);
      } catch (InterruptedException e) {
      }
    }
    ik.dt("emcom boot response 2");
    while (readByte() != 0x90) {
      try {
        if (tim.time == 0) {
          return 0;
        }
        sleep(1);
      } catch (InterruptedException e) {
      }
    }

    while (readByte() != 0x8d) {
      try {
        if (tim.time == 0) {
          return 0;
        }
        sleep(1);
      } catch (InterruptedException e) {
      }
    }
    return 1;
  }

  
  /**
   * Opens the port in EMCOM mode and sends a nine-byte frame with its CRC low byte first. Under
   * one shared 20-unit deadline it waits for 01 10 07 D0 00 01 in order, the same as the first six
   * bytes sent, skipping anything in between. It then reads and discards two more bytes without a
   * deadline check. Returns 1 when the sequence was seen and 0 on timeout.
   */
  public int EMCOM2_enterBootLoader() {
    EMCOM_openPort();
    try {
      sleep(sleeptime2);
    } catch (InterruptedException e) {
    }
    tim.time = 20;
    char[] data_table = new char[20];
    data_table[0] = 0x01;
    data_table[1] = 0x10;
    data_table[2] = 0x07;
    data_table[3] = 0xd0;
    data_table[4] = 0x00;
    data_table[5] = 0x01;
    data_table[6] = 0x02;
    data_table[7] = 0xb0;
    data_table[8] = 0x01;
   
    
    sendDataTableModbuscrc(data_table, 9);
    
    ik.dt("emcom2 enter boot sent");
    while (readByte() != 0x01) {
      try {
        if (tim.time == 0) {
          return 0;
        }
        sleep(1);
      } catch (InterruptedException e) {
      }
    }
    ik.dt("emcom2 boot response 1");
    while (readByte() != 0x10) {
      try {
        if (tim.time == 0) {
          return 0;
        }
        sleep(1);
      } catch (InterruptedException e) {
      }
    }
    ik.dt("emcom2 boot response 2");
    while (readByte() != 0x7) {
      try {
        if (tim.time == 0) {
          return 0;
        }
        sleep(1);
      } catch (InterruptedException e) {
      }
    }
    ik.dt("emcom2 boot response 3");
    while (readByte() != 0xD0) {
      try {
        if (tim.time == 0) {
          return 0;
        }
        sleep(1);
      } catch (InterruptedException e) {
      }
    }

    ik.dt("emcom2 boot response 4");
    while (readByte() != 0x0) {
      try {
        if (tim.time == 0) {
          return 0;
        }
        sleep(1);
      } catch (InterruptedException e) {
      }
    }
    
    ik.dt("emcom2 boot response 5");
    while (readByte() != 0x01) {
      try {
        if (tim.time == 0) {
          return 0;
        }
        sleep(1);
      } catch (InterruptedException e) {
      }
    }
    
    ik.dt("emcom2 boot response 6");
    readByte();
    ik.dt("emcom2 boot response 7");
    readByte();
    ik.dt("emcom2 boot response 8");
    return 1;
  }

  /**
   * Programs inf.byteTable through the bootloader at the rate autoBaud scaled into baud_for_boot.
   * Returns 1 on timeout. Otherwise it clears the connection state, closes the port and returns 0,
   * or 1 when the device's result byte is not 0x23.
   */
  public int cBootl() {

    int i;
    inf.crc = 0;

    // When the byte protocol does not connect, no entry command is sent, and the 0xD5 handshake
    // below is tried straight away at whatever baud_for_boot holds.
    if (connect() == 1) {
      ik.l_status.setText("");
      i = enterBootLoader();
      if (i != 1) {
        ik.setCursor(ik.cursor_normal);
        ik.parview.setCursor(ik.cursor_normal);
        ik.errorText("Error", "Connection timeout");
        return 1;
      }
    }
    ik.l_status.setText("");
    try {
      jd.setBaudRate(baud_for_boot);
      jd.setDataCharacteristics(8, 2, 0);

    } catch (IOException ex) {
      System.out.println("Bootl. setting failure " + ex);
    }
    ik.dt("Start epgp");
    // Sends 0xD5 every 40 ms and reads one reply each time, until 0xCA arrives or 60 units pass.
    tim.time = 60;
    do {
      writeByte(0xD5);
      
      try {
        sleep(2 * 20);
      } catch (InterruptedException e) {
      }
      ik.dt("z");
      if (tim.time == 0) {
        ik.el_status.setText("Programming failed");
        ik.epbar.setValue(0);
        ik.setCursor(ik.cursor_normal);
        ik.parview.setCursor(ik.cursor_normal);
        ik.errorText("Error", "Programming timeout");
        return 1;
      }
      i = readByte();
      ik.dt("byte: " + (i & 0xFF));
    } while (i != 0xCA);
    ik.el_status.setText("Programming");
    i = 0;
    for (int h = 0; h < inf.bindex; h++) {  // h points byte in binary table;  i points byte in page
      if (i == 0) { // Do this page by page
        writeByte(0xD3); // ack
        // Each page must be answered with 0x44 within 40 units. Page counting and progress work as
        // in EMCOM_cBootl.
        tim.time = 40;
        do {
          if (readByte() == 0x44) {
            break;
          }
          ik.dt("w1");
          try {
            sleep(1);
          } catch (InterruptedException e) {
          }
          if (tim.time == 0) {
            ik.el_status.setText("Programming failed");
            ik.epbar.setValue(0);
            ik.setCursor(ik.cursor_normal);
            ik.parview.setCursor(ik.cursor_normal);
            ik.errorText("Error", "Programming timeout");
            return 1;
          }

        } while (true);

      }
      ik.dt("" + (inf.byteTable[h] & 0xFF));
      writeByte(inf.byteTable[h]);

      inf.crc = inf.crc16_update(inf.crc, inf.byteTable[h]);
      i++;
      if (i >= inf.pagesize) { // page sent. Wait for ack next
        ik.dt("newpage " + h);
        i = 0;

        inf.ik.epbar.setValue(inf.ik.epbar.getValue() + 1);
      }
    }
    // After the data, device bytes and host bytes alternate: device byte, host CRC high byte,
    // device byte, host CRC low byte, then the device's result. The host CRC is inf.crc XORed with
    // 14995 (0x3A93); with inf.crc 0x1234, u2 is 0x28A7, so 0x28 and then 0xA7 go out. The two
    // device bytes form u1, which is only logged, and each read has a 100-unit deadline.
    int value = 14995, u1 = 0, u2 = 0;

    // Start tx crc check
    int result_ok = 0x23;
    ik.dt("CRC_pc laskenta ei käytössä flash: " + inf.crc);
    tim.time = 100;
    do {
      i = readByte();
      if (i != -1) {
        u1 = (i & 0xFF) << 8;
        break; // read first byte and shift (108 -> 108<<8 )
      }
      try {
        sleep(1);
      } catch (InterruptedException ex) {
      }
      if (tim.time == 0) {
        ik.el_status.setText("Programming failed");
        ik.epbar.setValue(0);
        ik.setCursor(ik.cursor_normal);
        ik.parview.setCursor(ik.cursor_normal);

        ik.errorText("Error", "Programming timeout");
        return 1;
      }
    } while (true);
    ik.dt("next step");
    u2 = inf.crc ^ value;

    writeByte(((u2 & 0xff00) >> 8));
    tim.time = 100;
    do {
      i = readByte();
      if (i == -1) {
        try {
          sleep(1);
        } catch (InterruptedException ex) {
        }
        if (tim.time == 0) {
          ik.el_status.setText("Programming failed");
          ik.epbar.setValue(0);
          ik.setCursor(ik.cursor_normal);
          ik.parview.setCursor(ik.cursor_normal);

          ik.errorText("Error", "Programming timeout");
          return 1;
        }
      } else {
        break;
      }
    } while (true);

    u1 |= (i & 0xFF);
    writeByte(((u2 & 0xff)));
    ik.dt("crc in: " + u1);
    tim.time = 100;
    do {
      i = readByte();
      if (i != -1) {

        break; // read the result byte
      }
      try {
        sleep(1);
      } catch (InterruptedException ex) {
      }
      if (tim.time == 0) {

        ik.el_status.setText("Programming failed");
        ik.epbar.setValue(0);
        ik.setCursor(ik.cursor_normal);
        ik.parview.setCursor(ik.cursor_normal);

        ik.errorText("Error", "Programming timeout");
        return 1;
      }

    } while (true);
    // After the CRC exchange the device sends one result byte, which is expected to equal 0x23.
    // Any other result is a failed flash: the port is closed the same way, and 1 is returned.
    int result = 0;
    if (i != result_ok) {
      ik.errorText("Error", "Programming failed");
      result = 1;
    }
    connected = false;
    portopened = false;
    portFound = false;
    ik.b_save.setEnabled(false);
    ik.m_verify.setEnabled(false);
    ik.parview.b_write.setEnabled(false);
    ik.l_status.setText("");
    try {
      jd.close();
    } catch (IOException e) {
      System.out.println("Cannot close");
    }
    return result;
  }

  /**
   * Byte-protocol bootloader entry in two steps: 0xBE must be answered by 0x7B, and after a pause
   * 0xBD must be answered by 0x7C. Each step has 60 units, and other bytes are skipped. Returns 1
   * when both answers came and 0 on timeout.
   */
  public int enterBootLoader() {
    try {
      sleep(sleeptime2);
    } catch (InterruptedException e) {
    }
    tim.time = 60;
    writeByte(0xbe);
    do {
      if (readByte() == 0x7b) {
        break;
      }
      try {
        if (tim.time == 0) {
          return 0;
        }
        sleep(1);
      } catch (InterruptedException e) {
      }
    } while (true);
    try {
      sleep(sleeptime2);
    } catch (InterruptedException e) {
    }
    tim.time = 60;
    writeByte(0xbd);
    int i = readByte();
    ik.dt("boot 2: " + i);
    do {
      if (i == 0x7c) {
        break;
      }
      try {
        if (tim.time == 0) {
          return 0;
        }
        sleep(1);
      } catch (InterruptedException e) {
      }
      i = readByte();
    } while (true);
    return 1;
  }

  /**
   * Returns 2 when no port was found, 0 when autoBaud fails or any step gets no byte, and 1 after
   * filling ik with the versions, name, parameter and monitor counts and limits. connected is set
   * only on 1. After sync, sending 1 returns the protocol version and each 0x64 key returns the
   * next field in a fixed order, so one byte too many or too few shifts every later field.
   */
  public int tryConnect() {
    int h = 0, i, delay = 5;
    this.ik.dt("normal tryconnect");
    String s = null;
    if (portFound) {
      if (autoBaud() == -1) {
        return 0;
      }
      tim.time = delay;
      // Sync: repeats 0xD6 until 0xDA comes back, then drains anything still queued so the next
      // read returns the protocol version.
      do {
        writeByte(0xd6);
        try {
          sleep(delay);
        } catch (InterruptedException e) {
        }
        if (tim.time == 0) {
          this.ik.dt("timeout con");
          return 0;
        }

        i = readByte();
        this.ik.dt("readed: " + i);
        if (i == 0xda) {
          break;
        }
      } while (true);
      while (readByte() != -1) {
        try {
          sleep(delay);
        } catch (InterruptedException e) {
        }
      }
      try {
        sleep(delay);
      } catch (InterruptedException e) {
      }
      writeByte(1); // Key

      try {
        sleep(delay);
      } catch (InterruptedException e) {
      }
      i = readByte();
      if (i == -1) {
        return 0;
      }
      ik.e_protver = i;
      this.ik.dt("Protocol ver: " + ik.e_protver);
      writeByte(0x64); // Key

      try {
        sleep(delay);
      } catch (InterruptedException e) {
      }
      i = readByte();
      if (i == -1) {
        return 0;
      }
      ik.e_devicever = i;
      this.ik.dt("Device ver: " + ik.e_devicever);
      writeByte(0x64); // Key

      try {
        sleep(delay);
      } catch (InterruptedException e) {
      }
      i = readByte();
      if (i == -1) {
        return 0;
      }
      ik.e_letters = i;
      this.ik.dt("Letters: " + ik.e_letters);
      ik.e_name = "";
      for (int t = 0; t < ik.e_letters; t++) {

        writeByte(0x64); // Key

        try {
          sleep(delay);
        } catch (InterruptedException e) {
        }
        i = readByte();
        if (i == -1) {
          return 0;
        }
        ik.e_name += (char) i;
      }
      ik.dt("Name: " + ik.e_name);
      // Bit 7 of the protocol version marks control mode. When the low three bits are 2 or more,
      // the device version is shown with the name, formatted as in parseEmcomData (123 becomes
      // 12.3).
      if ((ik.e_protver & 0x80) == 0x80) {
        ik.e_control = true;
      } else {
        ik.e_control = false;
      }
      //0x80 control mode

      if ((ik.e_protver & 0x07) >= 2) {
        if (ik.e_devicever >= 10) {
          s = "" + ik.e_devicever;
          String s2 = "";
          if (ik.e_devicever >= 100) {
            s2 = s.charAt(0) + "" + s.charAt(1) + "." + s.charAt(2);
          } else if (ik.e_devicever >= 10) {
            s2 = s.charAt(0) + "." + s.charAt(1);
          }

          ik.l_productname.setText(ik.e_name + "  v" + s2);
          ik.e_productver = s2;

        }
      } else {
        ik.l_productname.setText(ik.e_name);
      }
      // Two keys go out before the next read, and the byte read after them is the 8-bit parameter
      // count.
      writeByte(0x64); // Key
      try {
        sleep(delay);
      } catch (InterruptedException e) {
      }
      writeByte(0x64); // Key
      try {
        sleep(delay);
      } catch (InterruptedException e) {
      }
      i = readByte();
      if (i == -1) {
        return 0;
      }
      ik.params8bit = i;
      this.ik.dt("8bit params: " + ik.params8bit);
      writeByte(0x64); // Key
      try {
        sleep(delay);
      } catch (InterruptedException e) {
      }
      i = readByte();
      if (i == -1) {
        return 0;
      }
      ik.params16bit = i;
      this.ik.dt("16bit params: " + ik.params16bit);
      ik.numberofparameters = ik.params8bit + ik.params16bit;
      writeByte(0x64); // Key
      try {
        sleep(delay);
      } catch (InterruptedException e) {
      }
      i = readByte();
      if (i == -1) {
        return 0;
      }

      ik.monitor8bit = i;
      this.ik.dt("8bit monitor: " + ik.monitor8bit);
      writeByte(0x64); // Key
      try {
        sleep(delay);
      } catch (InterruptedException e) {
      }
      i = readByte();
      if (i == -1) {
        return 0;
      }

      ik.monitor16bit = i;
      this.ik.dt("16bit monitor: " + ik.monitor16bit);
      writeByte(0x64); // Key
      try {
        sleep(delay);
      } catch (InterruptedException e) {
      }
      i = readByte();
      if (i == -1) {
        return 0;
      }
      int r;
      // The byte after the monitor counts is only logged. The limits then follow in this order:
      // all 8-bit minimums, all 8-bit maximums, then the 16-bit minimums and maximums. Each 16-bit
      // limit is read as a high and a low byte with read16bit(0x64).
      this.ik.dt("Limits: " + i);

      for (r = 0; r < ik.params8bit; r++) {
        writeByte(0x64); // Key
        try {
          sleep(delay);
        } catch (InterruptedException e) {
        }
        i = readByte();
        if (i == -1) {
          return 0;
        }
        ik.parameters_limmin[r] = i;
        this.ik.dt("par8bit lmin: " + ik.parameters_limmin[r]);
      }
      for (r = 0; r < ik.params8bit; r++) {
        writeByte(0x64); // Key
        try {
          sleep(delay);
        } catch (InterruptedException e) {
        }
        i = readByte();
        if (i == -1) {
          return 0;
        }
        ik.parameters_limmax[r] = i;
        this.ik.dt("par8bit lmax: " + ik.parameters_limmax[r]);
      }
      for (r = 0; r < ik.params16bit; r++) {
        i = read16bit(0x64); // Key
        if (i == -1) {
          return 0;
        }
        ik.parameters_limmin[r + ik.params8bit] = i;
        this.ik.dt("par16bit lmin: " + ik.parameters_limmin[r + ik.params8bit]);
      }
      int ok = 0;
      for (r = 0; r < ik.params16bit; r++) {
        i = read16bit(0x64); // Key
        if (i == -1) {
          return 0;
        }
        ok = 1;
        ik.parameters_limmax[r + ik.params8bit] = i;
        this.ik.dt("par16bit lmax: " + ik.parameters_limmax[r + ik.params8bit]);
      }
      if (ok == 1) {

        writeByte(0x64); // Key
        try {
          sleep(delay);
        } catch (InterruptedException e) {
        }
      }

      // monlast is the index of the last monitor: 3 8-bit and 2 16-bit monitors give
      // numberofmonitors 5 and monlast 4. With no monitors, monlast is 0.
      ik.monlast = ik.monitor8bit + ik.monitor16bit;
      ik.numberofmonitors = ik.monlast;
      if (ik.monlast > 0) {
        ik.monlast--;
      }

      // Resets the monitor drawing state for the new device and rebuilds the monitor list as
      // numbers 1..n, keeping the old selection capped at nr - 1.
      ik.cu.nextcolor = 1;
      ik.selmon = 0;
      ik.drawmonkpl = 0;
      ik.currentmon = 0;
      for (r = 0; r < 100; r++) {
        ik.drawmon[r] = 0;
      }

      ik.removeilm();
      i = ik.c_monitor.getSelectedIndex();
      if (i < 0) {
        i = 0;
      }
      ik.c_monitor.removeAllItems();
      int nr = 1;
      for (h = 0; h < ik.monitor8bit; h++) {
        ik.c_monitor.addItem("" + (nr++));

      }
      for (h = 0; h < ik.monitor16bit; h++) {
        ik.c_monitor.addItem("" + (nr++));

      }
      if (nr - 1 < i) {
        i = nr - 1;
      }
      ik.c_monitor.setSelectedIndex(i);
      ik.addilm();

      ik.l_status.setText("");
    } else {
      return 2;
    }
    connected = true;
    return 1;
  }

  /**
   * Sends request 0xF0 and accepts only a valid reply with command 0xF1 (241). parseEmcomData then
   * fills the device fields, including the numberofmonitors that EMCOM_tryConnect uses.
   */
  public boolean EMCOM_readDeviceInfo() {
    int readed;
    char[] data_table = new char[20];
    data_table[0] = 0xf0;
    sendDataTable(data_table, 1);
    if (readDataTableWithTimeout()) {
      readed = getEmcomData();
      if (readed == 241) {
        parseEmcomData(readed);
        return true;
      }
    }
    return false;
  }

  /**
   * Request 0xC0; the valid reply is 0xC1 (193) and carries all monitor values.
   */
  public boolean EMCOM_readMonitors() {
    int readed;
    char[] data_table = new char[20];
    data_table[0] = 0xC0;
    sendDataTable(data_table, 1);
    if (readDataTableWithTimeout()) {
      readed = getEmcomData();
      if (readed == 193) {
        parseEmcomData(readed);
        return true;
      }
    }
    return false;
  }

  /**
   * Asks for monitor m by the device's 1-based number m + 1 and accepts only a valid 0xC3 (195)
   * reply, whose value parseEmcomData stores in ik.monitors[m]. It uses the sender that does not
   * sleep and the fixed six-byte reader.
   */
  public boolean EMCOM_readOneMonitor(int m) {
    int readed;
    char[] data_table = new char[20];
    data_table[0] = 0xC2;
    data_table[1] = (char) (m + 1);
    sendDataTableMonitor(data_table, 2);
    if (readDataTableWithTimeoutMonitor()) {
      readed = getEmcomData();
      if (readed == 195) {
        parseEmcomData(readed);
        return true;
      }
    }
    return false;
  }

  /**
   * Request 0xB0; the valid reply is 0xB1 (177) and carries all parameter values.
   */
  public boolean EMCOM_readParameterValues() {
    int readed;
    char[] data_table = new char[20];
    ik.dt("LUETAAN PARAMETRIT");
    data_table[0] = 0xb0;
    sendDataTable(data_table, 1);
    if (readDataTableWithTimeout()) {
      readed = getEmcomData();
      if (readed == 177) {
        parseEmcomData(readed);
        return true;
      }
    }
    return false;
  }

  /**
   * Reads the minimum limits (request 0xB3, reply 0xB4 = 180). Only if that succeeds, and after a
   * settle pause, it reads the maximum limits (0xB5, reply 0xB6 = 182). Both must succeed for
   * true.
   */
  public boolean EMCOM_readParameterLimits() {
    int readed;
    char[] data_table = new char[20];
    data_table[0] = 0xb3;
    sendDataTable(data_table, 1);
    if (readDataTableWithTimeout()) {
      readed = getEmcomData();
      if (readed == 180) {
        parseEmcomData(readed);
        try {
          sleep(sleeptime2);
        } catch (InterruptedException e) {
        }
        data_table[0] = 0xb5;
        sendDataTable(data_table, 1);
        if (readDataTableWithTimeout()) {
          readed = getEmcomData();
          if (readed == 182) {
            parseEmcomData(readed);
            return true;
          }
        }
      }
    }
    return false;
  }

  /**
   * Sends 0xB2, the count, then each value high byte then low byte, and reads the values back with
   * EMCOM_readParameterValues, which replaces ik.parameters with the device's values. true means
   * the read-back frame was valid, not that the values matched. With 3 parameters the data is 2 +
   * 6 = 8 bytes plus the CRC, and the 300-slot table holds up to 149 parameters.
   */
  public boolean EMCOM_saveparameters() {
    int luku2 = 2;
    ik.dt("TALLENNETAAN-------------++++++++++++++++++++++++++++");
    char[] data_table = new char[300];
    int datan = 2 + ik.numberofparameters * 2;
    data_table[0] = 0xb2;
    data_table[1] = (char) ik.numberofparameters;
    for (int u = 0; u < ik.numberofparameters; u++) {
      data_table[luku2++] = (char) ((ik.parameters[u] & 0xFF00) >> 8);
      // Using |= on a slot still zero from allocation stores the low byte as a plain assignment
      // would.
      data_table[luku2++] |= ik.parameters[u] & 0x00FF;
    }
    sendDataTable(data_table, datan);
    try {
      sleep(300);
    } catch (InterruptedException e) {
    }
    if (EMCOM_readParameterValues()) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Needs the port already in EMCOM mode, otherwise returns false. It drains stale input, empties
   * the monitor list, reads the device info and rebuilds the list from numberofmonitors with fresh
   * drawing state. connected is set only on success.
   */
  public boolean EMCOM_tryConnect() {
    ik.dt("emcom tryconnect");
    if (emcom_portopened) {
      tim.time = 50;
      try {
        sleep(sleeptime2);
      } catch (InterruptedException e) {
      }
      ik.dt("clr");
      clearReceiveBuffer();
      ik.dt("clr done");
      ik.removeilm();
      ik.c_monitor.removeAllItems();
      ik.numberofmonitors = 0;
      if (EMCOM_readDeviceInfo() == false) {
        return false;
      }
      try {
        sleep(sleeptime2);
      } catch (InterruptedException e) {
      }

      for (int h = 0; h < ik.numberofmonitors; h++) {
        ik.c_monitor.addItem("" + (h + 1));
      }
      ik.cu.nextcolor = 1;
      ik.selmon = 0;
      ik.drawmonkpl = 0;
      ik.currentmon = 0;
      for (int r = 0; r < 100; r++) {
        ik.drawmon[r] = 0;
      }
      ik.addilm();

      ik.setCursor(ik.cursor_normal);
      ik.parview.setCursor(ik.cursor_normal);

      ik.l_status.setText("");
    } else {
      return false;
    }
    connected = true;
    return true;
  }

  /**
   * Sends 0xD6 and reads one byte, repeating until 0xDA comes back or tim counts down from 3 to
   * zero. Each read waits up to the port's read timeout, so the deadline is only checked between
   * reads.
   */
  private boolean checkBaud() {
    int i;
    tim.time = 3;
    do {
      writeByte(0xd6);
      if (tim.time == 0) {
        return false;
      }
      i = readByte();
      ik.dt("readed: " + i);

      if (i == 0xda) {
        break;
      }
    } while (true);
    return true;
  }

  /**
   * Finds the working band of baud rates around 4800 and picks a rate inside it. It tries 4800
   * first; if that fails, it scans 4200, 4350 and so on up to 5700, and returns -1 after the 5700
   * try. From the working rate, or 150 above it after a scan, it climbs in steps of 50 until a
   * rate fails or 5600 is reached. That rate is the top, and the method returns the top minus 350.
   */
  public int autoBaud() {
    int baud = 4200;
    int baud_end = 5600;
    int baud_mid = 4800;
    int baud2 = baud;
    int baud_top = baud_end;

    int lisays = 50;
    int baud_step = 150;
    
    int first = 0;
    int her = 350;
    int h = 0;

    openPort();
    // find first functional baudrate
    baud = baud_mid;
    ik.dt("Kokeillaan keskeltä: " + baud);
    do {

      try {
        jd.setBaudRate(baud);
      } catch (IOException ex) {
        ik.dt("Problem when setting baud");
        return -1;
      }
      if (checkBaud()) {
        h = 1;
        first = baud;

      } else { // not found, try from below
        baud = baud2;

        try {
          jd.setBaudRate(baud);
        } catch (IOException ex) {
          ik.dt("Problem when setting baud");
          return -1;
        }
        ik.dt("Etsitään toimiva alhaalta lähtien: "+baud);
        do {
          try {
            jd.setBaudRate(baud);
          } catch (IOException ex) {
            ik.dt("Problem when setting baud");
            return -1;
          }

          if (checkBaud()) {
            h = 1;
            first = baud;

          }
          if ((baud >= baud_end)) {
            ik.dt("Lopetettiin ylärajalla, toimivaa ei löytynyt: "+baud);
            return -1;
          }
          baud += baud_step;
        } while (h == 0);
      }
    } while (h == 0);

    h = 0;
    ik.dt("Etsitään yläreuna");
    do {
      try {
        jd.setBaudRate(baud);
      } catch (IOException ex) {
        ik.dt("Problem when setting baud");
        return -1;
      }
      ik.dt("Baud high: "+baud);
      if (!checkBaud()) {
        h = 1;
        baud_top = baud;

      }
      if ((baud < baud_end)) {
        baud += lisays;
      } else {
        ik.dt("Lopetettiin ylärajalla: "+baud);
        h = 1;
        baud_top = baud;
      }
    } while (h == 0);
    
    // Example: 4800 through 5050 work and 5100 fails, so the top is 5100, the choice is 4750 and
    // baud_for_boot is (int)(250000 * 4750 / 4800) = 247395. If every step up to 5600 works, the
    // choice is 5250 and the boot rate 273437.
    baud = baud_top-her; 
    ik.dt("Autobaud valmis, eka toimiva: "+first+" yläraja: "+baud_top+" valittu: "+baud);
    baud_for_boot = (int)(250000.0*((float)baud/baud_mid));
    ik.dt("Boot bauds: "+baud_for_boot);
    try {
          jd.setBaudRate(baud);
        } catch (IOException ex) {
          ik.dt("Problem when setting baud");
          return -1;
        }
    return baud;
  }

  /**
   * Returns false if the port cannot be put in EMCOM mode, and otherwise the result of
   * EMCOM_tryConnect.
   */
  public boolean EMCOM_connect() {
    ik.l_status.setText("Connecting..");
    int res = EMCOM_openPort();
    if (res != 0) {
      return false;
    }
    return EMCOM_tryConnect();
  }

  /**
   * openPort runs here and again inside autoBaud, and the second call reconfigures the open handle
   * with 1000 ms timeouts. openPort sets portFound, so tryConnect's result 2 does not come back
   * through this path.
   */
  public int connect() {
    ik.l_status.setText("Connecting..");
    openPort();
    return tryConnect();
  }

  /**
   * Reads each 8-bit parameter by its index and each 16-bit one at index params8bit + n into
   * ik.parameters. Returns 0 at the first missing byte, leaving earlier entries already
   * overwritten. Otherwise it refreshes the view when one exists, restores the cursors and returns
   * 1.
   */
  public int readParams() {
    int i = 0;

    for (int s = 0; s < ik.params8bit; s++) {
      i = read8bit(s);
      if (i == -1) {
        return 0;
      }
      ik.parameters[s] = i;
      ik.dt("par8bit " + (s + 1) + ": " + ik.parameters[s]);
    }
    for (int s = 0; s < ik.params16bit; s++) {
      i = read16bit(s + ik.params8bit);
      if (i == -1) {
        return 0;
      }
      ik.parameters[s + ik.params8bit] = i;
      ik.dt("par16bit " + (s + ik.params8bit + 1) + ": " + ik.parameters[s + ik.params8bit]);
    }

    if (ik.lwcreated == 1) {
      ik.parview.refresh();
    }
    ik.setCursor(ik.cursor_normal);
    if (ik.parview != null) {
      ik.parview.setCursor(ik.cursor_normal);
    }
    return 1;
  }

  /**
   * Makes the same reads as readParams but stores them in parameters_verify, so ik.parameters
   * keeps the values to compare against.
   */
  public int readParams_for_verify() {
    int i = 0;

    for (int s = 0; s < ik.params8bit; s++) {
      i = read8bit(s);
      if (i == -1) {
        return 0;
      }
      ik.parameters_verify[s] = i;
      ik.dt("par8bit " + (s + 1) + ": " + ik.parameters_verify[s]);
    }
    for (int s = 0; s < ik.params16bit; s++) {
      i = read16bit(s + ik.params8bit);
      if (i == -1) {
        return 0;
      }
      ik.parameters_verify[s + ik.params8bit] = i;
      ik.dt("par16bit " + (s + ik.params8bit + 1) + ": " + ik.parameters_verify[s + ik.params8bit]);
    }

    if (ik.lwcreated == 1) {
      ik.parview.refresh();
    }
    ik.setCursor(ik.cursor_normal);
    if (ik.parview != null) {
      ik.parview.setCursor(ik.cursor_normal);
    }
    return 1;
  }
  
  /**
   * Waits up to 30 units for the acknowledge byte 0x64, pausing 5 ms between reads, and returns 1
   * or 0. writeParam ignores the result and relies on its read-back.
   */
  public int waitack() {
    tim.time = 30;
    do {
      if (readByte() == 0x64) {
        break;
      }
      if (tim.time == 0) {
        return 0;
      }
      try {
        sleep(5);
      } catch (InterruptedException e) {
      }
    } while (true);
    return 1;
  }

  /**
   * Writes parameter s over the byte protocol: the address with bit 7 set (parameter 5 becomes
   * 0x85), then the value. An index of params8bit or more is sent as 16 bits, high byte then low
   * byte, and read back with read16bit after 100 ms. An 8-bit value is followed by its address as
   * a read request, and the next byte must equal the value. Returns 1 on a match and 0 otherwise.
   */
  public int writeParam(int s, int pval) {
    writeByte(s | 0x80);
    waitack();
    if (s >= ik.params8bit) { // 16 bit params
      writeByte((pval & 0xFF00) >> 8);
      waitack();
      writeByte((pval) & 0x00FF);
      waitack();

      try {
        sleep(100);
      } catch (InterruptedException e) {
      }
      if (pval != read16bit(s)) {
        return 0;
      }
    } else { // 8bit
      writeByte(pval);
      waitack();
      writeByte(s);
      try {
        sleep(20);
      } catch (InterruptedException e) {
      }
      if (readByte() == pval) {
      } else {
        return 0;
      }

    }

    allowMonitoring = true;
    return 1;
  }

  /**
   * Sends the store command 0xBF after a settle pause and expects 0x64 back, returning 1 on that
   * and 0 otherwise. allowMonitoring and cont are cleared first, and only success sets
   * allowMonitoring again.
   */
  public int saveParams() {
    ik.dt("parameter saving");
    allowMonitoring = false;
    cont = false;
    tim.time = 30;
    try {
      sleep(sleeptime2);
    } catch (InterruptedException e) {
    }
    writeByte(0xbf);
    try {
      sleep(sleeptime2);
    } catch (InterruptedException e) {
    }
    int i = readByte();
    ik.dt("parameter saving done: " + i);
    if (i != 0x64) {
      return 0;
    }

    allowMonitoring = true;
    return 1;
  }

  /**
   * Sends address h and reads the high byte, then sends 0x64 and reads the low byte; 0x01 then
   * 0xF4 give 500. Returns -1 if either byte is missing. tryConnect uses h = 0x64 to read the
   * 16-bit limits.
   */
  public int read16bit(int h) {
    int i;
    writeByte(h);
    i = readByte();
    if (i != -1) {
      i <<= 8;
    } else {
      return -1;
    }
    writeByte(0x64);
    int y = readByte();
    if (y == -1) {
      return -1;
    }
    i |= y;
    return i;
  }

  /**
   * Sends address h and returns the single reply byte, or -1 when none arrives.
   */
  public int read8bit(int h) {
    writeByte(h);
    return readByte();
  }

  /**
   * Monitor values sit at addresses from 45. Monitors below monitor8bit are read as one byte and
   * the rest as two. With monitor8bit 3, monitor 2 reads one byte from 47 and monitor 4 reads two
   * bytes from 49.
   */
  int readMon(int r) {
    int r2;
    int monitorstart = 45; // monitor values start at this address
    if (r < ik.monitor8bit) {
      r2 = read8bit(monitorstart + r);
    } else {
      r2 = read16bit(monitorstart + r);
    }
    return r2;
  }

}
