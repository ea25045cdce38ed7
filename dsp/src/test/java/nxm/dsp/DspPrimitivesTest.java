/*
 * Runs DSP primitives as shell command lines against data files written for each test, then reads
 * their outputs back as double arrays and checks them against values computed in the test. A
 * one-time setup writes a shared real two-tone file and a complex two-tone file, and every
 * low-pass test filters one of them and checks the result through assertLowPassed. Every other
 * test writes its own inputs under its own names, so tests do not share outputs. The pipe tests
 * write a macro with a PIPE ON/OFF block, run it, and usually compare its output with the same
 * primitive run on a whole file. Small helpers take real parts, build reference inverse DFTs and
 * average complex magnitudes.
 */
package nxm.dsp;

import static nxm.dsp.DspShell.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

import nxm.sys.lib.DataFile;

/**
 * Each DSP primitive run by name through the shell (DSP tree on the path) on a data file made for
 * it, and its result checked.
 */
public class DspPrimitivesTest {

  /**
   * Sample spacing in seconds, so the rate is 1 kHz and the folding frequency 1/(2*XD) = 500 Hz,
   * which is the FREQF/FOLD value given in the filter commands.
   */
  static final double XD = 0.001;          // 1 kHz sampling
  /**
   * Length of the shared two-tone files; 4096 leaves margin past sample 2500, the end of the
   * window that assertLowPassed measures.
   */
  static final int N = 4096;

  /**
   * Runs once before any test. The shell is started before the shared files are written, and every
   * test that names twotone or ctwotone depends on those files being written here.
   */
  @BeforeClass public static void setUp() throws Exception {
    start();
    // two tones, 50 Hz (kept) and 300 Hz (removed by a 100 Hz low pass)
    write("twotone", "1000", "SF", XD, add(tone(N, 50, XD, 1), tone(N, 300, XD, 1)));
    // Complex version of the same two tones. "CF" data is interleaved real and imaginary values,
    // which is why its outputs go through real() before checking.
    write("ctwotone", "1000", "CF", XD, add(ctone(N, 50, XD), ctone(N, 300, XD)));
  }

  /** Checks that a filtered two-tone file kept the 50 Hz tone and lost the 300 Hz one. */
  static void assertLowPassed(String name) { assertLowPassed(name, read(name)); }

  /**
   * Takes samples already read, so complex outputs can be reduced with real() first. Amplitude is
   * measured only over samples 500 to 2500, which keeps filter start-up out of the measurement and
   * is the reason more than 2000 samples are required. The 50 Hz tone must keep unit amplitude
   * within 0.1. The 300 Hz tone must fall below 0.02, about 34 dB down.
   */
  static void assertLowPassed(String name, double[] v) {
    assertTrue(name+" too short: "+v.length, v.length > 2000);
    double lo = amp(v, 500, 2500, 50, XD), hi = amp(v, 500, 2500, 300, XD);
    assertEquals(name+" 50 Hz tone", 1.0, lo, 0.1);
    assertTrue(name+" 300 Hz tone left: "+hi, hi < 0.02);
  }

  /**
   * Keeps the even-indexed entries, the real parts of interleaved complex pairs. Integer division
   * drops a trailing odd entry: {1,2,3,4,5} gives {1,3}.
   */
  static double[] real(double[] c) {
    double[] v = new double[c.length/2];
    for (int i = 0; i < v.length; i++) v[i] = c[2*i];
    return v;
  }

  @Test public void dpcoWritesFrequencyAndPhase() {
    // 300 steps starting at 40 Hz with a chirp of 100 Hz per second. OUTFREQ and OUTPHASE each get
    // their own file.
    run("DPCO ELEM=300 DELTA="+XD+" INFREQ=40 INCHIRP=100 OUTFREQ="+file("dpf")+" OUTPHASE="+file("dpp"));
    double[] f = read("dpf"), p = read("dpp");
    // the first frequency is dropped; sample i is 40 Hz plus the chirp at the middle of step i+1
    assertEquals(299, f.length);
    // Expected value 40 + 100*(i+1.5)*XD. For i = 0 this is 40.15, and each step adds 100*XD = 0.1
    // Hz.
    for (int i = 0; i < 299; i++) assertEquals("freq "+i, 40.15 + 0.1*i, f[i], 1e-4);
    // The phase is in degrees. The first step advances by 360 times the mid-step frequency 40.05
    // Hz times XD, which is about 14.418 degrees.
    assertEquals(360*40.05*XD, p[1], 1e-4);
  }

  @Test public void dpcoKeepsItsInputsAcrossTransfers() {
    // A transfer length of 100 splits the 300 elements into three transfers. The frequencies must
    // follow the same formula across those boundaries as in the single-transfer run.
    run("DPCO ELEM=300 DELTA="+XD+" INFREQ=40 INCHIRP=100 OUTFREQ="+file("dptf")+" /TL=100");
    double[] f = read("dptf");
    assertEquals(299, f.length);
    for (int i = 0; i < 299; i++) assertEquals("freq "+i, 40.15 + 0.1*i, f[i], 1e-4);
  }

  @Test public void firwindLowPass() {
    // 128-tap window design with a 100 Hz cutoff at a 500 Hz folding frequency, applied to the
    // real two-tone file by CONVOLVE.
    run("FIRWIND OUT="+file("fw")+" TYPE=LOWPASS NTAP=128 FREQF=500 FREQ1=100");
    run("CONVOLVE IN="+file("twotone")+" IMPULSE="+file("fw")+" OUT="+file("fwout"));
    assertLowPassed("fwout");
  }

  @Test public void firwindComplexSymmetricLowPass() {
    // /CMPLX writes the 128 taps as complex pairs, hence 256 values.
    run("FIRWIND OUT="+file("fwc")+" TYPE=LOWPASS NTAP=128 FREQF=500 FREQ1=100 /CMPLX /FILTER_SYM");
    double[] h = read("fwc");
    assertEquals(256, h.length);
    double[] lo = new double[2], hi = new double[2];
    // Sums h[i]*exp(+j*2*pi*f*i*XD) over the taps at 50 Hz and 300 Hz, the filter's complex
    // response at the two tone frequencies. The real and imaginary parts are expanded by hand.
    for (int i = 0; i < 128; i++) {
      double a = 2*Math.PI*50*i*XD, b = 2*Math.PI*300*i*XD;
      lo[0] += h[2*i]*Math.cos(a) - h[2*i+1]*Math.sin(a); lo[1] += h[2*i]*Math.sin(a) + h[2*i+1]*Math.cos(a);
      hi[0] += h[2*i]*Math.cos(b) - h[2*i+1]*Math.sin(b); hi[1] += h[2*i]*Math.sin(b) + h[2*i+1]*Math.cos(b);
    }
    // Passband gain must be 1 within 0.01. Stopband gain must be below 0.001, 60 dB down.
    assertEquals(1.0, Math.hypot(lo[0], lo[1]), 0.01);
    assertTrue(Math.hypot(hi[0], hi[1]) < 0.001);
  }

  @Test public void firkaisLowPass() {
    // Kaiser design with an explicit 127 taps and 60 dB attenuation, checked through the same
    // convolve path as FIRWIND.
    run("FIRKAIS OUT="+file("fk")+" TYPE=LOWPASS FOLDING=500 FREQUENCY=100 ATTENUATION=60 NTAP=127");
    run("CONVOLVE IN="+file("twotone")+" IMPULSE="+file("fk")+" OUT="+file("fkout"));
    assertLowPassed("fkout");
  }

