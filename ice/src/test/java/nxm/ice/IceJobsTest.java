/*
 * Exercises the ICE command set end to end. Most tests write input files through the shell
 * helpers, run a command line through run(), and check the files, results table or printed text it
 * leaves behind. The core tests build a JVM core by name and push file data through its load,
 * process and unload steps. Network tests bind loopback UDP or TCP sockets or start background
 * ICERMIF servers, then poll with short sleeps until a link, server or message shows up, and end
 * each background command by setting its state to FINISH. start() runs once for the class, so
 * every test shares the shell state it leaves, such as M().results and M().registry.
 */
package nxm.ice;

import static nxm.ice.IceShell.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

import nxm.ice.lib.Core;
import nxm.ice.lib.CoreComponent.Buffer;
import nxm.ice.lib.CoreComponent.Stream;
import nxm.sys.lib.Args;
import nxm.sys.lib.BaseFile;
import nxm.sys.lib.DataFile;

/**
 * The ICE jobs run by name through the shell (ICE tree on the path), and cores made by the core
 * factory on the JVM.
 */
public class IceJobsTest {

  /**
   * Runs once before any test of the class, so the tests share whatever it starts rather than
   * getting a fresh shell each.
   */
  @BeforeClass public static void setUp() throws Exception { start(); }

  /** Runs a core made by the core factory (JVM implementation) from one file into another. */
  static Core runCore(String name, String in, String out, String outFormat, Object... keys) {
    // The command line carries /CORE=JVM so Core.forName hands back the JVM implementation, the
    // one these tests check.
    Args a = new Args(M(), name+" /CORE=JVM", name, "ICE", 'P', "0", null);
    Core c = Core.forName(name, a);
    // keys alternate name and value. The value's runtime type picks the set overload: Integer,
    // then Double, and any other value is cast to String, so it must be a String or the cast
    // throws.
    for (int i = 0; i < keys.length; i += 2) {
      Object v = keys[i+1];
      if (v instanceof Integer) c.set((String)keys[i], (Integer)v);
      else if (v instanceof Double) c.set((String)keys[i], (Double)v);
      else c.set((String)keys[i], (String)v);
    }
    // Settings are applied before open so they take part in opening;
    // cfirKeepsItsTapsOnAnUnsupportedEq instead changes EQ after open.
    c.open();
    DataFile di = null;
    // A null input name is for cores that generate, such as AWG: nothing is loaded, and the loop's
    // end test below switches to output size.
    if (in != null) di = open(in);
    DataFile dout = new DataFile(M(), file(out), "1000", outFormat, BaseFile.OUTPUT);
    dout.open();
    // Both streams are sized 1<<16 = 65536 and reused for every pass, so the core sees one
    // continuous flow.
    Stream si = new Stream(1<<16), so = new Stream(1<<16);
    // The 100000-pass cap bounds the loop if its end condition never holds.
    for (int pass = 0; pass < 100000; pass++) {
      // With no input file n is -1 on every pass, so only the output size can end the loop.
      int n = (di == null)? -1 : c.load(si, di);
      c.process(si, so);
      c.unload(so, dout);
      // With an input, the loop ends on the first pass whose load is negative, after that pass has
      // still processed and unloaded what was left. Without one, it runs until the output size
      // reaches 8192, so AWG output holds at least 8192.
      if (n < 0 && (di != null || dout.getSize() >= 8192) ) break;
    }
    // The core is closed but returned, so callers can read its settings afterwards
    // (ddcGivesBackTheFrequencySet) or open it again (ddcOpenedAgainWithAgcGivesTheSameOutput).
    c.close();
    if (di != null) di.close();
    dout.close();
    return c;
  }

  @Test public void icediffReportsDifferences() {
    double[] a = noise(5000, 1), b = a.clone();
    // b differs from a at exactly three samples, 1000, 4000 and 4001, so NDIFF must be 3;
    // comparing d1 with itself must give 0.
    b[1000] += 0.5; b[4000] -= 0.25; b[4001] = 7;
    write("d1", "1000", "SF", 1, a);
    write("d2", "1000", "SF", 1, b);
    // /STAT=NDIFF has ICEDIFF leave its count of differences under NDIFF in the results table,
    // which the asserts read back.
    run("ICEDIFF IN1="+file("d1")+" IN2="+file("d2")+" OUT="+file("dd")+" /STAT=NDIFF");
    assertEquals(3, M().results.getL("NDIFF"));
    run("ICEDIFF IN1="+file("d1")+" IN2="+file("d1")+" OUT="+file("dd0")+" /STAT=NDIFF");
    assertEquals(0, M().results.getL("NDIFF"));
  }

  @Test public void icejvmBuildsLoadFileAndRunsIt() {
    // JCF names the class to build and JLF the load file; the file checked is fat.prm, holding the
    // code and a CODELEN keyword.
    String t = run("ICEJVM JCF=nxm.ice.lib.IceJVMFat JLF="+file("fat"));
    DataFile df = open("fat.prm");
    int codelen = df.keywords.getL("CODELEN", -1);
    // CODELEN must exceed 64 and equal the file's size, so the load file holds the code section
    // and nothing more.
    assertTrue("CODELEN="+codelen, codelen > 64);
    assertEquals(codelen, (int)df.getSize());
    df.close();
    double[] v = read("fat.prm");
    // class header: invokestatic of run() at byte 1, marked
    assertEquals(0xb8, ((int)v[1]) & 0xff);
    // /CORE runs the load file in the core model. Op 1 must print 456+123 = 579, op 4 the integer
    // quotient 45600/123 = 370 (370.7 truncated), op 10 579 again, and no line may carry expect=.
    t = run("ICEJVM/CORE JLF="+file("fat.prm"));
    assertTrue(t, t.contains("Op 1 :  456 + 123 = 579"));
    assertTrue(t, t.contains("Op 4 :  45600 / 123 = 370"));
    assertTrue(t, t.contains("Op 10 :  123 ++ 456 = 579"));
    assertFalse(t, t.contains("expect="));
  }

  @Test public void cfirFiltersWithItsEqTaps() {
    double[] x = noise(2048, 2);
    // Scaling by 8000 and rounding gives whole numbers that a CI file stores without loss.
    for (int i = 0; i < x.length; i++) x[i] = Math.round(x[i]*8000);
    write("cfin", "1000", "CI", 1e-6, x);
    // EQ 6 selects the taps the check below takes from EQFILT_6DB.
    runCore("CFIR", "cfin", "cfout", "CI", "EQ", 6);
    // c interleaves real and imaginary parts, so it holds c.length/2 complex taps; y interleaves
    // the output the same way.
    double[] y = read("cfout"), c = nxm.ice.core.CFIR.EQFILT_6DB;
    assertEquals(x.length, y.length);
    // y[m] = sum over taps t of c[t]*x[m-t] (complex), on the 16-bit scale
    for (int m = 30; m < 1024; m++) {
      double re = 0, im = 0;
      for (int t = 0; t < c.length/2; t++) {
        double xr = x[2*(m-t)], xi = x[2*(m-t)+1];
        // Complex product (cr + i*ci)(xr + i*xi): the real part is cr*xr - ci*xi and the imaginary
        // part is cr*xi + ci*xr.
        re += c[2*t]*xr - c[2*t+1]*xi;
        im += c[2*t]*xi + c[2*t+1]*xr;
      }
      // A tolerance of 2 allows for the core's integer rounding against this double-precision sum.
      assertEquals("re "+m, re, y[2*m], 2.0);
      assertEquals("im "+m, im, y[2*m+1], 2.0);
    }
  }

  @Test public void cfirKeepsItsTapsOnAnUnsupportedEq() {
    double[] x = noise(2048, 4);
    for (int i = 0; i < x.length; i++) x[i] = Math.round(x[i]*8000);
    write("cfuin", "1000", "CI", 1e-6, x);
    // The reference run keeps EQ 6 all the way through; its output is what the second core must
    // reproduce.
    runCore("CFIR", "cfuin", "cfuref", "CI", "EQ", 6);
    Args a = new Args(M(), "CFIR /CORE=JVM", "CFIR", "ICE", 'P', "0", null);
    Core c = Core.forName("CFIR", a);
    c.set("EQ", 6);
    c.open();
    // EQ 7 arrives after open. The output must still equal the EQ 6 reference bit for bit (delta
    // 0), so the taps chosen at open stay in force.
    c.set("EQ", 7);
    DataFile di = open("cfuin"), dout = new DataFile(M(), file("cfuout"), "1000", "CI", BaseFile.OUTPUT);
    dout.open();
    Stream si = new Stream(1<<16), so = new Stream(1<<16);
    // Ends after the pass whose load is negative; that pass still processes and unloads, as in
    // runCore.
    for (int n = 0; n >= 0; ) { n = c.load(si, di); c.process(si, so); c.unload(so, dout); }
    c.close(); di.close(); dout.close();
    assertArrayEquals(read("cfuref"), read("cfuout"), 0);
  }

