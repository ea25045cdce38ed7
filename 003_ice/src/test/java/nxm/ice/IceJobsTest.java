package nxm.ice;

import static nxm.ice.IceShell.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

import nxm.ice.lib.Core;
import nxm.ice.lib.CoreComponent.Stream;
import nxm.sys.lib.Args;
import nxm.sys.lib.DataFile;

/**
 * The ICE jobs run by name through the shell (ICE tree on the path), and cores made by the core
 * factory on the JVM.
 */
public class IceJobsTest {

  @BeforeClass public static void setUp() throws Exception { start(); }

  /** Runs a core made by the core factory (JVM implementation) from one file into another. */
  static Core runCore(String name, String in, String out, String outFormat, Object... keys) {
    Args a = new Args(M(), name+" /CORE=JVM", name, "ICE", 'P', "0", null);
    Core c = Core.forName(name, a);
    for (int i = 0; i < keys.length; i += 2) {
      Object v = keys[i+1];
      if (v instanceof Integer) c.set((String)keys[i], (Integer)v);
      else if (v instanceof Double) c.set((String)keys[i], (Double)v);
      else c.set((String)keys[i], (String)v);
    }
    c.open();
    DataFile di = null;
    if (in != null) di = open(in);
    DataFile dout = new DataFile(M(), file(out), "1000", outFormat, 2);
    dout.open();
    Stream si = new Stream(1<<16), so = new Stream(1<<16);
    for (int pass = 0; pass < 100000; pass++) {
      int n = (di == null)? -1 : c.load(si, di);
      c.process(si, so);
      c.unload(so, dout);
      if (n < 0 && (di != null || dout.getSize() >= 8192) ) break;
    }
    c.close();
    if (di != null) di.close();
    dout.close();
    return c;
  }

  @Test public void icediffReportsDifferences() {
    double[] a = noise(5000, 1), b = a.clone();
    b[1000] += 0.5; b[4000] -= 0.25; b[4001] = 7;
    write("d1", "1000", "SF", 1, a);
    write("d2", "1000", "SF", 1, b);
    run("ICEDIFF IN1="+file("d1")+" IN2="+file("d2")+" OUT="+file("dd")+" /STAT=NDIFF");
    assertEquals(3, M().results.getL("NDIFF"));
    run("ICEDIFF IN1="+file("d1")+" IN2="+file("d1")+" OUT="+file("dd0")+" /STAT=NDIFF");
    assertEquals(0, M().results.getL("NDIFF"));
  }

  @Test public void icejvmBuildsLoadFileAndRunsIt() {
    String t = run("ICEJVM JCF=nxm.ice.lib.IceJVMFat JLF="+file("fat"));
    DataFile df = open("fat.prm");
    int codelen = df.keywords.getL("CODELEN", -1);
    assertTrue("CODELEN="+codelen, codelen > 64);
    assertEquals(codelen, (int)df.getSize());
    df.close();
    double[] v = read("fat.prm");
    // class header: invokestatic of run() at byte 1, marked
    assertEquals(0xb8, ((int)v[1]) & 0xff);
    t = run("ICEJVM/CORE JLF="+file("fat.prm"));
    assertTrue(t, t.contains("Op 1 :  456 + 123 = 579"));
    assertTrue(t, t.contains("Op 4 :  45600 / 123 = 370"));
    assertTrue(t, t.contains("Op 10 :  123 ++ 456 = 579"));
    assertFalse(t, t.contains("expect="));
  }

  @Test public void cfirFiltersWithItsEqTaps() {
    double[] x = noise(2048, 2);
    for (int i = 0; i < x.length; i++) x[i] = Math.round(x[i]*8000);
    write("cfin", "1000", "CI", 1e-6, x);
    runCore("CFIR", "cfin", "cfout", "CI", "EQ", 6);
    double[] y = read("cfout"), c = nxm.ice.core.CFIR.EQFILT_6DB;
    assertEquals(x.length, y.length);
    // y[m] = sum over taps t of c[t]*x[m-t] (complex), on the 16-bit scale
    for (int m = 30; m < 1024; m++) {
      double re = 0, im = 0;
      for (int t = 0; t < c.length/2; t++) {
        double xr = x[2*(m-t)], xi = x[2*(m-t)+1];
        re += c[2*t]*xr - c[2*t+1]*xi;
        im += c[2*t]*xi + c[2*t+1]*xr;
      }
      assertEquals("re "+m, re, y[2*m], 2.0);
      assertEquals("im "+m, im, y[2*m+1], 2.0);
    }
  }

  @Test public void fftCoreModelPassesWords() {
    double[] x = noise(1024, 3);
    write("ffin", "1000", "SL", 1, scale(x, 1e6));
    runCore("FFT", "ffin", "ffout", "SL", "NFFT", 256);
    assertArrayEquals(scale(x, 1e6), read("ffout"), 0.5);
  }