  @Test public void kaiswindLowPass() {
    // No tap count is given here, so the length comes from the 50 Hz transition band and the 60 dB
    // attenuation.
    run("KAISWIND OUT="+file("kw")+" TYPE=LOWPASS FREQ=100 BW=50 FOLD=500 ATTEN=60");
    run("CONVOLVE IN="+file("twotone")+" IMPULSE="+file("kw")+" OUT="+file("kwout"));
    assertLowPassed("kwout");
  }

  @Test public void kaiswindTakesTheFoldingFrequencyFromInputref() {
    run("KAISWIND OUT="+file("kwr")+" TYPE=LOWPASS FREQ=100 BW=50 FOLD=500 ATTEN=60");
    // FOLD is omitted and the reference file supplies it. The two-tone delta of 0.001 s gives
    // 1/(2*0.001) = 500 Hz, so both designs must match to 1e-7.
    run("KAISWIND OUT="+file("kwi")+" TYPE=LOWPASS FREQ=100 BW=50 INPUTREF="+file("twotone")+" ATTEN=60");
    // The output's delta is the reference file's delta.
    assertEquals(XD, open("kwi").getXDelta(), 1e-12);
    assertArrayEquals(read("kwr"), read("kwi"), 1e-7);
  }

  @Test public void filterLowPass() {
    // Complex filter centred at 0 Hz with a 200 Hz bandwidth, which passes -100 to 100 Hz. The 50
    // Hz tone is kept and the 300 Hz tone is removed.
    run("FILTER INPUT="+file("ctwotone")+" OUTPUT="+file("flout")+" CFREQ=0 BW=200 /FFT=1024");
    assertLowPassed("flout", real(read("flout")));
  }

  @Test public void fdfilterLowPass() {
    run("FIRWIND OUT="+file("fw2")+" TYPE=LOWPASS NTAP=128 FREQF=500 FREQ1=100");
    // Frequency-domain filtering with the same FIR as firwindLowPass. /PAD keeps the output long
    // and aligned enough for the 500 to 2500 window.
    run("FDFILTER IN="+file("twotone")+" FIR="+file("fw2")+" OUT="+file("fdout")+" /NFFT=1024 /PAD");
    assertLowPassed("fdout");
  }

  @Test public void fdfilterPadsComplexInputThroughRealFir() {
    // The FIR {0,0,1} delays by two samples. The 200 values written as "CF" are 100 complex
    // points.
    double[] x = noise(200, 4), h = {0, 0, 1};
    write("fdcin", "1000", "CF", 1, x);
    write("fdrfir", "1000", "SF", 1, h);
    run("FDFILTER IN="+file("fdcin")+" FIR="+file("fdrfir")+" OUT="+file("fdcout")+" /NFFT=64 /PAD");
    double[] y = read("fdcout");
    assertEquals(200, y.length);
    // Two complex samples of delay are four scalars, so y[i] = x[i-4]. The first four scalars are
    // the zero-filled start and are not checked.
    for (int i = 4; i < 200; i++) assertEquals("scalar "+i, x[i-4], y[i], 1e-5);
  }

  @Test public void fdfilterMuxPairsEachOutputWithItsInput() {
    double[] x = noise(300, 24);
    write("fdmin", "1000", "SF", 1, x);
    write("fdmfir", "1000", "SF", 1, new double[] {0, 0, 1});
    // /MUX interleaves each input sample with its filtered output, which doubles the length to
    // 600.
    run("FDFILTER IN="+file("fdmin")+" FIR="+file("fdmfir")+" OUT="+file("fdmout")+" /NFFT=64 /MUX");
    double[] y = read("fdmout");
    assertEquals(600, y.length);
    for (int i = 0; i < 300; i++) {
      assertEquals("input "+i, x[i], y[2*i], 1e-6);
      // The output half is the input delayed by two samples, with zeros where no input exists yet.
      assertEquals("output "+i, i < 2 ? 0 : x[i-2], y[2*i+1], 1e-5);
    }
  }

  @Test public void convolveShiftsByImpulse() {
    double[] x = noise(1000, 1), h = new double[16];
    // A single unit tap at index 7 turns convolution into a pure 7-sample delay.
    h[7] = 1;
    write("cvin", "1000", "SF", XD, x);
    write("cvimp", "1000", "SF", XD, h);
    run("CONVOLVE IN="+file("cvin")+" IMPULSE="+file("cvimp")+" OUT="+file("cvout"));
    double[] y = read("cvout");
    // Full convolution length is 1000+16-1 = 1015.
    assertEquals(1000+16-1, y.length);
    for (int i = 0; i < 1000; i++) assertEquals("sample "+i, x[i], y[i+7], 1e-5);
  }

  @Test public void convolveIntoItsImpulseFileKeepsTheImpulse() {
    double[] h = new double[16];
    h[7] = 1;
    write("cvkeep", "1000", "SF", XD, h);
    // The output names the impulse file itself. The command must refuse, and the impulse must be
    // left exactly as written.
    String t = run("CONVOLVE IN="+file("twotone")+" IMPULSE="+file("cvkeep")+" OUT="+file("cvkeep"));
    assertTrue(t, t.contains("Output file may not override impulse response"));
    assertArrayEquals(h, read("cvkeep"), 0);
  }

  @Test public void correlateFindsLag() {
    double[] x = noise(2000, 2), h = new double[100];
    // The impulse is x[345..444], so the correlation peaks at lag 345.
    System.arraycopy(x, 345, h, 0, 100);
    write("crin", "1000", "SF", 1, x);
    write("crimp", "1000", "SF", 1, h);
    run("CORRELATE IN="+file("crin")+" IMPULSE="+file("crimp")+" OUT="+file("crout"));
    double[] y = read("crout");
    assertEquals(2000+100-1, y.length);
    // output starts at lag -(100-1)
    assertEquals(345, argmax(y)-99);
  }

  @Test public void correlateStartsAtTheFirstLagInAbscissa() {
    double[] x = noise(500, 11), h = new double[20];
    System.arraycopy(x, 345, h, 0, 20);
    write("crxin", "1000", "SF", XD, x);
    write("crximp", "1000", "SF", XD, h);
    run("CORRELATE IN="+file("crxin")+" IMPULSE="+file("crximp")+" OUT="+file("crxout"));
    double[] y = read("crxout");
    // With XD spacing the abscissa is in seconds. The start plus the peak index times XD must give
    // 345*0.001 = 0.345 s.
    assertEquals(0.345, open("crxout").getXStart()+argmax(y)*XD, 1e-9);
  }

  @Test public void fastcorrelateFindsLag() {
    double[] x = noise(4000, 3), h = new double[64];
    System.arraycopy(x, 1234, h, 0, 64);
    write("fcin", "1000", "SF", 1, x);
    write("fcfir", "1000", "SF", 1, h);
    run("FASTCORRELATE IN="+file("fcin")+" FIR="+file("fcfir")+" OUT="+file("fcout")+" /NFFT=512");
    double[] y = read("fcout");
    // Without /PAD the output index is the lag itself, so the peak lands at index 1234 directly.
    assertEquals(1234, argmax(y));
  }