  @Test public void fftCoreModelPassesWords() {
    double[] x = noise(1024, 3);
    // SL holds integers, so scale multiplies by 1e6 and rounds; the expected array below is made
    // the same way.
    write("ffin", "1000", "SL", 1, scale(x, 1e6));
    runCore("FFT", "ffin", "ffout", "SL", "NFFT", 256);
    // Output within 0.5 of the input means the FFT core model with NFFT 256 passes the words
    // through unchanged.
    assertArrayEquals(scale(x, 1e6), read("ffout"), 0.5);
  }

  @Test public void au2cPassesAWordWhoseLowHalfHasItsTopBitSet() {
    Core c = Core.forName("AU2C", new Args(M(), "AU2C /CORE=JVM", "AU2C", "ICE", 'P', "0", null));
    c.open();
    Buffer bi = new Buffer(1<<13, 64, 64, false), bo = new Buffer(1<<13, 64, 64, false);
    // 0x180000000 needs 33 bits: its low 32-bit half, 0x80000000, has its top bit set and reads as
    // negative as a signed int, and the high half is 1.
    bi.setX(16, 0x180000000L);
    c.process(bi, bo);
    // The whole word, high half included, must come out unchanged at the same index.
    assertEquals(0x180000000L, bo.getX(16));
  }

  @Test public void udatTagsTheIfAndRfOfAContextPacketApart() {
    Core c = Core.forName("UDAT", new Args(M(), "UDAT /CORE=JVM", "UDAT", "ICE", 'P', "0", null));
    c.set("PKTY", 4); c.set("SID", -1); c.set("SRATE", 1e7); c.set("MAXFER", 12);
    // Bits 9 and 10 give 512 | 1024 = 1536.
    c.set("FLAGS", (1<<9)|(1<<10));   // xIF, xRF
    c.open();
    // STARTUP is set after open, unlike the settings above.
    c.set("STARTUP", 0.0);
    Buffer bi = new Buffer(1<<12, 32, 32, false);
    Stream so = new Stream(1<<12);
    // This first process runs while the input buffer is still empty, before any packet is written.
    c.process(bi, so);
    // VRT context packet of 12 words with a class id; its indicator has IF (1000 Hz) and RF (2000 Hz)
    int[] w = { 0x0C000049, 0, 0, 0, 0, 0, 0, 0x18, 0, Integer.reverseBytes(1000<<20), 0, Integer.reverseBytes(2000<<20) };
    // Each of the twelve words goes into the input buffer in order.
    for (int v : w) bi.wrL(v);
    c.process(bi, so);
    // The first output word is read but not checked. Each of the next two words has its tag
    // checked with getC before it is read: tag 3 on the IF value 1000, tag 4 on the RF value 2000.
    so.rdL();
    assertEquals(3, so.getC());
    assertEquals(1000, so.rdL());
    assertEquals(4, so.getC());
    assertEquals(2000, so.rdL());
  }

  @Test public void ddcTunesToneToDc() {
    int n = 8192;
    // f = 1e5 on fs = 1e6 puts the tone at a tenth of the rate: 10 samples a cycle.
    double fs = 1e6, f = 1e5;
    double[] x = new double[2*n];
    for (int i = 0; i < n; i++) {
      // cos and sin together make a complex tone at +f with amplitude 16000, inside the 16-bit
      // range of CI.
      x[2*i] = Math.round(16000*Math.cos(2*Math.PI*f*i/fs));
      x[2*i+1] = Math.round(16000*Math.sin(2*Math.PI*f*i/fs));
    }
    write("ddcin", "1000", "CI", 1/fs, x);
    // FREQ f tunes the tone down by f to 0 Hz; DEC 1 keeps every sample.
    runCore("DDC", "ddcin", "ddcout", "CI", "FS", fs, "FREQ", f, "DEC", 1);
    double[] y = read("ddcout");
    assertTrue(y.length > 4000);
    // after the filter settles the tone sits at 0 Hz: a constant complex value
    for (int i = 2000; i < 4000; i += 2) {
      assertEquals(y[1000], y[i], 40);
      assertEquals(y[1001], y[i+1], 40);
    }
    // A magnitude over 4000 shows the constant is the tone, not an output near zero.
    assertTrue(Math.hypot(y[1000], y[1001]) > 4000);
  }

  @Test public void ddcGivesBackTheFrequencySet() {
    // An all-zero input is enough here; only the FREQ setting is checked.
    write("ddfin", "1000", "CI", 1e-6, new double[2*1024]);
    Core c = runCore("DDC", "ddfin", "ddfout", "CI", "FS", 1e6, "FREQ", 1e5, "DEC", 1);
    // FREQ read back from the closed core must be 1e5 within 1e-3, so the set value is returned in
    // its own units.
    assertEquals(1e5, c.getD("FREQ"), 1e-3);
  }

  @Test public void ddcOpenedAgainWithAgcGivesTheSameOutput() {
    double[] x = new double[2*8192];
    // A real cosine at 0.1 cycles a sample, with imaginary parts left at 0.
    for (int i = 0; i < 8192; i++) x[2*i] = Math.round(8000*Math.cos(2*Math.PI*0.1*i));
    write("dagin", "1000", "CI", 1e-6, x);
    Core c = runCore("DDC", "dagin", "dagone", "CI", "FS", 1e6, "FREQ", 1e5, "DEC", 1, "GAIN", 12, "AGC", 1);
    // The same core object is opened again and run over the same input. The result must equal the
    // first run exactly, so nothing left from the first run, AGC level included, may change the
    // output.
    c.open();
    DataFile di = open("dagin"), dout = new DataFile(M(), file("dagtwo"), "1000", "CI", BaseFile.OUTPUT);
    dout.open();
    Stream si = new Stream(1<<16), so = new Stream(1<<16);
    for (int n = 0; n >= 0; ) { n = c.load(si, di); c.process(si, so); c.unload(so, dout); }
    c.close(); di.close(); dout.close();
    assertArrayEquals(read("dagone"), read("dagtwo"), 0);
  }

  @Test public void awgMakesCarrier() {
    // No input file, so runCore generates until at least 8192 output. MOD CW with MIDX 0 asks for
    // a plain carrier at FREQ 1.25e5 on FS 1e6.
    runCore("AWG", null, "awgout", "CI", "MOD", "CW", "FS", 1e6, "MIDX", 0.0, "BPW", 0, "FREQ", 1.25e5, "FSYM", 1e4);
    double[] y = read("awgout");
    assertTrue(y.length > 4000);
    // a carrier of 1/8 of the rate: each sample is the one before turned by 45 degrees
    double turn = 0;
    // i covers the even indices 1000..1798: 400 steps, each from complex sample i/2 to the next.
    for (int i = 1000; i < 1800; i += 2) {
      double a0 = Math.atan2(y[i+1], y[i]), a1 = Math.atan2(y[i+3], y[i+2]);
      // The phase step is wrapped into [-pi, pi], so a step across the atan2 cut at ±pi is not
      // counted as almost 2*pi.
      double d = a1-a0;
      while (d > Math.PI) d -= 2*Math.PI;
      while (d < -Math.PI) d += 2*Math.PI;
      turn += Math.abs(d);
    }
    // 1.25e5 / 1e6 = 1/8 cycle = pi/4 a sample. The mean absolute step over 400 steps must be
    // within 0.01 of it, whichever way the carrier turns.
    assertEquals(Math.PI/4, turn/400, 0.01);
  }