  @Test public void ddcTunesToneToDc() {
    int n = 8192;
    double fs = 1e6, f = 1e5;
    double[] x = new double[2*n];
    for (int i = 0; i < n; i++) {
      x[2*i] = Math.round(16000*Math.cos(2*Math.PI*f*i/fs));
      x[2*i+1] = Math.round(16000*Math.sin(2*Math.PI*f*i/fs));
    }
    write("ddcin", "1000", "CI", 1/fs, x);
    runCore("DDC", "ddcin", "ddcout", "CI", "FS", fs, "FREQ", f, "DEC", 1);
    double[] y = read("ddcout");
    assertTrue(y.length > 4000);
    // after the filter settles the tone sits at 0 Hz: a constant complex value
    for (int i = 2000; i < 4000; i += 2) {
      assertEquals(y[1000], y[i], 40);
      assertEquals(y[1001], y[i+1], 40);
    }
    assertTrue(Math.hypot(y[1000], y[1001]) > 4000);
  }

  @Test public void awgMakesCarrier() {
    runCore("AWG", null, "awgout", "CI", "MOD", "CW", "FS", 1e6, "MIDX", 0.0, "BPW", 0, "FREQ", 1.25e5, "FSYM", 1e4);
    double[] y = read("awgout");
    assertTrue(y.length > 4000);
    // a carrier of 1/8 of the rate: each sample is the one before turned by 45 degrees
    double turn = 0;
    for (int i = 1000; i < 1800; i += 2) {
      double a0 = Math.atan2(y[i+1], y[i]), a1 = Math.atan2(y[i+3], y[i+2]);
      double d = a1-a0;
      while (d > Math.PI) d -= 2*Math.PI;
      while (d < -Math.PI) d += 2*Math.PI;
      turn += Math.abs(d);
    }
    assertEquals(Math.PI/4, turn/400, 0.01);
  }

  @Test public void icejvccCompilesCoreSource() throws Exception {
    File d = Files.createTempDirectory("jvcc").toFile();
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
    String t = run("ICEJVCC IN="+new File(d, "TWICE").getPath());
    String java = new String(Files.readAllBytes(new File(d, "TWICE.java").toPath()));
    assertTrue(java, java.contains("public static class JVM extends CORE"));
    assertTrue(java, java.contains("gain"));
    assertTrue(java, java.contains("so.wrL (v * gain);"));
    // compiled by the Java compiler, and the C and Verilog forms written
    assertTrue(t, new File(d, "TWICE$JVM.class").exists());
    String c = new String(Files.readAllBytes(new File(d, "TWICE.c").toPath()));
    assertTrue(c, c.contains("plan->gain = 2;"));
    String sv = new String(Files.readAllBytes(new File(d, "TWICE.sv").toPath()));
    assertTrue(sv, sv.contains("module TWICE_core"));
  }

  @Test public void icenetAcquiresUdpPackets() throws Exception {
    final boolean[] stop = {false};
    Thread sender = new Thread(() -> {
      try (java.net.DatagramSocket ds = new java.net.DatagramSocket()) {
        byte[] b = new byte[1064];
        for (int k = 0; !stop[0] && k < 20000; k++) {
          for (int i = 0; i < b.length; i++) b[i] = (byte)(i+k);
          b[20] = 'S'; b[21] = 'B';
          ds.send(new java.net.DatagramPacket(b, b.length, java.net.InetAddress.getLoopbackAddress(), 29611));
          Thread.sleep(2);
        }
      } catch (Exception e) { throw new RuntimeException(e); }
    });
    sender.start();
    try {
      run("ICENET FUNC=ACQ ADDR=udp:127.0.0.1:29611/127.0.0.1:29612 FILE="+file("acq")+" SIZE=5000 /TL=1000");
    } finally { stop[0] = true; sender.join(); }
    // the packets land one after the other behind the 512-byte header
    byte[] f = Files.readAllBytes(new File(file("acq")+".tmp").toPath());
    assertEquals(512+5*1064, f.length);
    for (int p = 0; p < 5; p++)
      for (int i = 0; i < 1064; i++)
        if (i != 20 && i != 21) assertEquals("packet "+p+" byte "+i, (byte)(f[512+p*1064]+i), f[512+p*1064+i]);
    assertTrue(new String(f, 0, 512, "ISO-8859-1").contains("PACKET=ICE"));
  }

  @Test public void icemeasureCountsBits() {
    double[] x = new double[2*64];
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
        if ((((int)x[2*i]) >> (3-b) & 1) != 0) nr++;
        if ((((int)x[2*i+1]) >> (3-b) & 1) != 0) ni++;
      }
      assertEquals(re[b], nr, t.getL(re[b]));
      assertEquals(im[b], ni, t.getL(im[b]));
    }
  }

  @Test public void badArgumentsGiveTheCommandsError() {
    write("rtin", "1000", "SF", 1, noise(64, 9));
    String t = run("ICERTMON IN="+file("rtin"));
    assertTrue(t, t.contains("Input file must exist on an ICE RamDisk mount point"));
    t = run("ICEJVM JCF=nxm.ice.lib.IceJVMFat JLF="+file("small")+" /MAXCODE=256");
    assertTrue(t, t.contains("Too large of code section"));
  }

  static double[] scale(double[] x, double s) {
    double[] y = new double[x.length];
    for (int i = 0; i < x.length; i++) y[i] = Math.round(x[i]*s);
    return y;
  }
}
