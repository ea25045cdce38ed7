package nxm.dsp;

import java.io.File;
import java.nio.file.Files;

import nxm.sys.lib.BaseFile;
import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.Midas;
import nxm.sys.lib.NeXtMidas;
import nxm.sys.lib.Terminal;

/**
 * One shell started as the program starts (DSP and ICE trees on the path) for the DSP tests, with
 * a terminal that keeps what it prints, and the data files the tests make and read back.
 */
public class DspShell {

  static final StringBuilder out = new StringBuilder();
  static NeXtMidas nm;
  static File dir;

  static synchronized void start() throws Exception {
    // Later calls reuse the first shell; synchronized so concurrent starts cannot create two.
    if (nm != null) return;
    dir = Files.createTempDirectory("dsptest").toFile();
    Terminal t = new Terminal() {
      @Override public void print(String text) { synchronized (out) { out.append(text); } System.out.print(text); }
    };
    nm = new NeXtMidas(t, NeXtMidas.ALWAYS_CALL_SHELL_OPEN, "-path=SYS,DSP,ICE");
  }

  static Midas M() { return nm.getMidasContext(); }

  static String file(String name) { return new File(dir, name).getPath(); }

  /** Runs a command line and returns what the terminal printed meanwhile. */
  static String run(String line) {
    int from;
    // Only text appended after this offset is returned, so output from earlier commands stays out
    // of the result.
    synchronized (out) { from = out.length(); }
    nm.runCommand(line);
    synchronized (out) { return out.substring(from); }
  }

  /** Writes a data file of one type and format from scalars (complex data: re,im pairs). */
  static void write(String name, String type, String format, double xdelta, double[] v) {
    DataFile df = new DataFile(M(), file(name), type, format, BaseFile.OUTPUT);
    df.setXDelta(xdelta);
    // Formats starting with 'C' carry two scalars per element, e.g. 8 values in CF give 4
    // elements.
    int spa = format.charAt(0) == 'C'? 2 : 1;
    df.open();
    Data w = df.getDataBuffer(v.length/spa);
    for (int i = 0; i < v.length; i++) w.setD(i, v[i]);
    df.write(w, v.length/spa);
    df.close();
  }

  /** Writes a 2000 file of frames of fs elements. */
  static void write2000(String name, String format, int fs, double xdelta, double[] v) {
    DataFile df = new DataFile(M(), file(name), "2000", format, BaseFile.OUTPUT);
    df.setXDelta(xdelta);
    df.setFS(fs);
    int spa = format.charAt(0) == 'C'? 2 : 1;
    df.open();
    // The count is in frames, not scalars: e.g. 64 values in CF with fs=8 give 4 frames.
    Data w = df.getDataBuffer(v.length/spa/fs);
    for (int i = 0; i < v.length; i++) w.setD(i, v[i]);
    df.write(w, v.length/spa/fs);
    df.close();
  }

  /** Opens a file that a command wrote. */
  static DataFile open(String name) {
    DataFile df = new DataFile(M(), file(name));
    df.open();
    return df;
  }

  /** Reads all scalars of a file as doubles (complex data: re,im pairs). */
  static double[] read(String name) {
    DataFile df = open(name);
    int n = (int)df.getSize();
    Data d = df.getDataBuffer(n, 'D');
    int got = df.read(d);
    df.close();
    // An element holds spa scalars times ape (taken as at least 1), so a frame file reads back
    // flattened frame by frame; a negative read count gives an empty array.
    int spa = d.spa * Math.max(1, d.ape);
    double[] v = new double[Math.max(0, got)*spa];
    for (int i = 0; i < v.length; i++) v[i] = d.getD(i);
    return v;
  }

  static double[] tone(int n, double f, double xd, double amp) {
    double[] v = new double[n];
    for (int i = 0; i < n; i++) v[i] = amp*Math.cos(2*Math.PI*f*i*xd);
    return v;
  }

  static double[] ctone(int n, double f, double xd) {
    double[] v = new double[2*n];
    for (int i = 0; i < n; i++) { v[2*i] = Math.cos(2*Math.PI*f*i*xd); v[2*i+1] = Math.sin(2*Math.PI*f*i*xd); }
    return v;
  }

  static double[] add(double[] a, double[] b) {
    double[] v = new double[a.length];
    for (int i = 0; i < v.length; i++) v[i] = a[i]+b[i];
    return v;
  }

  /** Amplitude of a real tone of frequency f in v[from..to) (single DFT bin). */
  static double amp(double[] v, int from, int to, double f, double xd) {
    double re = 0, im = 0;
    for (int i = from; i < to; i++) {
      re += v[i]*Math.cos(2*Math.PI*f*i*xd);
      im += v[i]*Math.sin(2*Math.PI*f*i*xd);
    }
    // The factor 2 recovers the amplitude of a real cosine, whose energy splits between +f and -f;
    // e.g. 3*cos at an exact bin over whole cycles gives 3. An empty range gives NaN.
    return 2*Math.hypot(re, im)/(to-from);
  }

  /** Pseudo random values in [-1,1). */
  static double[] noise(int n, long seed) {
    // A fixed seed gives the same values on every run.
    java.util.Random r = new java.util.Random(seed);
    double[] v = new double[n];
    for (int i = 0; i < n; i++) v[i] = 2*r.nextDouble()-1;
    return v;
  }

  static int argmax(double[] v) {
    int k = 0;
    // Ties keep the first index; an empty array gives 0.
    for (int i = 1; i < v.length; i++) if (v[i] > v[k]) k = i;
    return k;
  }
}