  @Test public void icejvccCompilesCoreSource() throws Exception {
    // A fresh temporary folder holds TWICE.jv and every file ICEJVCC writes beside it.
    File d = Files.createTempDirectory("jvcc").toFile();
    // A core source: init sets gain to 2, and process copies each word from si to so doubled while
    // si can be read and so written.
    String src = String.join("\n",
      "package nxm.ice.core;",
      "",
      "import nxm.ice.lib.Core;",
      "import nxm.ice.lib.CoreFactory;",
      "import nxm.ice.lib.CoreNative;",
      "",
      "public class TWICE extends CoreFactory {",
      "",
      "  public static final int FLOW=1;",
      "",
      "  public static class CORE extends Core {",
      "    int gain;",
      "",
      "    public int init () {",
      "      gain = 2;",
      "      return 0;",
      "    }",
      "",
      "    public int process (Stream si, Stream so) {",
      "      while (si.rok && so.wok) {",
      "        int v = si.rdL();",
      "        so.wrL(v*gain);",
      "      }",
      "      return 0;",
      "    }",
      "  }",
      "}", "");
    Files.write(new File(d, "TWICE.jv").toPath(), src.getBytes());
    // IN names the source without its .jv extension; TWICE.java, the class file for TWICE$JVM,
    // TWICE.c and TWICE.sv are expected next to it.
    String t = run("ICEJVCC IN="+new File(d, "TWICE").getPath());
    String java = new String(Files.readAllBytes(new File(d, "TWICE.java").toPath()));
    assertTrue(java, java.contains("public static class JVM extends CORE"));
    assertTrue(java, java.contains("gain"));
    // The spaced form "so.wrL (v * gain);" differs from the source's "so.wrL(v*gain);", so the
    // check needs ICEJVCC's own layout of the statement.
    assertTrue(java, java.contains("so.wrL (v * gain);"));
    // compiled by the Java compiler, and the C and Verilog forms written
    assertTrue(t, new File(d, "TWICE$JVM.class").exists());
    String c = new String(Files.readAllBytes(new File(d, "TWICE.c").toPath()));
    // In the C form, the field set in init is reached through plan->.
    assertTrue(c, c.contains("plan->gain = 2;"));
    String sv = new String(Files.readAllBytes(new File(d, "TWICE.sv").toPath()));
    assertTrue(sv, sv.contains("module TWICE_core"));
  }

  @Test public void icenetFindsAddressThroughAliasWithoutComma() {
    // A hardware file whose main keywords map MYICE to ALIAS=BASE, and BASE to an IPADDR.
    DataFile hw = new DataFile(M(), file("hw"), "1000", "SB", BaseFile.OUTPUT);
    hw.open();
    hw.keywords.putMain("MYICE", "ALIAS=BASE");
    hw.keywords.putMain("BASE", "IPADDR=udp:127.0.0.1:43112/127.0.0.1:43113");
    hw.close();
    // ENV.HWFILE points the lookup at this file; finally removes it so later tests do not see it.
    M().results.put("ENV.HWFILE", file("hw"));
    // ADDR=myice is lower case and has no comma, and it must still resolve through the alias to
    // BASE's IPADDR.
    try { run("ICENET FUNC=SET ADDR=myice FILE=x /LABEL=NETL"); }
    finally { M().results.remove("ENV.HWFILE"); }
    assertEquals("NULL", M().results.getString("NETL"));   // got past the alias; no reply in Java mode
  }

  @Test public void netioSendsToItsRemoteAddress() throws Exception {
    // A plain UDP socket on loopback port 43110 plays the remote end; the 5 s timeout keeps
    // receive from waiting forever.
    try (java.net.DatagramSocket ds = new java.net.DatagramSocket(43110, java.net.InetAddress.getLoopbackAddress())) {
      ds.setSoTimeout(5000);
      nxm.ice.lib.NetIO nio = new nxm.ice.lib.NetIO(false);
      // The address gives local port 43111 and remote port 43110, the socket above.
      assertEquals(1, nio.open("udp:127.0.0.1:43111/127.0.0.1:43110", 0, 1));
      // send must report all 5 bytes of "hello".
      assertEquals(5, nio.send(0, "hello".getBytes(), 0, 5, 0));
      nio.close();
      java.net.DatagramPacket p = new java.net.DatagramPacket(new byte[64], 64);
      // The datagram sent before close waits in the socket's buffer until this receive takes it.
      ds.receive(p);
      assertEquals("hello", new String(p.getData(), 0, p.getLength()));
    }
  }

  @Test public void vrtxPacketsEndInTheirTrailer() throws Exception {
    DataFile df = new DataFile(M(), file("vrtx"), "1000", "SI", BaseFile.OUTPUT);
    // A VRTPacket handler for SI marked VRTX is attached before open, so the 1024 samples written
    // are framed by it.
    df.setPacketHandler(new nxm.ice.lib.VRTPacket("SI", 0, "VRTX"));
    df.open();
    df.write(df.getDataBuffer(1024), 1024);
    df.close();
    // The raw .tmp bytes are read so the packet framing can be seen, not just the data.
    byte[] f = Files.readAllBytes(new File(file("vrtx")+".tmp").toPath());
    // 20 header bytes (no class id), 1024 samples, then the trailer word
    assertEquals(0xE4060000, nxm.sys.lib.Convert.unpackL(f, 512+20+2048, (byte)'I'));
  }

  @Test public void icenetAcquiresUdpPackets() throws Exception {
    // A one-element array lets the sender lambda see the flag the test thread sets in finally.
    final boolean[] stop = {false};
    Thread sender = new Thread(() -> {
      try (java.net.DatagramSocket ds = new java.net.DatagramSocket()) {
        // Each 1064-byte packet is a 64-byte header and 1000 data bytes. Byte i holds (i+k) mod
        // 256, so every byte is the one before plus one.
        byte[] b = new byte[1064];
        for (int k = 0; !stop[0] && k < 20000; k++) {
          for (int i = 0; i < b.length; i++) b[i] = (byte)(i+k);
          // Bytes 20-21 carry the format CI, and bytes 8-11 the count 250, low byte first: 250 CI
          // elements of 4 bytes fill the 1000 data bytes.
          b[20] = 'C'; b[21] = 'I';
          b[8] = (byte)250; b[9] = b[10] = b[11] = 0;      // elements in the packet
          ds.send(new java.net.DatagramPacket(b, b.length, java.net.InetAddress.getLoopbackAddress(), 35611));
          // One packet every 2 ms, until stop is set or 20000 have gone.
          Thread.sleep(2);
        }
      } catch (Exception e) { throw new RuntimeException(e); }
    });
    sender.start();
    try {
      // SIZE=5000 sets the amount to acquire and /TL=1000 the transfer length; the checks below
      // expect exactly five whole packets.
      run("ICENET FUNC=ACQ ADDR=udp:127.0.0.1:35611/127.0.0.1:35612 FILE="+file("acq")+" SIZE=5000 /TL=1000");
    } finally { stop[0] = true; sender.join(); }
    // the packets land one after the other behind the 512-byte header
    byte[] f = Files.readAllBytes(new File(file("acq")+".tmp").toPath());
    // 512 + 5*1064 = 5832 bytes: the header and five packets, no partial one.
    assertEquals(512+5*1064, f.length);
    for (int p = 0; p < 5; p++)
      for (int i = 0; i < 1064; i++)
        if (i >= 64) assertEquals("packet "+p+" byte "+i, (byte)(f[512+p*1064]+i), f[512+p*1064+i]);
    // The 512-byte header is read as ISO-8859-1 so each byte maps to one character.
    assertTrue(new String(f, 0, 512, "ISO-8859-1").contains("PACKET=ICE"));
    // SIZE is the size to acquire, not the x delta; the header keeps the bytes taken, in the last packet's format (CI)
    DataFile df = open("acq");
    assertEquals(1.0, df.getXDelta(), 0);
    // 5*1064 = 5320 bytes, packet headers included.
    assertEquals(5*1064, df.getDataSize(), 0);
    // PACKET=ICE/FS=250: the second packet's header is skipped, its data follows the first's
    nxm.sys.lib.Data d = df.getDataBuffer(251);
    df.read(d);
    assertEquals(nxm.sys.lib.Convert.unpackI(f, 512+1064+64), d.getD(500), 0);
    df.close();
  }

  @Test public void icemeasureCountsBits() {
    double[] x = new double[2*64];
    // Real parts cycle 0..11 and imaginary parts are 5i mod 16; all fit in 4 bits.
    for (int i = 0; i < 64; i++) { x[2*i] = i % 12; x[2*i+1] = (i*5) % 16; }
    write("hin", "1000", "CI", 1, x);
    run("ICEMEASURE FUNC=HISTOGRAM OUT="+file("hout")+" IN1="+file("hin")+" 4 0 /TL=64");
    DataFile df = open("hout");
    nxm.sys.lib.Table t = df.getDataTable(0);
    df.close();
    // each bit of the 4-bit values counted over the 64 samples, MSB first
    String[] re = {"REMSB", "RE1", "RE2", "RE3"}, im = {"IMMSB", "IM1", "IM2", "IM3"};
    for (int b = 0; b < 4; b++) {
      int nr = 0, ni = 0;
      for (int i = 0; i < 64; i++) {
        // Bit b counted from the MSB is bit 3-b. For b = 0 the real parts 8..11 count: 4 in each
        // of 5 full cycles of 12 (60 samples), none in 60..63 (values 0..3), so 20.
        if ((((int)x[2*i]) >> (3-b) & 1) != 0) nr++;
        if ((((int)x[2*i+1]) >> (3-b) & 1) != 0) ni++;
      }
      // The key name doubles as the assert message, so a failure names the bit.
      assertEquals(re[b], nr, t.getL(re[b]));
      assertEquals(im[b], ni, t.getL(im[b]));
    }
  }