  @Test public void fastcorrelatePadStartsAtTheFirstLag() {
    double[] x = noise(1000, 10), h = new double[32];
    System.arraycopy(x, 345, h, 0, 32);
    write("fpin", "1000", "SF", 1, x);
    write("fpfir", "1000", "SF", 1, h);
    run("FASTCORRELATE IN="+file("fpin")+" FIR="+file("fpfir")+" OUT="+file("fpout")+" /NFFT=256 /PAD");
    double[] y = read("fpout");
    // /PAD adds 31 samples, the FIR length less one. The abscissa start then shifts the peak index
    // so that it reads as lag 345.
    assertEquals(1000+31, y.length);
    assertEquals(345, open("fpout").getXStart()+argmax(y), 1e-9);
  }

  @Test public void tunerMovesToneToDc() {
    write("tnin", "1000", "CF", XD, ctone(N, 100, XD));
    // CFREQ=100 moves the 100 Hz tone to an IF of 0 Hz. Decimating by 2 doubles the delta to 0.002
    // s.
    run("TUNER INPUT="+file("tnin")+" OUTPUT="+file("tnout")+" CFREQ=100 OUTPUTIF=0 DECIMATION=2");
    double[] y = read("tnout");
    assertEquals(2*XD, open("tnout").getXDelta(), 1e-12);
    // a tone at 0 Hz: every sample has the value of the first
    for (int i = 0; i < 200; i += 2) {
      assertEquals(y[0], y[i], 1e-3);
      assertEquals(y[1], y[i+1], 1e-3);
    }
    assertEquals(1.0, Math.hypot(y[0], y[1]), 1e-3);
  }

  @Test public void tunerKeepsThePhaseAcrossBlocks() {
    write("tbin", "1000", "CF", XD, ctone(1000, 100, XD));
    // Retunes the 100 Hz tone to a 30 Hz IF in 64-point FFT blocks. Matching ctone(1000, 30, XD)
    // sample by sample needs the phase to carry across the roughly 16 blocks.
    run("TUNER INPUT="+file("tbin")+" OUTPUT="+file("tbout")+" CFREQ=100 OUTPUTIF=30 /FFT=64");
    double[] y = read("tbout"), e = ctone(1000, 30, XD);
    assertEquals(2000, y.length);
    for (int i = 0; i < 2000; i++) assertEquals("scalar "+i, e[i], y[i], 1e-4);
  }

  @Test public void tunerFiltersComplexInputThroughARealImpresp() {
    double[] x = noise(2*300, 19);
    write("tiin", "1000", "CF", XD, x);
    write("tiimp", "1000", "SF", XD, new double[] {0, 0, 1, 0, 0});
    // A 5-tap real response with its one unit tap at index 2, applied to 300 complex points.
    run("TUNER INPUT="+file("tiin")+" OUTPUT="+file("tiout")+" IMPRESP="+file("tiimp")+" /FFT=64");
    double[] y = read("tiout");
    // Only the 300-5+1 = 296 fully overlapped points are written.
    assertEquals(2*296, y.length);
    // Each output is the input two complex samples later, four scalars along.
    for (int i = 0; i < y.length; i++) assertEquals("scalar "+i, x[i+4], y[i], 1e-5);
  }

  @Test public void tunerPartialPadsOnlyTheShortBlockWithZeros() {
    double[] x = noise(2*1000, 22);
    write("tpain", "1000", "CF", XD, x);
    // 1000 complex samples decimated by 2 give 500 outputs. /PARTIAL=ALL writes the short last
    // block as well, filled to 512.
    run("TUNER INPUT="+file("tpain")+" OUTPUT="+file("tpaout")+" DECIMATION=2 /FFT=256 /PARTIAL=ALL");
    // OUTFORMAT=SF writes only the real parts, giving 512 values instead of 1024.
    run("TUNER INPUT="+file("tpain")+" OUTPUT="+file("tparout")+" DECIMATION=2 OUTFORMAT=SF /FFT=256 /PARTIAL=ALL");
    double[] y = read("tpaout"), r = read("tparout");
    assertEquals(2*512, y.length);
    assertEquals(512, r.length);
    for (int i = 0; i < 512; i++) {
      // Decimation keeps complex sample 2i, which sits at scalars 4i and 4i+1. Entries from output
      // 500 onward must be zero.
      assertEquals("re "+i, i < 500 ? x[4*i] : 0, y[2*i], 1e-6);
      assertEquals("im "+i, i < 500 ? x[4*i+1] : 0, y[2*i+1], 1e-6);
      assertEquals("real "+i, i < 500 ? x[4*i] : 0, r[i], 1e-6);
    }
  }

  @Test public void tunerFromAPipeInShortBlocksKeepsTheDecimationPhase() throws Exception {
    write("tspin", "1000", "CF", XD, noise(2*1000, 23));
    // UPRIGHTSPECTRUM copies the input into the pipe 37 samples at a time. An odd count makes
    // TUNER's decimation by 2 straddle transfer boundaries.
    Files.write(new File(file("tspipe.mm")).toPath(), Arrays.asList("STARTMACRO", "PIPE ON",
        "UPRIGHTSPECTRUM "+file("tspin.tmp")+" _TSP /TL=37", "TUNER _TSP "+file("tspout.tmp")+" DECIMATION=2 /FFT=256",
        "PIPE OFF", "ENDMACRO"));
    // Runs the macro from the file just written. The piped result must equal a whole-file TUNER
    // run exactly (tolerance 0).
    run("%tspipe /MFN="+file("tspipe.mm"));
    run("TUNER INPUT="+file("tspin")+" OUTPUT="+file("tsfout")+" DECIMATION=2 /FFT=256");
    assertArrayEquals(read("tsfout"), read("tspout"), 0);
  }

  @Test public void sbtunerTakesBandwidthInBwimpresp() {
    // The bandwidth is given in BWIMPRESP. 200 Hz around 0 Hz keeps 50 Hz and removes 300 Hz, as
    // in filterLowPass.
    run("SBTUNER INPUT="+file("ctwotone")+" OUTPUT="+file("sbout")+" CFREQ=0 BWIMPRESP=200 /FFT=1024");
    assertLowPassed("sbout", real(read("sbout")));
  }

  @Test public void newrateResamplesTone() {
    write("nrin", "1000", "SF", XD, tone(N, 50, XD, 1));
    // RATE=2000 doubles the 1 kHz rate, so the delta halves to 0.0005 s and the 4096 samples
    // become about 8192.
    run("NEWRATE IN="+file("nrin")+" OUT="+file("nrout")+" RATE=2000");
    double[] y = read("nrout");
    assertEquals(0.0005, open("nrout").getXDelta(), 1e-12);
    assertTrue(y.length > 7000);
    // Amplitude is measured over samples 1000 to 7000 at the new delta. The 50 Hz tone must keep
    // unit amplitude within 0.05.
    assertEquals(1.0, amp(y, 1000, 7000, 50, 0.0005), 0.05);
  }

