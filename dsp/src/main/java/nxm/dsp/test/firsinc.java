/*
 * Designs a windowed-sinc FIR filter and writes its taps to a type 1000 output in a single pass
 * inside open. The tap count comes from NTAPS or, when only /BW is given, from the bandwidth. The
 * window is fetched for that count, sincwin fills dbw with the taps, and open then writes them and
 * closes the file.
 */
package nxm.dsp.test;

import nxm.sys.inc.ProvisionalUseOnly;
import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.Primitive;
import nxm.sys.libm.Window;

@ProvisionalUseOnly("Created for educational purposed and minimally tested")
public class firsinc extends Primitive
{
    public static final String typeList = "LowPass,HighPass,BandPass";
    public static final int LOW = 1, HIGH=2, BAND = 3;

    public static final int MAXTAPS = 131071, DEFTAPS = 1025;
    private DataFile ho;
    private Data dbw;

    private int type;
    private int ntap;
    boolean debug;
    boolean inref, cmplx;
    private double freqCutoff, bandwidth;

    private String windowName;
    private float[] window;
    private boolean normalize;

    public int open()
    {
        debug = MA.getState("/DEBUG");
        freqCutoff = MA.getD("FREQ");
        ho = MA.getDataFile("OUT", "1000", "SF", 0);
        ho.open(2);

        // if NTAPS not given as parameter, use bandwidth
        if (!MA.isPresent("NTAPS") && MA.isPresent("/BW")) {
            bandwidth = MA.getD("/BW", 0.003902439024390244);
            // The tap count scales inversely with bandwidth and is then forced odd, so /BW=0.01
            // gives 401 taps.
            ntap = (int) ((4 / bandwidth) + 1);
            if ((ntap % 2) == 0) ntap++;
        }
        else {
            ntap = MA.getL("NTAPS", DEFTAPS);
            if (ntap > MAXTAPS) {
                M.warning("Maximum number of taps exceeded. Using default maximum of " + MAXTAPS);
                ntap = MAXTAPS;

            } else if ((ntap % 2) == 0) { // make number of taps odd
                ntap++;
                M.info("Adjusting number of taps to odd number:" + ntap);
            }
        }

        // The window has to be fetched after ntap is final, because sincwin reads one window value
        // per tap.
        windowName = MA.getS("WIND", "BLAC");
        window = Window.get(windowName, ntap, 1.0);

        normalize = !MA.isPresent("/NONORM");

        dbw = new Data("SF", ntap);

        if (debug) {
            System.out.println("ntap: " + ntap);
            System.out.println("type: " + type);
            System.out.println("freqC: " + freqCutoff);
            System.out.println("bandW: " + bandwidth);
        }

        sincwin(dbw, freqCutoff, ntap);

        ho.setSize(ntap);
        ho.write(dbw, ntap);
        ho.close();
        // Returning 9 signals that there is nothing more to do, since the taps are already
        // written.
        return 9;
    }

    // windowed sinc filter taps centered on the middle tap
    private void sincwin(Data odata, double freqCutoff, int ntaps)
    {
        float[] outbuf = odata.castF(false);
        double twoPI = 2 * Math.PI;
        // An odd ntaps gives an exact middle tap, so the filter is symmetric about it; for
        // example, 5 taps center on index 2.
        int center = (ntaps-1)/2;

        double twoPITimesFreqC = twoPI * freqCutoff;
        double sum = 0;
        for (int i = 0; i < ntaps; i++) {
            // At the center, sin(2π·fc·k)/k tends to 2π·fc, so that limit is stored directly, with
            // no window factor.
            if (i == center) outbuf[i] = (float) twoPITimesFreqC;
            else {
                outbuf[i] = (float) (Math.sin(twoPITimesFreqC * (i - center)) / (i - center) * window[i]);
            }
            sum += outbuf[i];
        }

        if (normalize) { // normalize - DC gain should be 1
            for (int i = 0; i < ntaps; i++) outbuf[i] = (float) (outbuf[i]/sum);
        }
        odata.uncast(outbuf, true);
        ntap = ntaps;
    }
}