  @Test public void badArgumentsGiveTheCommandsError() throws Exception {
    write("rtin", "1000", "SF", 1, noise(64, 9));
    // rtin is an ordinary file, not on a RAM disk mount point, so ICERTMON refuses it.
    String t = run("ICERTMON IN="+file("rtin"));
    assertTrue(t, t.contains("Input file must exist on an ICE RamDisk mount point"));
    // /MAXCODE=256 caps the code section below IceJVMFat's size, so ICEJVM reports it too large.
    t = run("ICEJVM JCF=nxm.ice.lib.IceJVMFat JLF="+file("small")+" /MAXCODE=256");
    assertTrue(t, t.contains("Too large of code section"));
    // The argument 1.5 lies outside 0 to 1, which ICEMEASURE must report as an invalid FBW.
    t = run("ICEMEASURE FUNC=BAND OUT="+file("bout")+" IN1="+file("rtin")+" 1e6 1.5 20");
    assertTrue(t, t.contains("Fractional bandwidth (FBW) must be between 0.0 and 1.0!"));
    int lp, dp;
    // Port 0 makes the system pick two free ports; both sockets close again before ICENET runs,
    // leaving the ports for it.
    try (java.net.DatagramSocket a = new java.net.DatagramSocket(0); java.net.DatagramSocket b = new java.net.DatagramSocket(0)) {
      lp = a.getLocalPort(); dp = b.getLocalPort();
    }
    // ICENET must reject PLAY with its own message.
    t = run("ICENET FUNC=PLAY ADDR=udp:127.0.0.1:"+lp+"/127.0.0.1:"+dp);
    assertTrue(t, t.contains("Function PLAY not supported"));
  }

  /** Adds one full-speed USB 2 packet (sync, PID, data) to a capture: 5 samples a bit, J=0x20, K=0x10. */
  static void usbPacket(java.io.ByteArrayOutputStream o, int pid, int... data) {
    // The sync field is seven 0 bits then a 1; stuffing counts only from the PID on.
    java.util.List<Integer> bits = new java.util.ArrayList<>();
    for (int i = 0; i < 7; i++) bits.add(0);
    bits.add(1);
    // The PID goes first, then the data; each byte goes out least significant bit first.
    int[] bytes = new int[data.length+1];
    bytes[0] = pid;
    System.arraycopy(data, 0, bytes, 1, data.length);
    // ones counts a run of 1 bits, even across bytes. After six in a row a 0 is inserted and the
    // count restarts, so 0xFF's eight ones get a 0 after the sixth.
    int ones = 0;
    for (int b : bytes)
      for (int i = 0; i < 8; i++) {
        int bit = (b >> i) & 1;
        bits.add(bit);
        ones = (bit == 1)? ones+1 : 0;
        if (ones == 6) { bits.add(0); ones = 0; }      // stuffed bit
      }
    // The line starts idle at J = 0x20; XOR with 0x30 swaps 0x20 and 0x10, J and K.
    int level = 0x20;
    for (int bit : bits) {
      if (bit == 0) level ^= 0x30;                      // NRZI: a 0 turns the line over
      for (int s = 0; s < 5; s++) o.write(level);
    }
    for (int s = 0; s < 10; s++) o.write(0x00);        // end of packet: two bits of SE0
    // 40 samples of J, 8 bit times, of idle before whatever follows.
    for (int s = 0; s < 40; s++) o.write(0x20);
  }

  @Test public void icepaDecodesUsbCapture() throws Exception {
    java.io.ByteArrayOutputStream o = new java.io.ByteArrayOutputStream();
    // 100 idle samples before the first packet, so start1 is 100 and its time is 1e-4 s.
    for (int s = 0; s < 100; s++) o.write(0x20);
    int start1 = o.size();
    usbPacket(o, 0x2D, 0x05, 0x68);                     // SETUP token
    int start2 = o.size();
    usbPacket(o, 0xC3, 0x80, 0x06, 0x00, 0x01, 0x00, 0x00, 0x40, 0x00, 0xBB, 0x29);   // DATA0
    usbPacket(o, 0xD2);                                 // ACK
    // The 0xFF data byte forces a stuffed bit, which the decoder must remove.
    usbPacket(o, 0x4B, 0xFF, 0x01, 0xFE, 0x00);         // DATA1, bit-stuffed
    int start5 = o.size();
    // 130000 samples at 60000 a ms is 2.17 ms, which the reset length below must report as 2.
    for (int s = 0; s < 130000; s++) o.write(0x00);     // bus reset: SE0 for 2 ms (60000 samples a ms)
    for (int s = 0; s < 100; s++) o.write(0x20);
    byte[] b = o.toByteArray();
    double[] v = new double[b.length];
    // The levels 0x00, 0x10 and 0x20 are all non-negative, so each signed byte equals its level.
    for (int i = 0; i < b.length; i++) v[i] = b[i];
    write("usbcap", "1000", "SB", 1e-6, v);
    run("ICEPA IN="+file("usbcap")+" OUT="+file("usbpa")+" MODE=USB2FS");
    DataFile df = open("usbpa");
    // One 32-byte record per decoded event; n is the number of records.
    int n = (int)df.getSize();
    nxm.sys.lib.Data d = df.getDataBuffer(n);
    df.read(d);
    df.close();
    String[] type = new String[n], data = new String[n];
    for (int r = 0; r < n; r++) {
      // Bytes 16-23 of a record hold the type text and 24-31 the data text; trim drops the
      // padding.
      type[r] = new String(d.buf, r*32+16, 8).trim();
      data[r] = new String(d.buf, r*32+24, 8).trim();
    }
    assertArrayEquals(new String[]{"SETUP", "DATA0", "ACK", "DATA1", "RESET"}, type);
    // up to 4 data bytes after the PID, in hex (bit stuffing removed)
    assertArrayEquals(new String[]{"0568", "80060001", "", "FF01FE00", ""}, data);
    // Bytes 0-7 of a record hold its start time as a double: sample index times the 1e-6 delta.
    assertEquals(start1*1e-6, nxm.sys.lib.Convert.unpackD(d.buf, 0), 1e-12);
    assertEquals(start2*1e-6, nxm.sys.lib.Convert.unpackD(d.buf, 32), 1e-12);
    // Bytes 12-15 hold the bit count: 8*10 + 16 = 96, the 10 data bytes plus 16 for sync and PID.
    assertEquals(8*10+16, nxm.sys.lib.Convert.unpackL(d.buf, 32+12));    // bits of the DATA0 packet
    assertEquals(start5*1e-6, nxm.sys.lib.Convert.unpackD(d.buf, 4*32), 1e-12);
    // The reset record keeps its length in ms in the same bytes.
    assertEquals(2, nxm.sys.lib.Convert.unpackL(d.buf, 4*32+12));         // reset length in ms
  }

  /** Writes file name of the 1000 values 0 to 999 (SI) and returns its bytes. */
  static byte[] rampFile(String name) throws Exception {
    double[] v = new double[1000];
    for (int i = 0; i < 1000; i++) v[i] = i;
    write(name, "1000", "SI", 1, v);
    // The .tmp file is the file as written, 512-byte header then 2000 data bytes, 2512 in all;
    // tests compare server bytes against it.
    return Files.readAllBytes(new File(file(name)+".tmp").toPath());
  }

  /** ICERMIF/BG/HTTP on a free port in a shell of its own with the test folder as home, once it serves. */
  static nxm.ice.prim.icermif archiveServer() throws Exception {
    // A second NeXtMidas shell with its home set to dir, so the /Archive paths resolve to the
    // test's files.
    nxm.sys.lib.NeXtMidas nmH = new nxm.sys.lib.NeXtMidas(new nxm.sys.lib.Terminal(), nxm.sys.lib.NeXtMidas.ALWAYS_CALL_SHELL_OPEN, "-path=SYS,DSP,ICE", "-aux.home="+dir);
    // Port 0 asks for any free port; the real one comes from getServer().getPort().
    nxm.ice.prim.icermif r = (nxm.ice.prim.icermif)nmH.runCommand("ICERMIF/BG/HTTP 0 \"\"");
    // Polls up to 100 times at 50 ms (5 s) and returns even if no server appears, leaving
    // getServer() null for the caller.
    for (int i = 0; i < 100 && r.getServer() == null; i++) Thread.sleep(50);
    return r;
  }