  @Test public void newrateKeepsTheSyncClockPastOnePhaseBuffer() {
    // a ramp sampled on a clock of 100/3 Hz given by 20000 sync phases, more than one buffer holds
    double r = 100.0/3, pd = 0.003;
    // x is a ramp rising 1e-6 per input sample, so each output step shows how many input samples
    // passed.
    double[] x = new double[100000], p = new double[20000];
    for (int i = 0; i < x.length; i++) x[i] = i*1e-6;
    // The phase advances 0.003*(100/3) = 0.1 cycles per sync sample from an offset of 0.25,
    // wrapped to [0,1). The result is a 100/3 Hz clock.
    for (int i = 0; i < p.length; i++) { double ph = i*pd*r + 0.25; p[i] = ph - Math.floor(ph); }
    write("nrsin", "1000", "SD", XD, x);
    write("nrsync", "1000", "SF", pd, p);
    run("NEWRATE IN="+file("nrsin")+" OUT="+file("nrsout")+" RATE="+r+" SYNC="+file("nrsync"));
    double[] y = read("nrsout");
    // At 1 kHz in and 100/3 Hz out, each output spans about 30 input samples.
    assertTrue(y.length > 3000);
    double step = y[21] - y[20];
    // Every step away from the 20-sample ends must equal the step at index 20 within 2%. A clock
    // that broke after the first phase buffer would change the step.
    for (int k = 20; k < y.length-20; k++) assertEquals("step "+k, step, y[k+1]-y[k], 0.02*step);
  }

  @Test public void filter4newrateEndsWithTheFirstPhaseOneTapOn() {
    double[] h = noise(40, 28);
    write("f4nin", "1000", "SF", XD, h);
    // Splits 40 taps into FACTOR=4 phase frames plus one filler frame, 5 frames of 10 taps.
    run("FILTER4NEWRATE IN="+file("f4nin")+" OUT="+file("f4nout")+" FACTOR=4");
    double[] y = read("f4nout");
    assertEquals(5*10, y.length);
    // frame f, tap t holds h[4t+3-f]; the filler frame 4 holds h[4t-1]
    for (int t = 0; t < 10; t++)
      for (int f = 0; f < 5; f++) assertEquals("frame "+f+" tap "+t, 4*t+3-f < 0 ? 0 : h[4*t+3-f], y[10*f+t], 1e-6);
  }

  @Test public void upsampleInsertsFill() {
    double[] x = noise(100, 4);
    write("upin", "1000", "SF", XD, x);
    // FACTOR=4 with FILLVALUE=0 gives 400 samples at a delta of XD/4.
    run("UPSAMPLE IN="+file("upin")+" OUT="+file("upout")+" FACTOR=4 FILLVALUE=0");
    double[] y = read("upout");
    assertEquals(400, y.length);
    assertEquals(XD/4, open("upout").getXDelta(), 1e-12);
    for (int i = 0; i < 100; i++) {
      // Each original sits at index 4i. Only the first filler after it is checked.
      assertEquals(x[i], y[4*i], 1e-6);
      assertEquals(0, y[4*i+1], 0);
    }
  }

  @Test public void upsampleGivesItsDeltaDownAPipe() throws Exception {
    write("uppin", "1000", "SF", XD, noise(100, 14));
    Files.write(new File(file("uppipe.mm")).toPath(), Arrays.asList("STARTMACRO", "PIPE ON",
        "UPSAMPLE "+file("uppin.tmp")+" _UPP FACTOR=4", "MORPH _UPP "+file("uppout.tmp")+" NOOP", "PIPE OFF", "ENDMACRO"));
    run("%uppipe /MFN="+file("uppipe.mm"));
    assertEquals(400, read("uppout").length);
    assertEquals(XD/4, open("uppout").getXDelta(), 1e-12);
  }

  @Test public void demodRecoversAm() {
    int n = 2048;
    double[] x = new double[2*n];
    for (int i = 0; i < n; i++) {
      // Envelope 1+0.5*cos(2*pi*10t) on a 200 Hz complex carrier, so the AM output is the envelope
      // itself.
      double a = 1+0.5*Math.cos(2*Math.PI*10*i*XD), p = 2*Math.PI*200*i*XD;
      x[2*i] = a*Math.cos(p); x[2*i+1] = a*Math.sin(p);
    }
    write("amin", "1000", "CF", XD, x);
    run("DEMOD IN="+file("amin")+" OUT="+file("amout")+" MODE=AM");
    double[] y = read("amout");
    // The envelope is checked from sample 0 with no settling allowance.
    for (int i = 0; i < n; i++) assertEquals("sample "+i, 1+0.5*Math.cos(2*Math.PI*10*i*XD), y[i], 1e-3);
  }

  @Test public void demodRecoversFm() {
    int n = 2048;
    double[] x = new double[2*n];
    double p = 0;
    for (int i = 0; i < n; i++) {
      // The phase is advanced after each sample is written, so the step from i-1 to i uses the
      // frequency at time i-1.
      x[2*i] = Math.cos(p); x[2*i+1] = Math.sin(p);
      p += 2*Math.PI*XD*(100+50*Math.cos(2*Math.PI*5*i*XD));
    }
    write("fmin", "1000", "CF", XD, x);
    // /FREQOUT asks for the output in Hz.
    run("DEMOD IN="+file("fmin")+" OUT="+file("fmout")+" MODE=FM /FREQOUT");
    double[] y = read("fmout");
    // the instantaneous frequency follows 100+50cos(..) Hz
    for (int i = 10; i < n; i++) assertEquals("sample "+i, 100+50*Math.cos(2*Math.PI*5*(i-1)*XD), y[i], 1.0);
  }

  @Test public void demodWithALutFileRunsTheTablePathOnIntegers() {
    double[] x = new double[512];
    // Integer complex tone of amplitude 3277 turning 0.3 rad per sample, written as "CI".
    for (int i = 0; i < 256; i++) { x[2*i] = Math.round(3277*Math.cos(0.3*i)); x[2*i+1] = Math.round(3277*Math.sin(0.3*i)); }
    write("lutin", "1000", "CI", XD, x);
    // A 64 by 64 "SI" table written as a framed file and named by /LUT to the AM and PM runs.
    write2000("lut", "SI", 64, 1, new double[64*64]);
    run("DEMOD IN="+file("lutin")+" OUT="+file("lutam")+" MODE=AM /LUT=\"file:"+file("lut")+"\"");
    run("DEMOD IN="+file("lutin")+" OUT="+file("lutpm")+" MODE=PM /LUT=\"file:"+file("lut")+"\"");
    double[] am = read("lutam"), pm = read("lutpm");
    for (int i = 0; i < 256; i++) {
      assertEquals("am "+i, 3277, am[i], 100);
      // PM output maps [-pi, pi) onto [-32768, 32768). For i = 11, 3.3 rad wraps to about -2.983
      // rad, which is about -31116.
      assertEquals("pm "+i, Math.IEEEremainder(0.3*i, 2*Math.PI)/Math.PI*32768, pm[i], 400);
    }
  }

  @Test public void demodFromAPipeStartsWithTheFirstStep() throws Exception {
    write("dppin", "1000", "CF", XD, ctone(256, 50, XD));
    Files.write(new File(file("dppipe.mm")).toPath(), Arrays.asList("STARTMACRO", "PIPE ON",
        "DEMOD _DPP "+file("dppout.tmp")+" FM", "TUNER "+file("dppin.tmp")+" _DPP", "PIPE OFF", "ENDMACRO"));
    run("%dppipe /MFN="+file("dppipe.mm"));
    double[] y = read("dppout");
    assertEquals(256, y.length);
    // 50 Hz times XD is 0.05 cycles per sample. The first output must already hold that step
    // instead of a start-up value.
    assertEquals(0.05, y[0], 1e-5);
  }

