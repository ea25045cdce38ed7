/*
 * Holds the FFT control parameters and a Java model that copies each input word to the output
 * while both streams are ready. None of rate, nfft, navg, nmax, nexp, gain, freq or flags affects
 * the data in this model. CPU, ICE and VHS bind to native allocations.
 */
package nxm.ice.core;

import nxm.ice.lib.Core;
import nxm.ice.lib.CoreComponent;
import nxm.ice.lib.CoreFactory;
import nxm.ice.lib.CoreNative;

// fft core, the JVM model passes the data through unchanged
public class FFT extends CoreFactory {

  public static final int
    FLOW =1,     // component operation flow
    BW   =32;    // bandwidth 16/32

  /**
   * set parses S:FLAGS against this list into the flags mask, and get returns that mask as
   * L:FLAGS.
   */
  public static final String
    flgList="INV,AC,MAG,MAX,EXP,PPF,REAL,PKP";

  public static class CPU extends CoreNative {
    public native long alloc();
    public CPU() { setFlow(FLOW); }};

  public static class ICE extends CoreNative {
    public native long alloc();
    public ICE() { setFlow(FLOW); }};

  public static class VHS extends CoreNative {
    public native long alloc();
    public VHS() { setFlow(FLOW); }};

  public static class JVM extends CORE {
    public JVM() { setFlow(FLOW); }};

  public static class CORE extends Core {
    public int  rate, nfft, navg, nmax, nexp;
    public int  gain, flags;
    public double freq;

    public int init() {
      halo.state=-1;
      return 0; }

    public int set(String name, CoreComponent.Value val) {
      if      (isMatch(name, "S:FLAGS")) flags=val.toMask(flgList);
      else if (isMatch(name, "L:RATE")) rate=val.toL();
      else if (isMatch(name, "L:NFFT")) nfft=val.toL();
      else if (isMatch(name, "L:NAVG")) navg=val.toL();
      else if (isMatch(name, "L:NMAX")) nmax=val.toL();
      else if (isMatch(name, "L:NEXP")) nexp=val.toL();
      else if (isMatch(name, "L:GAIN")) gain=val.toL();
      else if (isMatch(name, "D:FREQ")) freq=val.toD();
      else return super.set(name, val);
      return 0; }

    public int get(String name, CoreComponent.Value val) {
      if (isMatch(name, "L:FLAGS"))  val.fromL(flags);
      else    return super.get(name, val);
      return 0; }

    public int open() {
      halo.state=0;
      // The Java model needs no setup, so state goes straight from 0 to 1.
      halo.state=1;
      return 0; }

    public int process(CoreComponent.Stream in, CoreComponent.Stream out) {
      while (in.rok && out.wok) {
        // Copies one int per step, with no transform applied.
        int itmp=in.rdL();
        out.wrL(itmp); }
      return 0; }

    public int close() {
      halo.state=0;
      return 0; }
  }
}