  @Test public void icermifArchiveImportAnswersItsHeaderAndEndsWithTheBody() throws Exception {
    byte[] f = rampFile("imsrc");
    nxm.ice.prim.icermif r = archiveServer();
    try {
      try (java.net.Socket s = new java.net.Socket("localhost", r.getServer().getPort())) {
        s.setSoTimeout(10000);
        // the header claims 2000 data bytes; the client sends 1000 of them and ends its body
        s.getOutputStream().write("PUT /Archive/Import/imdst HTTP/1.0\r\n\r\n".getBytes());
        // 1512 bytes: the 512-byte header plus 1000 of the 2000 data bytes that header describes.
        s.getOutputStream().write(f, 0, 1512);
        // Shutting down output ends the body, so the server meets end of stream short of the
        // length the header gives.
        s.shutdownOutput();
        byte[] b = s.getInputStream().readAllBytes();
        String t = new String(b, "ISO-8859-1");
        // h is the first byte after the blank line that ends the response headers.
        int h = t.indexOf("\r\n\r\n")+4;
        // the answer is the echoed 512-byte header, and its Content-Length says so
        assertTrue(t.substring(0, h), t.contains("Content-Length: 512\r\n"));
        // The body must be exactly the 512 header bytes that were sent.
        assertArrayEquals(java.util.Arrays.copyOf(f, 512), java.util.Arrays.copyOfRange(b, h, b.length));
      }
    } finally {
      // FINISH stops the background server even when an assert fails.
      r.setState("FINISH");
    }
  }

  @Test public void iceHServerLaunchesWithoutAMidasContext() throws Exception {
    // Port 0 again; the root page's status line must read 200.
    nxm.ice.net.HServer s = nxm.ice.net.HServer.launch("T", 0);
    try {
      assertTrue(page(s.getPort(), "/").startsWith("HTTP/1.0 200"));
    } finally {
      s.close();
    }
  }

  @Test public void layerTVReadsOutTheSampleUnderTheCursorAndZoomsOutToTheFile() {
    DataFile w = new DataFile(M(), file("tv"), "1000", "SB", BaseFile.OUTPUT);
    // xstart 100, so the sample at index 3 lies at x = 103.
    w.setXStart(100.0);
    w.open();
    nxm.sys.lib.Data d = w.getDataBuffer(10);
    // Only sample 3 is set to 1.
    d.setD(3, 1);
    w.write(d, 10);
    w.close();
    DataFile df = open("tv");
    nxm.ice.libg.LayerTV tv = new nxm.ice.libg.LayerTV();
    tv.setFile(df, null, null);
    tv.getData(0);
    nxm.sys.lib.Position p = new nxm.sys.lib.Position();
    // x = 103.5 falls inside sample 3.
    p.x = 103.5; p.y = 0.5;
    // the sample at x=103 (index 3 from the file's start at 100)
    assertEquals(" TV (Bit0=1)", tv.getReadOut(p));
    tv.findRange();
    tv.findFullRange();
    // The full range must end at 110: xstart 100 plus 10 samples.
    assertEquals(110, tv.fx2, 0);
    df.close();
  }

  @Test public void icermifLinksTwoShellsOnLoopback() throws Exception {
    int portA, portB;
    // Two free ports from the system, released again for the two ICERMIF commands.
    try (java.net.ServerSocket a = new java.net.ServerSocket(0); java.net.ServerSocket b = new java.net.ServerSocket(0)) {
      portA = a.getLocalPort(); portB = b.getLocalPort();
    }
    nxm.sys.lib.NeXtMidas nmB = new nxm.sys.lib.NeXtMidas(new nxm.sys.lib.Terminal(), nxm.sys.lib.NeXtMidas.ALWAYS_CALL_SHELL_OPEN, "-path=SYS,DSP,ICE");
    // A MessageQueue registered as INBOX in B's registry; /MSGID=INBOX has B's icermif pass what
    // it receives there.
    nxm.sys.lib.MessageQueue inbox = new nxm.sys.lib.MessageQueue(nmB.getMidasContext(), null);
    nmB.getMidasContext().registry.put("INBOX", inbox);
    nxm.sys.lib.Command rb = nmB.runCommand("ICERMIF/BG/MSGID=INBOX "+portB+" \"HELLO\"");
    // A runs in the test shell nm, links to B on portB and registers the remote as PEER.
    nxm.sys.lib.Command ra = nm.runCommand("ICERMIF/BG "+portA+" \"\" {HOST=localhost,PORT="+portB+",ID=PEER}");
    try {
      nxm.sys.net.Rmif.Remote peer = null;
      // Polls up to 100 times at 50 ms until PEER is a Remote and opened.
      for (int i = 0; i < 100 && (peer == null || !peer.isOpened()); i++) {
        Thread.sleep(50);
        Object o = M().registry.get("PEER");
        if (o instanceof nxm.sys.net.Rmif.Remote) peer = (nxm.sys.net.Rmif.Remote)o;
      }
      assertTrue("link not opened: "+peer, peer != null && peer.isOpened());
      // SET goes out as an rmif SET packet; B's icermif hands it to its message handler
      run("MESSAGE SEND ID=PEER NAME=SET INFO=5 DATA={FOO=42}");
      nxm.sys.lib.Message m = null;
      // Takes messages from the inbox until a SET comes or 100 tries pass; any other message taken
      // is dropped.
      for (int i = 0; i < 100 && (m == null || !m.name.equals("SET")); i++) {
        m = inbox.get();
        if (m == null) Thread.sleep(50);
      }
      assertNotNull(m);
      assertEquals("SET", m.name);
      assertEquals(5, m.info);
      assertTrue(""+m.data, (""+m.data).contains("FOO=42"));
      // a GET given to A's icermif for the remote goes out as an rmif GET packet
      ra.processMessage(new nxm.sys.lib.Message("GET", 7, new nxm.sys.lib.Table("{BAR=9}"), peer, null));
      m = null;
      for (int i = 0; i < 100 && (m == null || !m.name.equals("GET")); i++) {
        m = inbox.get();
        if (m == null) Thread.sleep(50);
      }
      assertEquals("GET", m.name);
      assertEquals(7, m.info);
      assertTrue(""+m.data, (""+m.data).contains("BAR=9"));
    } finally {
      // Both background commands are stopped even when an assert fails.
      ra.setState("FINISH");
      rb.setState("FINISH");
    }
  }

  /** GET of a page of a shell's web server: the status line and body. */
  static String page(int port, String path) throws Exception {
    try (java.net.Socket s = new java.net.Socket("localhost", port)) {
      // An HTTP/1.0 request, so readAllBytes returns once the server has answered and closed.
      s.getOutputStream().write(("GET "+path+" HTTP/1.0\r\n\r\n").getBytes());
      String r = new String(s.getInputStream().readAllBytes());
      // Returns the status line, a space, then the body; the headers between them are dropped.
      return r.substring(0, r.indexOf('\r'))+" "+r.substring(r.indexOf("\r\n\r\n")+4);
    }
  }