  @Test public void convolveAndTracksubReadWholeBlocksFromAPipeFedFiveSamplesAtATime() throws Exception {
    write("cvpin", "1000", "SF", XD, noise(2000, 4));
    write("cvpimp", "1000", "SF", XD, noise(33, 5));
    write("tkpin", "1000", "CF", XD, ctone(20000, 101, XD));
    Files.write(new File(file("cvpipe.mm")).toPath(), Arrays.asList("STARTMACRO", "PIPE ON",
        "UPRIGHTSPECTRUM "+file("cvpin.tmp")+" _CVP /TL=5", "CONVOLVE _CVP "+file("cvpimp.tmp")+" "+file("cvpout.tmp"),
        "UPRIGHTSPECTRUM "+file("tkpin.tmp")+" _TKP{PS=1048576} /TL=5",
        "TRACKSUB _TKP "+file("tkpout.tmp")+" FC=100 RANGE=5 BW=1 SUBFACTOR=1 SAMPFACTOR=1", "PIPE OFF", "ENDMACRO"));
    run("%cvpipe /MFN="+file("cvpipe.mm"));
    run("CONVOLVE IN="+file("cvpin")+" IMPULSE="+file("cvpimp")+" OUT="+file("cvfout"));
    run("TRACKSUB IN="+file("tkpin")+" OUT="+file("tkfout")+" FC=100 RANGE=5 BW=1 SUBFACTOR=1 SAMPFACTOR=1");
    // Full convolution length is 2000+33-1 = 2032.
    assertEquals(2032, read("cvpout").length);
    // Both piped outputs must match the whole-file runs to 1e-6.
    assertArrayEquals(read("cvfout"), read("cvpout"), 1e-6);
    assertArrayEquals(read("tkfout"), read("tkpout"), 1e-6);
  }

  @Test public void invfftInvertsFft() {
    int nfft = 64;
    double[] x = noise(2*nfft, 5), spec = new double[2*nfft];
    // Direct forward DFT of 64 complex points with exp(-j*2*pi*k*i/nfft), written as one framed
    // spectrum.
    for (int k = 0; k < nfft; k++) {
      double re = 0, im = 0;
      for (int i = 0; i < nfft; i++) {
        double a = -2*Math.PI*k*i/nfft;
        re += x[2*i]*Math.cos(a) - x[2*i+1]*Math.sin(a);
        im += x[2*i]*Math.sin(a) + x[2*i+1]*Math.cos(a);
      }
      spec[2*k] = re; spec[2*k+1] = im;
    }
    write2000("ifin", "CF", nfft, 1.0/nfft, spec);
    run("INVFFT IN="+file("ifin")+" OUT="+file("ifout")+" NFFT="+nfft+" /ROTATE=FALSE");
    double[] y = read("ifout");
    assertEquals(2*nfft, y.length);
    // The inverse may or may not divide by nfft. The scale is taken from the first value and only
    // the two allowed scales pass.
    double s = y[0]/x[0];
    // The tolerance grows with the scale, so a 64-times-larger output is held to the same relative
    // error.
    for (int i = 0; i < 2*nfft; i++) assertEquals("scalar "+i, x[i]*s, y[i], 1e-4*Math.abs(s)+1e-6);
    assertTrue(Math.abs(s-1) < 1e-3 || Math.abs(s-nfft) < 1e-2);
  }

  @Test public void invfftFromAPipeWritesOnlyItsFrames() throws Exception {
    write("ifpin", "1000", "CF", 1.0/32, noise(2*4*32, 18));
    Files.write(new File(file("ifpipe.mm")).toPath(), Arrays.asList("STARTMACRO", "PIPE ON",
        "INVFFT _IFP "+file("ifpout.tmp")+" 32", "TUNER "+file("ifpin.tmp")+" _IFP", "PIPE OFF", "ENDMACRO"));
    run("%ifpipe /MFN="+file("ifpipe.mm"));
    double[] y = read("ifpout");
    // 4 frames of 32 complex points is exactly 256 values. Nothing beyond the frames may be
    // written.
    assertEquals(4*32*2, y.length);
    assertTrue(y[0] != 0);
  }

  /** Real frames of nfft points from one-sided spectra of nb bins a frame (unscaled inverse DFT). */
  static double[] irdft(double[] spec, int nfft, int nb) {
    // Output length is the number of complex bins divided by nb, times nfft. For example, 54
    // values with nb=9 give 3 frames of 16.
    double[] y = new double[spec.length/2/nb*nfft];
    for (int n = 0; n < y.length; n++)
      for (int k = 0, f = n/nfft; k < nb; k++) {
        double a = 2*Math.PI*k*n/nfft, re = spec[2*(f*nb+k)], im = spec[2*(f*nb+k)+1];
        // Bin 0 and the Nyquist bin (2k == nfft) have no mirror and count once. Every other bin
        // stands for itself and its conjugate, so it counts twice.
        y[n] += (k == 0 || 2*k == nfft ? 1 : 2)*(re*Math.cos(a) - im*Math.sin(a));
      }
    return y;
  }

  @Test public void invfftRealUnpackWritesEveryFrame() {
    double[] spec = noise(2*3*9, 20);
    write2000("iuin", "CF", 9, 1.0/16, spec);
    // 9 bins are 16/2+1, the one-sided spectrum including Nyquist, unpacked into three real frames
    // of 16.
    run("INVFFT IN="+file("iuin")+" OUT="+file("iuout")+" NFFT=16 /REAL /PACK=UNPACK");
    assertArrayEquals(irdft(spec, 16, 9), read("iuout"), 1e-5);
  }

  @Test public void invfftRealPackZeroClearsTheNyquistBin() {
    double[] spec = noise(2*3*8, 21);
    write2000("izin", "CF", 8, 1.0/16, spec);
    // With only 8 bins, irdft never reaches 2k == 16, so its reference leaves out the Nyquist
    // term, matching PACK=ZERO.
    run("INVFFT IN="+file("izin")+" OUT="+file("izout")+" NFFT=16 /REAL /PACK=ZERO");
    assertArrayEquals(irdft(spec, 16, 8), read("izout"), 1e-5);
  }

  @Test public void invfftOfSamplesStepsYByOneFrame() {
    write("if1in", "1000", "CF", 1.0/16, noise(2*80, 22));
    // OVER=0.25 gives a hop of 16*(1-0.25) = 12 points.
    run("INVFFT IN="+file("if1in")+" OUT="+file("if1out")+" NFFT=16 OVER=0.25");
    DataFile df = open("if1out");
    assertEquals(5, (int)df.getSize());
    assertEquals(12, df.getSubSize());
    // Output frames are 12 points, and the y step between frames spans those 12 x deltas.
    assertEquals(12*df.getXDelta(), df.getYDelta(), 1e-12);
    df.close();
  }