  @Test public void icermifMessagePageReachesMacroAfterSet() throws Exception {
    int portA, portB;
    try (java.net.ServerSocket a = new java.net.ServerSocket(0); java.net.ServerSocket b = new java.net.ServerSocket(0)) {
      portA = a.getLocalPort(); portB = b.getLocalPort();
    }
    // B's macro takes the SET, then the message of the web page, then ends its web server
    File mm = new File(dir, "webb.mm");
    // The macro starts an ICERMIF web server with ID WEBB, waits for SET and then AFTER, and then
    // sends EXIT to WEBB.
    Files.write(mm.toPath(), String.join("\n", "startmacro",
        "  ICERMIF/BG/HTTP/MSGID=MAIN/ID=WEBB "+portB+" \"\"",
        "  message getnw m NAME=SET /wait=30",
        "  message getnw m NAME=AFTER /wait=30",
        "  message send id=WEBB name=EXIT",
        "endmacro", "").getBytes());
    nxm.sys.lib.NeXtMidas nmB = new nxm.sys.lib.NeXtMidas(new nxm.sys.lib.Terminal(), nxm.sys.lib.NeXtMidas.ALWAYS_CALL_SHELL_OPEN, "-path=SYS,DSP,ICE");
    // The macro runs on a daemon thread, so a macro that never ends does not keep the JVM alive.
    Thread tB = new Thread(() -> nmB.runCommand("%webb /MFN="+mm.getPath()));
    tB.setDaemon(true);
    tB.start();
    String r = "";
    // Retries until the page answers 200; an IOException means the server is not up yet. BEFORE
    // goes out while the macro still waits for SET.
    for (int i = 0; i < 100 && !r.startsWith("HTTP/1.0 200"); i++) {
      Thread.sleep(100);
      try { r = page(portB, "/Message/?{NAME=BEFORE}"); } catch (java.io.IOException e) { }
    }
    assertTrue(r, r.endsWith("MSG?{NAME=BEFORE}"));
    nxm.sys.lib.Command ra = nm.runCommand("ICERMIF/BG "+portA+" \"\" {HOST=localhost,PORT="+portB+",ID=PEER}");
    try {
      for (int i = 0; i < 100 && !(M().registry.get("PEER") instanceof nxm.sys.net.Rmif.Remote
                                   && ((nxm.sys.net.Rmif.Remote)M().registry.get("PEER")).isOpened()); i++) Thread.sleep(50);
      run("MESSAGE SEND ID=PEER NAME=SET INFO=5 DATA={FOO=42}");
      // One second for SET to reach the macro before AFTER is sent.
      Thread.sleep(1000);
      r = page(portB, "/Message/?{NAME=AFTER,INFO=3}");
      assertTrue(r, r.startsWith("HTTP/1.0 200") && r.endsWith("MSG?{NAME=AFTER,INFO=3}"));
      // The thread ends only when the macro has taken both messages; join waits up to 10 s.
      tB.join(10000);
      assertFalse("B's macro did not take both messages", tB.isAlive());
      Thread.sleep(500);
      // Once EXIT has run, the connection must fail; r becomes "closed" only on an IOException.
      try { r = page(portB, "/Message/?{NAME=LATE}"); } catch (java.io.IOException e) { r = "closed"; }
      assertEquals("closed", r);
    } finally {
      ra.setState("FINISH");
    }
  }

  @Test public void icermifHomePageAfterValuedSwitch() throws Exception {
    // /ID and /HOMEPAGE carry values and /HTTP sits between them; port 0 picks a free port.
    nxm.sys.lib.Command r = nm.runCommand("ICERMIF/BG/ID=H4WEB/HTTP/HOMEPAGE=/Files/h4.html/PARTNERS=1 0 \"\"");
    try {
      for (int i = 0; i < 100 && ((nxm.ice.prim.icermif)r).getServer() == null; i++) Thread.sleep(50);
      // The ID must come from /ID=H4WEB, though it is followed by more switches.
      assertEquals("H4WEB", r.getID());
      String p = page(((nxm.ice.prim.icermif)r).getServer().getPort(), "/");
      assertTrue(p, p.contains("src='/Files/h4.html'"));
      // the header links the partner servers of /PARTNERS (0 and 1 of the port's group of ten)
      p = page(((nxm.ice.prim.icermif)r).getServer().getPort(), "/header");
      assertTrue(p, p.contains("target='_top'>0</a>-<a") && p.contains("target='_top'>1</a>"));
    } finally {
      r.setState("FINISH");
    }
  }

  @Test public void icertmonFollowsRamDiskFile() throws Exception {
    // a RAM disk file (its data on the card's RAM disk, here the stand-in that the ICE tree names) of 4 blocks of 1000 bytes
    File rd = Files.createTempDirectory("ramd").toFile();
    String name = rd.getPath()+"/rt.tmp{RG=RAMD}";
    DataFile df = new DataFile(M(), name, "1000", "SB", BaseFile.OUTPUT);
    df.setDetached(1);
    df.open();
    // 4000 SB bytes: four blocks of 1000.
    df.write(df.getDataBuffer(4000), 4000);
    df.close();
    // 4000 / 1500 is not whole, so the monitor refuses /TL=1500.
    String t = run("ICERTMON IN="+name+" /TL=1500");
    assertTrue(t, t.contains("Input file length must be a multiple of the transfer length"));
    // the card's writer moves the in-byte pointer of the header on: the monitor takes whole blocks
    java.io.PrintStream out0 = System.out;
    java.io.ByteArrayOutputStream cap = new java.io.ByteArrayOutputStream();
    try (java.io.RandomAccessFile h = new java.io.RandomAccessFile(new File(rd, "rt.tmp"), "rw")) {
      System.setOut(new java.io.PrintStream(cap, true));
      nxm.sys.lib.Command mon = null;
      // The in pointer moves to 500, 2500 and then 5500; 5500 is past the 4000-byte RAM disk, so
      // the monitor must wrap.
      for (double in : new double[]{500, 2500, 5500}) {
        byte[] b = new byte[8];
        nxm.sys.lib.Convert.packD(b, 0, in);      // in the header rep (this machine's)
        // The in pointer sits at byte 80 of the header; each value overwrites the last there.
        h.seek(80);
        h.write(b);
        // The monitor starts only after the first pointer is in place, then keeps running in the
        // background.
        if (mon == null) mon = nm.runCommand("ICERTMON/BG IN="+name+" /TL=1000");
        Thread.sleep(300);
      }
      // Waits up to 2.5 s for optr=1194, the last line expected.
      for (int i = 0; i < 50 && !cap.toString().contains("optr=1194"); i++) Thread.sleep(50);
      mon.setState("FINISH");
    } finally { System.setOut(out0); }
    String p = cap.toString();
    // The offsets print in hex: 1f4 = 500, 5dc = 1500, 9c4 = 2500, dac = 3500, 157c = 5500, 1194 =
    // 4500. With the pointer at 2500 the blocks at 500 and 1500 are whole, and the block at 2500
    // only becomes whole once it reaches 5500.
    assertTrue(p, p.contains("voff=1f4 optr=1f4 iptr=9c4"));
    assertTrue(p, p.contains("voff=5dc optr=5dc iptr=9c4"));
    assertFalse(p, p.contains("optr=9c4 iptr=9c4"));             // the third block is not complete yet
    assertTrue(p, p.contains("voff=9c4 optr=9c4 iptr=157c"));
    assertTrue(p, p.contains("voff=dac optr=dac iptr=157c"));
    assertTrue(p, p.contains("voff=1f4 optr=1194 iptr=157c"));    // wraps at the end of the RAM disk
  }

  /**
   * Returns a new array of x times s, rounded to whole numbers; x itself is left as it is.
   */
  static double[] scale(double[] x, double s) {
    double[] y = new double[x.length];
    for (int i = 0; i < x.length; i++) y[i] = Math.round(x[i]*s);
    return y;
  }

  @Test public void icediffSeeksInShortBuffersAndAllCountsOnlyDifferences() {
    // file 2 is file 1 seven samples late, with 2 samples changed; /TL=100 is less than 3*64 atoms
    double[] a = noise(1000, 3), b = new double[1000];
    // b[7..999] = a[0..992]; b[0..6] stay 0.
    System.arraycopy(a, 0, b, 7, 993);
    // b[507] and b[807] replace a[500] and a[800].
    b[507] = 9; b[807] = 9;
    write("sa", "1000", "SF", 1, a);
    write("sb", "1000", "SF", 1, b);
    run("ICEDIFF IN1="+file("sa")+" IN2="+file("sb")+" OUT="+file("sd")+" /TL=100 /STAT=NDIFF");
    // Once aligned by the 7-sample shift, only the 2 changed samples count.
    assertEquals(2, M().results.getL("NDIFF"));
    // /ALL: no alignment, every one of the 20 differences counted and shown (more than /SHOW=16)
    double[] c = a.clone();
    // c differs from a at 3, 43, ..., 763: 20 samples.
    for (int i = 0; i < 20; i++) c[40*i+3] += 1;
    write("sc", "1000", "SF", 1, c);
    String t = run("ICEDIFF IN1="+file("sa")+" IN2="+file("sc")+" OUT="+file("sd")+" /ALL /STAT=NDIFF");
    assertEquals(20, M().results.getL("NDIFF"));
    // Splitting with limit -1 gives one more piece than there are " b1=" matches, so 20 matches
    // means every difference was shown.
    assertEquals(20, t.split(" b1=", -1).length-1);
  }

  /** Writes one 1000-bin power spectrum frame (a negative xstart marks it complex). */
  private static void spectrum(String name, double xstart, double xdelta, double[] s) {
    // Type 2000 with frames of 1000 values; one frame is written.
    DataFile df = new DataFile(M(), file(name), "2000", "SF", BaseFile.OUTPUT);
    df.setFrameSize(1000);
    df.setXStart(xstart);
    df.setXDelta(xdelta);
    df.open();
    nxm.sys.lib.Data w = df.getDataBuffer(1);
    for (int i = 0; i < 1000; i++) w.setD(i, s[i]);
    df.write(w, 1);
    df.close();
  }

  @Test public void icemeasureHarmonicsStayInTheBandsOfTheInput() {
    // real, FS 2000: bins 0..999 are 0..999 Hz; 3*420, 2*300+420 and 2*420+300 lie past fs/2
    double[] s = new double[1000];
    java.util.Arrays.fill(s, 1);
    // Tones of 1e6 at 300 Hz and 5e5 at 420 Hz, DC at 1e4, and 50 at 900 Hz, 3*300, on a floor of
    // 1.
    s[0] = 1e4; s[300] = 1e6; s[420] = 5e5; s[900] = 50;
    spectrum("hr", 0, 1, s);
    run("ICEMEASURE FUNC=HARM OUT="+file("hro")+" IN1="+file("hr")+" 2000 10 300 420 3");
    DataFile df = open("hro");
    nxm.sys.lib.Table t = df.getDataTable(0);
    df.close();
    // 3*300 = 900 Hz is in band, where bin 900 holds 50: 10 log10(50), about 16.99 dB.
    assertEquals(10*Math.log10(50), t.getD("H3F1POW"), 0.01);
    // 3*420 = 1260, 2*300+420 = 1020 and 2*420+300 = 1140 Hz all lie past 1000 Hz, so they get no
    // keys.
    assertNull(t.get("H3F2POW"));
    assertNull(t.get("I3CPOW"));
    assertNull(t.get("I3DPOW"));
    // complex, FS 2000: bin k is 2k-1000 Hz; the largest spur, in bin 750, is at 500 Hz
    java.util.Arrays.fill(s, 1);
    s[600] = 1e6; s[350] = 5e5; s[750] = 300;
    // xstart -1000 with delta 2 maps bin k to 2k-1000 Hz: bin 600 is 200 Hz, bin 350 is -300 Hz,
    // bin 750 is 500 Hz.
    spectrum("hc", -1000, 2, s);
    run("ICEMEASURE FUNC=HARM OUT="+file("hco")+" IN1="+file("hc")+" 2000 10 200 -300 2");
    df = open("hco");
    t = df.getDataTable(0);
    df.close();
    assertEquals(500, t.getL("MAXSPURFREQ"));
  }

  @Test public void icepaDecodesAPacketOfMoreThan256Bytes() throws Exception {
    java.io.ByteArrayOutputStream o = new java.io.ByteArrayOutputStream();
    for (int s = 0; s < 100; s++) o.write(0x20);
    int[] data = new int[600];
    // 600 data bytes, each (i*37 + 11) mod 256.
    for (int i = 0; i < 600; i++) data[i] = (i*37+11) & 0xff;
    usbPacket(o, 0xC3, data);                           // DATA0, cut at 0x1000 bits
    usbPacket(o, 0xD2);                                 // ACK
    byte[] b = o.toByteArray();
    double[] v = new double[b.length];
    for (int i = 0; i < b.length; i++) v[i] = b[i];
    write("usbbig", "1000", "SB", 1e-6, v);
    run("ICEPA IN="+file("usbbig")+" OUT="+file("usbbigpa")+" MODE=USB2FS");
    DataFile df = open("usbbigpa");
    // Two records: the DATA0 and the ACK.
    assertEquals(2.0, df.getSize(), 0);
    nxm.sys.lib.Table t = df.getDataTable(0);
    df.close();
    assertEquals("DATA0", t.getS("TYPE").trim());
    // The first 4 data bytes are 11, 48, 85 and 122, or 0B 30 55 7A in hex.
    assertEquals("0B30557A", t.getS("DATA").trim());
  }

  @Test public void icemeasureCharacterizesEachFrame() {
    // two frames of 1000 bins at 1 Hz per bin: floor 1 and 2, tone at 300 Hz, one spur each
    DataFile df = new DataFile(M(), file("spec"), "2000", "SF", BaseFile.OUTPUT);
    df.setFrameSize(1000);
    df.open();
    nxm.sys.lib.Data w = df.getDataBuffer(2);
    // Floor 1 in frame 0 and 2 in frame 1.
    for (int i = 0; i < 2000; i++) w.setD(i, (i < 1000)? 1 : 2);
    // Frame 0 has a tone of 1000 at bin 300 and a spur of 10 at 600; frame 1 has a tone of 4000 at
    // bin 300 (1300-1000) and a spur of 50 at bin 700.
    w.setD(300, 1000); w.setD(600, 10); w.setD(1300, 4000); w.setD(1700, 50);
    df.write(w, 2);
    df.close();
    run("ICEMEASURE FUNC=CHAR OUT="+file("mo")+" IN1="+file("spec")+" 2000 0.8 10 300");
    df = open("mo");
    assertEquals(2.0, df.getSize(), 0);
    nxm.sys.lib.Table t0 = df.getDataTable(0), t1 = df.getDataTable(1);
    df.close();
    // SNR 10 log10(1000/1) = 30 and SFDR 10 log10(1000/10) = 20.
    assertEquals(30, t0.getD("SNR"), 1e-9);
    assertEquals(20, t0.getD("SFDR"), 1e-9);
    assertEquals(600, t0.getD("MAXSPURFREQ"), 1e-9);
    // Frame 1: SNR 10 log10(4000/2), about 33.01, and SFDR 10 log10(4000/50), about 19.03.
    assertEquals(10*Math.log10(2000), t1.getD("SNR"), 1e-9);
    assertEquals(10*Math.log10(80), t1.getD("SFDR"), 1e-9);
    assertEquals(700, t1.getD("MAXSPURFREQ"), 1e-9);
  }

  @Test public void icediffReadsAllOfAnAcquiredPacketFile() throws Exception {
    // 4 ICE packets of a 64-byte header and 500 SI samples; the plain file differs at 3 samples
    byte[] b = new byte[1064];
    // Bytes 8-9 give 0x01f4 = 500 elements, low byte first, and bytes 20-21 the format SI.
    b[8] = (byte)0xf4; b[9] = 1; b[18] = 'E'; b[19] = 2; b[20] = 'S'; b[21] = 'I';
    double[] v = new double[2000];
    // v repeats every 500: (i%500)*7 - 1500 runs from -1500 to 1993, inside 16 bits.
    for (int i = 0; i < 2000; i++) v[i] = (i % 500) * 7 - 1500;
    // The packet's data is the first 500 values, low byte first.
    for (int i = 0; i < 500; i++) { b[64+2*i] = (byte)v[i]; b[65+2*i] = (byte)((int)v[i] >> 8); }
    // The plain file differs at 1000, 1500 and 1999, all past the first packet's 500.
    v[1000] = 1; v[1500] = 2; v[1999] = 3;
    write("plain", "1000", "SI", 1, v);
    final boolean[] stop = {false};
    Thread sender = new Thread(() -> {
      try (java.net.DatagramSocket ds = new java.net.DatagramSocket()) {
        // The same packet b goes out every 2 ms until stop is set.
        for (int k = 0; !stop[0] && k < 20000; k++, Thread.sleep(2))
          ds.send(new java.net.DatagramPacket(b, b.length, java.net.InetAddress.getLoopbackAddress(), 35311));
      } catch (Exception e) { throw new RuntimeException(e); }
    });
    sender.start();
    try {
      run("ICENET FUNC=ACQ ADDR=udp:127.0.0.1:35311/127.0.0.1:35312 FILE="+file("acq4")+" SIZE=4000");
    } finally { stop[0] = true; sender.join(); }
    run("ICEDIFF IN1="+file("acq4")+" IN2="+file("plain")+" /STAT=ANDIFF");
    // ANDIFF must find all 3, so the whole acquired file is compared, not just its first packet.
    assertEquals(3, M().results.getL("ANDIFF"));
  }

  @Test public void icediffTakesAHexMaskAsItsBits() {
    // 0x1230 and 0x1231 differ only in bit 0, and so do -2 and -1 (0xFFFFFFFE and 0xFFFFFFFF); the
    // mask 0xFFFFFFF0 clears the low 4 bits, so NDIFF must be 0.
    write("m1", "1000", "SI", 1, new double[] {0x1230, 7, -2, 100});
    write("m2", "1000", "SI", 1, new double[] {0x1231, 7, -1, 100});
    run("ICEDIFF IN1="+file("m1")+" IN2="+file("m2")+" /MASK=0xFFFFFFF0 /STAT=NDIFF");
    assertEquals(0, M().results.getL("NDIFF"));
  }