  @Test public void windowIsHann() {
    run("WINDOW OUT="+file("win")+" NAME=HANN SIZE=64");
    double[] w = read("win");
    assertEquals(64, w.length);
    int m = argmax(w);
    // The peak must be at index 32 within one, with height 1 within 0.02.
    assertTrue(Math.abs(m-32) <= 1);
    assertEquals(w[m], 1.0, 0.02);
    assertTrue(w[0] < 0.01);
    // The first half must rise strictly, and w[0] must be near zero.
    for (int i = 1; i < 32; i++) assertTrue(w[i] > w[i-1]);
  }

  @Test public void firhlbrtIsAntisymmetric() {
    run("FIRHLBRT OUT="+file("hb")+" NTAP=31 WIND=HANN");
    double[] h = read("hb");
    assertEquals(31, h.length);
    // A Hilbert FIR of odd length has a zero centre tap and antisymmetric taps around it.
    assertEquals(0, h[15], 1e-6);
    for (int i = 0; i < 15; i++) assertEquals(-h[30-i], h[i], 1e-6);
    // The taps next to the centre must exceed 0.5 in magnitude.
    assertTrue(Math.abs(h[14]) > 0.5);
  }

  @Test public void morphTakesRunningMax() {
    double[] x = noise(500, 6);
    write("mpin", "1000", "SF", XD, x);
    run("MORPH IN="+file("mpin")+" OUT="+file("mpout")+" OPER=MAX WIDTH1=5");
    double[] y = read("mpout");
    assertEquals(500, y.length);
    // Interior samples only: a width of 5 takes the max of x[i-2..i+2]. The search starts from
    // x[i-2] and then covers i-1 to i+2.
    for (int i = 2; i < 497; i++) {
      double m = x[i-2];
      for (int k = -1; k <= 2; k++) m = Math.max(m, x[i+k]);
      assertEquals("sample "+i, m, y[i], 1e-6);
    }
  }

  @Test public void morphTakesRunningMaxAcrossTransfers() {
    double[] x = noise(200, 7);
    write("mptin", "1000", "SF", XD, x);
    // A width of 7 read in transfers of 20, so windows cross transfer boundaries.
    run("MORPH IN="+file("mptin")+" OUT="+file("mptout")+" OPER=MAX WIDTH1=7 /TL=20");
    double[] y = read("mptout");
    assertEquals(200, y.length);
    for (int i = 0; i < 200; i++) {
      // Every sample is checked. At the ends the window is clipped to x[max(0,i-3) ..
      // min(199,i+3)].
      double m = x[Math.max(0, i-3)];
      for (int k = Math.max(0, i-3); k < Math.min(200, i+4); k++) m = Math.max(m, x[k]);
      assertEquals("sample "+i, m, y[i], 1e-6);
    }
  }

  @Test public void morphTwoPassAlikeInOneOrManyTransfers() {
    write("mpoin", "1000", "SF", XD, noise(200, 12));
    run("MORPH IN="+file("mpoin")+" OUT="+file("mpo1")+" OPER=MMAX WIDTH1=4 WIDTH2=7");
    run("MORPH IN="+file("mpoin")+" OUT="+file("mpo2")+" OPER=MMAX WIDTH1=4 WIDTH2=7 /TL=25");
    // The same two-width MMAX run with 25-sample transfers must match the single-transfer result.
    assertArrayEquals(read("mpo1"), read("mpo2"), 1e-6);
  }

  @Test public void morphWritesWhatItReadsWithALongTransfer() {
    write("mplin", "1000", "SF", XD, noise(100, 13));
    // A transfer of 1000 on a 100-sample file must still write exactly 100 samples.
    run("MORPH IN="+file("mplin")+" OUT="+file("mplout")+" OPER=MAX WIDTH1=5 /TL=1000");
    assertEquals(100, read("mplout").length);
  }

  @Test public void morphOfWidthOneKeepsTheInput() {
    double[] x = noise(200, 23);
    write("mp1in", "1000", "SF", XD, x);
    // A width of 1 makes MIN an identity.
    run("MORPH IN="+file("mp1in")+" OUT="+file("mp1out")+" OPER=MIN WIDTH1=1");
    assertArrayEquals(x, read("mp1out"), 1e-6);
  }

  @Test public void morphFromAPipeKeepsTheLastSamples() throws Exception {
    write("mppin", "1000", "SF", XD, noise(100, 15));
    Files.write(new File(file("mppipe.mm")).toPath(), Arrays.asList("STARTMACRO", "PIPE ON",
        "UPSAMPLE "+file("mppin.tmp")+" _MPP", "MORPH _MPP "+file("mppout.tmp")+" MAX 5 /TL=20", "PIPE OFF", "ENDMACRO"));
    run("%mppipe /MFN="+file("mppipe.mm"));
    assertEquals(100, read("mppout").length);
  }

  @Test public void uprightspectrumMirrorsSpectrum() {
    write("usin", "1000", "CF", XD, ctone(256, 100, XD));
    // /FORCEINVERSION mirrors the spectrum, so a 100 Hz tone must come out as a -100 Hz tone.
    run("UPRIGHTSPECTRUM IN="+file("usin")+" OUT="+file("usout")+" /FORCEINVERSION");
    double[] x = ctone(256, -100, XD), y = read("usout");
    assertArrayEquals(x, y, 1e-6);
  }

  @Test public void uprightspectrumSetsTheSenseKeywordUpright() {
    write("uskin.tmp", "1000", "CF", XD, ctone(64, 100, XD));
    // Marking the input as inverted makes UPRIGHTSPECTRUM mirror it without /FORCEINVERSION.
    run("KEYWORD ADD "+file("uskin.tmp")+" SNAP_SPECTRAL_SENSE \"INVERTED\"");
    run("UPRIGHTSPECTRUM IN="+file("uskin.tmp")+" OUT="+file("uskout"));
    assertArrayEquals(ctone(64, -100, XD), read("uskout"), 1e-6);
    // The output's sense keyword is set to NORMAL.
    assertEquals("NORMAL", open("uskout").getKeyWord("SNAP_SPECTRAL_SENSE").toString());
  }

  @Test public void fsviAveragesFrames() {
    double[] x = noise(64, 7);
    write("fvin", "1000", "SF", XD, x);
    // PRI=-8 with BLOCKS=4 averages runs of 4 consecutive 8-point frames. 64 samples give 2 output
    // frames, 16 values.
    run("FSVI IN="+file("fvin")+" OUT="+file("fvout")+" BLOCKS=4 PRI=-8 MODE=AVERAGE");
    double[] y = read("fvout");
    assertEquals(16, y.length);
    for (int f = 0; f < 2; f++)
      for (int i = 0; i < 8; i++) {
        double a = 0;
        // Output frame f, bin i is the mean of input frames 4f to 4f+3 at bin i.
        for (int b = 0; b < 4; b++) a += x[(f*4+b)*8+i];
        assertEquals("frame "+f+" bin "+i, a/4, y[f*8+i], 1e-5);
      }
  }

  @Test public void fsviSkipsAnEmptyPipe() throws Exception {
    double[] x = noise(64, 27);
    write("fvpin", "1000", "SF", XD, x);
    // TUNER writes 64 samples after every 8 transfers of 8, so FSVI meets an empty pipe between them
    Files.write(new File(file("fvpipe.mm")).toPath(), Arrays.asList("STARTMACRO", "PIPE ON",
        "UPRIGHTSPECTRUM "+file("fvpin.tmp")+" _FVA /TL=8", "TUNER _FVA _FVP /FFT=64",
        "FSVI _FVP "+file("fvpout.tmp")+" BLOCKS=4 PRI=-8 MODE=AVERAGE", "PIPE OFF", "ENDMACRO"));
    run("%fvpipe /MFN="+file("fvpipe.mm"));
    run("FSVI IN="+file("fvpin")+" OUT="+file("fvfout")+" BLOCKS=4 PRI=-8 MODE=AVERAGE");
    // FSVI must wait through the empty pipe and produce exactly the file result.
    assertArrayEquals(read("fvfout"), read("fvpout"), 0);
  }

  @Test public void dpcoMakesToneOfGivenFrequency() {
    run("DPCO ELEM=1000 DELTA="+XD+" INFREQ=50 OUTCOMPLEX="+file("dpout"));
    double[] y = read("dpout"), x = ctone(1000, 50, XD);
    assertEquals(2000, y.length);
    // the phase runs at 50 Hz: each sample is the one before turned by 2*pi*50*XD
    for (int i = 1; i < 1000; i++) {
      // Multiplies sample i by the conjugate of sample i-1. The angle is the phase step, which
      // must be 2*pi*50*XD, about 0.314 rad.
      double re = y[2*i]*y[2*i-2] + y[2*i+1]*y[2*i-1], im = y[2*i+1]*y[2*i-2] - y[2*i]*y[2*i-1];
      assertEquals("step "+i, 2*Math.PI*50*XD, Math.atan2(im, re), 1e-4);
      // Magnitude must stay 1 within 1e-4.
      assertEquals(1.0, Math.hypot(y[2*i], y[2*i+1]), 1e-4);
    }
  }

  @Test public void tracksubTracksToneFrequency() {
    write("tsin", "1000", "CF", XD, ctone(60000, 101, XD));
    // A 101 Hz tone searched within 5 Hz of 100 Hz. TRACKOUT writes the tracked frequency.
    run("TRACKSUB IN="+file("tsin")+" OUT="+file("tsout")+" FC=100 RANGE=5 BW=1 SUBFACTOR=1 SAMPFACTOR=1 TRACKOUT="+file("trk"));
    double[] t = read("trk");
    assertTrue(t.length > 100);
    // Every tracked value must be within 0.2 Hz of 101.
    for (double f : t) assertEquals(101, f, 0.2);
    assertTrue(read("tsout").length > 100000);
  }

  @Test public void tracksubWritesTheDecimatedPhase() {
    write("tpin", "1000", "CF", XD, ctone(20000, 101, XD));
    run("TRACKSUB IN="+file("tpin")+" OUT="+file("tpout")+" FC=100 RANGE=5 BW=1 SUBFACTOR=1 SAMPFACTOR=1 DECPHASE="+file("tph"));
    double[] p = read("tph");
    // The expected step is in cycles: 101 Hz times the phase file's delta.
    double step = 101*open("tph").getXDelta();
    assertTrue(p.length > 100);
    // d - rint(d) removes whole cycles, so only the fractional phase error must be under 1e-3.
    for (int i = 1; i < p.length; i++) { double d = p[i]-p[i-1]-step; assertEquals("step "+i, 0, d-Math.rint(d), 1e-3); }
  }

  @Test public void tracksubSampfactorKeepsEveryThirdSample() {
    write("t3in", "1000", "CF", XD, ctone(20000, 101, XD));
    run("TRACKSUB IN="+file("t3in")+" OUT="+file("t3out")+" FC=100 RANGE=5 BW=1 SUBFACTOR=1 SAMPFACTOR=3");
    double[] y = read("t3out");
    // Times are measured from the output's own start.
    double x0 = open("t3out").getXStart();
    assertTrue(y.length > 10000);
    // the carrier of the tone, at the times of every third input sample from the output start
    for (int k = 0; k < y.length/2; k++) {
      // Output k is taken at x0 + 3k*XD. It must equal the 101 Hz carrier there, within 0.03.
      double p = 2*Math.PI*101*(x0+3*k*XD);
      assertEquals("re "+k, Math.cos(p), y[2*k], 0.03);
      assertEquals("im "+k, Math.sin(p), y[2*k+1], 0.03);
    }
  }

  @Test public void tracksubTracksOverAWideRange() {
    write("twin", "1000", "CF", XD, ctone(60000, 110, XD));
    run("TRACKSUB IN="+file("twin")+" OUT="+file("twout")+" FC=100 RANGE=30 BW=1 SUBFACTOR=1 SAMPFACTOR=1 TRACKOUT="+file("twtrk"));
    double[] t = read("twtrk");
    assertTrue(t.length > 100);
    // RANGE=30 covers 110 Hz. Ten values at each end are left out as settling.
    for (int i = 10; i < t.length-10; i++) assertEquals("track "+i, 110, t[i], 0.5);
  }

  @Test public void amfsyncSamplesSymbolCentres() {
    int sps = 8, nsym = 4000;
    // 8 samples per symbol at 8 kHz gives 1000 symbols per second, matching BRATE.
    double[] sym = noise(nsym, 8), x = new double[nsym*sps];
    for (int k = 0; k < nsym; k++) sym[k] = (sym[k] < 0)? -1 : 1;
    // each symbol held, with a cosine step to the next one in its second half
    for (int n = 0; n < x.length; n++) {
      // f runs from 0.0625 to 0.9375 within a symbol. The first four samples hold the symbol, and
      // the last four step by a half cosine to the next one.
      int k = n/sps; double f = (n%sps+0.5)/sps, nxt = (k+1 < nsym)? sym[k+1] : sym[k];
      x[n] = (f < 0.5)? sym[k] : sym[k] + (nxt-sym[k])*0.5*(1-Math.cos(Math.PI*(f-0.5)*2));
    }
    write("afin", "1000", "SF", 1.0/8000, x);
    run("AMFSYNC IN="+file("afin")+" OUT="+file("afout")+" BRATE=1000 LFILT=1024 SYNC_MODE=MAG");
    double[] y = read("afout");
    assertEquals(nsym, y.length);
    assertEquals(0.001, open("afout").getXDelta(), 1e-12);
    // One output per symbol, 50 symbols from each end skipped, each within 0.05 of its ±1 value.
    for (int k = 50; k < nsym-50; k++) assertEquals("symbol "+k, sym[k], y[k], 0.05);
  }

  @Test public void amfsyncGivesSupFactSamplesPerSymbol() {
    int sps = 8, nsym = 2000;
    double[] sym = noise(nsym, 9), x = new double[nsym*sps];
    // Half-sine pulses of sign ±1. The sample nearest the centre is sin(pi*3.5/8), about 0.981,
    // hence the 0.98 below.
    for (int n = 0; n < x.length; n++) x[n] = Math.signum(sym[n/sps])*Math.sin(Math.PI*(n%sps+0.5)/sps);
    write("afhin", "1000", "SF", 1.0/8000, x);
    run("AMFSYNC IN="+file("afhin")+" OUT="+file("afhout")+" BRATE=1000 LFILT=1024 SYNC_MODE=MAG SUP_FACT=2");
    double[] y = read("afhout");
    // SUP_FACT=2 gives two outputs per symbol: the centre, then the boundary where the pulse falls
    // to zero.
    assertEquals(2*nsym, y.length);
    for (int k = 50; k < nsym-50; k++) {
      assertEquals("symbol "+k, Math.signum(sym[k])*0.98, y[2*k], 0.01);
      assertEquals("between "+k, 0, y[2*k+1], 0.2);
    }
  }