  @Test public void icemeasureNotchTakesItsBins() {
    // 1000 bins, 1 Hz each (FS 2000, real): notch bins 100-249 and 750-899 (NBW 800 less the 500 Hz
    // core), the bins out to FBW 0.9 (50-99, 899-949) around them, the tone in the core
    double[] s = new double[1000];
    // 5 outside bins 100..899, 500 in 100..249, 1e4 in 250..749 and 300 in 750..899.
    for (int i = 0; i < 1000; i++) s[i] = (i < 100 || i >= 900)? 5 : (i < 250)? 500 : (i < 750)? 1e4 : 300;
    DataFile in = new DataFile(M(), file("notch"), "2000", "SF", BaseFile.OUTPUT);
    in.setFrameSize(1000);
    in.open();
    nxm.sys.lib.Data w = in.getDataBuffer(1);
    for (int i = 0; i < 1000; i++) w.setD(i, s[i]);
    in.write(w, 1);
    in.close();
    run("ICEMEASURE FUNC=NOTCH OUT="+file("no")+" IN1="+file("notch")+" 2000 800 0.9");
    DataFile df = open("no");
    nxm.sys.lib.Table t = df.getDataTable(0);
    df.close();
    assertEquals(10*Math.log10(5), t.getD("MEDIAN"), 1e-4);
    assertEquals(10*Math.log10(300), t.getD("NOTCH"), 1e-4);
    // TONE is 10 log10(1e4) = 40.
    assertEquals(40, t.getD("TONE"), 1e-4);
  }

  @Test public void icediffComparesNoBytePastTheLastSample() {
    double[] a = new double[2000];
    for (int i = 0; i < 2000; i++) a[i] = i;
    write("p1", "1000", "SI", 1, a);
    // p2 lacks the last sample; comparing it with p1 must still give 0 differences.
    write("p2", "1000", "SI", 1, java.util.Arrays.copyOf(a, 1999));
    run("ICEDIFF IN1="+file("p1")+" IN2="+file("p2")+" /STAT=NDIFF");
    assertEquals(0, M().results.getL("NDIFF"));
    a[1500] = -7;
    write("p3", "1000", "SI", 1, a);
    // /TL=999 splits 2000 samples into buffers of 999, 999 and 2; the change at 1500 must count
    // once.
    run("ICEDIFF IN1="+file("p1")+" IN2="+file("p3")+" /TL=999 /STAT=NDIFF");
    assertEquals(1, M().results.getL("NDIFF"));
  }

  @Test public void icermifArchiveExportResumesAtItsRange() throws Exception {
    byte[] f = rampFile("ex");
    nxm.ice.prim.icermif r = archiveServer();
    try {
      try (java.net.Socket s = new java.net.Socket("localhost", r.getServer().getPort())) {
        // Range: 1000 is a bare byte offset into the stored stream.
        s.getOutputStream().write("GET /Archive/Export/ex HTTP/1.0\r\nRange: 1000\r\n\r\n".getBytes());
        byte[] b = s.getInputStream().readAllBytes();
        int h = new String(b, "ISO-8859-1").indexOf("\r\n\r\n")+4;
        // the data from byte 1000 of the stream (header and data) on, not from the data's start
        assertArrayEquals(java.util.Arrays.copyOfRange(f, 1000, f.length), java.util.Arrays.copyOfRange(b, h, b.length));
      }
    } finally {
      r.setState("FINISH");
    }
  }

  @Test public void icermifArchiveDataFileResumesAtItsRange() throws Exception {
    // The name holds parentheses, which must pass unchanged through the /Archive path.
    byte[] f = rampFile("rs(1)");
    nxm.ice.prim.icermif r = archiveServer();
    try {
      for (int at : new int[] { 100, 1000 }) {   // within the header, and within the data
        try (java.net.Socket s = new java.net.Socket("localhost", r.getServer().getPort())) {
          s.getOutputStream().write(("GET /Archive/rs(1) HTTP/1.0\r\nRange: "+at+"\r\n\r\n").getBytes());
          byte[] b = s.getInputStream().readAllBytes();
          int h = new String(b, "ISO-8859-1").indexOf("\r\n\r\n")+4;
          // Each answer must be the stored bytes from its offset to the end.
          assertArrayEquals("at "+at, java.util.Arrays.copyOfRange(f, at, f.length), java.util.Arrays.copyOfRange(b, h, b.length));
        }
      }
    } finally {
      r.setState("FINISH");
    }
  }

  @Test public void icejvmLoadsAConstantOfAWidePoolIndex() throws Exception {
    // 100 methods put the constant 123456 past pool index 255: javac loads it with ldc_w
    StringBuilder src = new StringBuilder("public class Wide extends nxm.ice.lib.IceJVM {\n");
    // 100 methods f0..f99, each returning x plus its number.
    for (int i = 0; i < 100; i++) src.append("static int f"+i+"(int x) { return x+"+i+"; }\n");
    src.append("public static void run() { for (;;) { maddr = 0xfd000000; int op = mdata; if (op <= 0) continue;\n"
        +"int x = mdata, y = mdata, r = 0;\n");
    // op 20..119 calls f(op-20).
    for (int i = 0; i < 100; i++) src.append("if (op == "+(i+20)+") r = f"+i+"(x);\n");
    // op 1 gives x + 123456; the result goes to mdata, followed by -op.
    src.append("if (op == 1) r = x + 123456;\nmdata = r; maddr = 0xfd000000; mdata = -op; } } }\n");
    File d = Files.createTempDirectory("wide").toFile();
    Files.write(new File(d, "Wide.java").toPath(), src.toString().getBytes());
    // Compiled with the test's class path so IceJVM resolves.
    javax.tools.ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", System.getProperty("java.class.path"), "-d", d.getPath(), new File(d, "Wide.java").getPath());
    run("ICEJVM JCF=file:"+d.getPath()+"/Wide JLF="+file("wide"));
    String t = run("ICEJVM/CORE JLF="+file("wide.prm"));
    // 456 + 123456 = 123912.
    assertTrue(t, t.contains("Op 1 :  456 + 123 = 123912"));
    // Op 100 calls f80: 456 + 80 = 536.
    assertTrue(t, t.contains("Op 100 :  456 ? 123 = 536"));
  }

  @Test public void icejvmPassesAnArrayArgumentAsOneWord() throws Exception {
    // f takes ([II)I: two words on the stack, so the core must pop two, not three
    String src = "public class Arr extends nxm.ice.lib.IceJVM {\n static int[] tab;\n"
        +" static int f(int[] t, int x) { return x + 7; }\n"
        +" public static void run() { for (;;) { maddr = 0xfd000000; int op = mdata; if (op <= 0) continue;\n"
        +" int x = mdata, y = mdata; mdata = f(tab, x) + y; maddr = 0xfd000000; mdata = -op; } } }\n";
    File d = Files.createTempDirectory("arr").toFile();
    Files.write(new File(d, "Arr.java").toPath(), src.getBytes());
    javax.tools.ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", System.getProperty("java.class.path"), "-d", d.getPath(), new File(d, "Arr.java").getPath());
    run("ICEJVM JCF=file:"+d.getPath()+"/Arr JLF="+file("arr"));
    String t = run("ICEJVM/CORE JLF="+file("arr.prm"));
    // f(tab, x) + y = 456 + 7 + 123 = 586.
    assertTrue(t, t.contains("Op 1 :  456 + 123 = 586"));
  }

  @Test public void icejvccHandlesEveryAccessCodeAndDeclaresBCIIOO() throws Exception {
    File d = Files.createTempDirectory("jvcc2").toFile();
    // handleAuto "put=io" gives codes i and o to put's arguments a and b, and BUFCFG is set to
    // BCIIOO.
    String src = "package nxm.ice.core;\nimport nxm.ice.lib.Core;\nimport nxm.ice.lib.CoreFactory;\n"
        +"public class TWO extends CoreFactory {\n  public static final int BUFCFG=BCIIOO;\n"
        +"  public static class Mix {\n    int acc;\n    public void put (int a, int b) {\n      acc = a + b;\n    }\n"
        +"    public final static String handleAuto = \"put=io\";\n  }\n"
        +"  public static class CORE extends Core {\n    public int process (Stream si, Stream so) {\n      return 0;\n    }\n  }\n}\n";
    Files.write(new File(d, "TWO.jv").toPath(), src.getBytes());
    run("ICEJVCC IN="+new File(d, "TWO").getPath());
    String java = new String(Files.readAllBytes(new File(d, "TWO.java").toPath()));
    // no thread count after the codes: the last code, o, is b's
    assertTrue(java, java.contains("handleArgs = \"i:put_ena,i:int:a,o:int:b\";"));
    String sv = new String(Files.readAllBytes(new File(d, "TWO.sv").toPath()));
    // The Verilog form must keep BUFCFG=BCIIOO and declare BCIIOO=5.
    assertTrue(sv, sv.contains("BUFCFG=BCIIOO") && sv.contains("BCIIOO=5"));
  }
}