  @Test public void amfsyncRaisesAShortLfiltWithItsHop() {
    write("aflin", "1000", "SF", 1.0/8000, noise(4000, 25));
    // LFILT=64 is checked by requiring output identical to LFILT=128.
    run("AMFSYNC IN="+file("aflin")+" OUT="+file("afl64")+" BRATE=1000 LFILT=64 SYNC_MODE=MAG");
    run("AMFSYNC IN="+file("aflin")+" OUT="+file("afl128")+" BRATE=1000 LFILT=128 SYNC_MODE=MAG");
    double[] y = read("afl64");
    assertTrue(y.length > 400);
    assertArrayEquals(read("afl128"), y, 0);
  }

  @Test public void amfsyncSyncoutWritesEveryPhasePoint() {
    int n = 140000, lf = 128;
    // A 1001 Hz tone of amplitude 0.5 plus a zero-frequency tone of amplitude 1, at 8 kHz.
    double[] x = add(tone(n, 1001, 1.0/8000, 0.5), tone(n, 0, 1, 1)), c = new double[lf], s = new double[lf];
    write("afsin", "1000", "SF", 1.0/8000, x);
    run("AMFSYNC IN="+file("afsin")+" OUT="+file("afsout")+" BRATE=1000 LFILT=128 SYNC_MODE=MAG SYNCOUT="+file("afsync"));
    double[] p = read("afsync");
    // One phase point per lf/4 = 32 samples: (140000-128)/32+1 = 4372.
    assertEquals((n-lf)/32+1, p.length);
    // the phase of each window of lf samples, every lf/4, through the zero-mean clock filter pair
    double mc = 0, ms = 0;
    for (int i = 0; i < lf; i++) {
      // Window 1+cos(2*pi*t/lf) centred on the frame, times a clock of period 8 samples, which is
      // 1000 Hz at 8 kHz.
      double t = i+0.5-lf/2.0, w = 1+Math.cos(2*Math.PI*t/lf);
      // The pair's means are subtracted below, so the zero-frequency part of x does not move the
      // phase.
      mc += (c[i] = w*Math.cos(2*Math.PI*t/8))/lf;
      ms += (s[i] = w*Math.sin(2*Math.PI*t/8))/lf;
    }
    for (int k = 0; k < p.length; k++) {
      double re = 0, im = 0;
      for (int i = 0; i < lf; i++) { re += x[32*k+i]*(c[i]-mc); im += x[32*k+i]*(s[i]-ms); }
      // Each point must be minus the pair's phase in cycles, matched modulo whole cycles.
      double d = p[k]+Math.atan2(im, re)/(2*Math.PI);
      assertEquals("point "+k, 0, d-Math.rint(d), 1e-4);
    }
  }

  @Test public void cyclofuncSeesTheSymbolRate() {
    int n = 65536, sps = 10;
    double[] b = noise(n/sps+1, 11), w = noise(2*n, 12), x = new double[2*n];
    // BPSK at 100 symbols/s on a 123 Hz carrier, in noise
    for (int i = 0; i < n; i++) {
      // One ±1 symbol per 10 samples at 1 kHz is 100 symbols per second, on a 123 Hz carrier plus
      // noise scaled by 0.3.
      double s = (b[i/sps] < 0)? -1 : 1, p = 2*Math.PI*123*i*XD;
      x[2*i] = s*Math.cos(p) + 0.3*w[2*i];
      x[2*i+1] = s*Math.sin(p) + 0.3*w[2*i+1];
    }
    write("cyin", "1000", "CF", XD, x);
    // Two cycle frequencies are given, 100 Hz and 37 Hz. Their outputs are read from the _01 and
    // _02 files.
    run("CYCLOFUNC IN="+file("cyin")+" OUT=\""+file("cyout")+"\" NFFT=256 INTEGRATE=\"16|4\" CFREQ=\"100|37\"");
    double at100 = meanMag(read("cyout_01")), at37 = meanMag(read("cyout_02"));
    // Mean coherence at the symbol rate must exceed 0.2 and three times that at 37 Hz.
    assertTrue("coherence at 100 Hz "+at100+", at 37 Hz "+at37, at100 > 0.2 && at100 > 3*at37);
  }

  @Test public void cyclofuncFillsThePsdEdgeBins() {
    write("cpin", "1000", "CF", XD, noise(2*4096, 16));
    run("CYCLOFUNC IN="+file("cpin")+" OUT=\""+file("cpout")+"\" NFFT=256 INTEGRATE=\"4|2\" CFREQ=100 PSDOUT="+file("cppsd"));
    double[] p = read("cppsd");
    for (int k = 0; k < 3; k++) {
      // The three bins at each edge of the 256-bin PSD must equal the nearest inner bin, 3 or 252.
      assertEquals("bin "+k, p[3], p[k], 0);
      assertEquals("bin "+(255-k), p[252], p[255-k], 0);
    }
  }

  @Test public void cyclofuncLeavesOutTheZeroedEdgeBins() {
    write("cein", "1000", "CF", XD, noise(2*4096, 17));
    run("CYCLOFUNC IN="+file("cein")+" OUT=\""+file("ceout")+"\" NFFT=256 INTEGRATE=\"4|2\" CFREQ=100");
    double[] c = read("ceout");
    // Bins 240 to 242 of the output must be exactly zero.
    for (int k = 240; k < 243; k++) assertEquals("bin "+k, 0, Math.hypot(c[2*k], c[2*k+1]), 0);
  }

  static double meanMag(double[] c) {
    // Mean magnitude of interleaved complex pairs. An array shorter than 2 gives 0.0/0, which is
    // NaN.
    double m = 0;
    for (int i = 0; i < c.length/2; i++) m += Math.hypot(c[2*i], c[2*i+1]);
    return m/(c.length/2);
  }

  @Test public void badArgumentsGiveThePrimitivesError() {
    // Errors come back in the returned text: a tap count of 2, a real input tuned with no filter,
    // and a negative transfer length.
    String t = run("FIRHLBRT OUT="+file("hbbad")+" NTAP=2");
    assertTrue(t, t.contains("Number taps=2 out of range"));
    write("tnreal", "1000", "SF", XD, tone(256, 50, XD, 1));
    t = run("TUNER INPUT="+file("tnreal")+" OUTPUT="+file("tnbad")+" CFREQ=50 OUTPUTIF=0");
    assertTrue(t, t.contains("You must filter a real input to tune it!"));
    t = run("CORRELATE IN="+file("twotone")+" IMPULSE="+file("tnreal")+" OUT="+file("crbad")+" /TL=-5");
    assertTrue(t, t.contains("Invalid transfer length."));
  }

  @Test public void filterTakesRealInputPacked() {
    // A real input with CF output: centre 50 Hz with a 100 Hz bandwidth passes 50 Hz and stops 300
    // Hz.
    run("FILTER INPUT="+file("twotone")+" OUTPUT="+file("frout")+" CFREQ=50 BW=100 OUTFORMAT=CF");
    assertLowPassed("frout", real(read("frout")));
  }
}
