/*
 * Builds a raised-cosine pulse-shaping filter from a roll-off, a symbol length T and a span, and
 * writes its taps to a type 1000 output entirely inside open. open reads the parameters and
 * precomputes π/T. raisedCos then fills data tap by tap using sincT and, where the formula's
 * divisor vanishes, specialRaisedCosCase. Finally the taps are optionally scaled to unit sum
 * before being written.
 */
package nxm.dsp.test;

import nxm.sys.inc.ProvisionalUseOnly;
import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.Primitive;

@ProvisionalUseOnly("This has been minimally tested and verified against reliable data. It is currently primarily intended for educational purposes")
public class raisedcos extends Primitive
{
    public static final int MAXTAPS = 131071, DEFTAPS = 1025;
    private DataFile ho;
    private Data data;
    private int ntap;
    private boolean debug;
    private int symbolLength;
    private int span;
    private double rollOff;

    private boolean normalize;
    transient double pi_invT; // pre-calculated PI / T

    public int open()
    {
        debug = MA.getState("/DEBUG");
        ho = MA.getDataFile("OUT", "1000", "SF", 0);
        ho.open(2);

        rollOff = MA.getD("ROLLOFF", MA.getD("BETA"));
        symbolLength = MA.getL("SYMBOLLENGTH", MA.getL("T", 1));
        span = MA.getL("SPAN", 1);
        // The filter covers span symbols of T samples each, plus one tap; T=8 and span 4 give 33
        // taps centered on index 16.
        ntap = symbolLength*span + 1;

        normalize = !MA.isPresent("/NONORM");

        data = new Data("SF", ntap);

        if (debug) {
            System.out.println("ntap: " + ntap);
            System.out.println("rollOff: " + rollOff);
            System.out.println("symbol length: " + symbolLength);
        }

        pi_invT = Math.PI / symbolLength;

        raisedCos();

        ho.setSize(ntap);
        ho.write(data, ntap);
        ho.close();
        return 9;
    }

    private void raisedCos() {

        float[] outbuf = data.castF(false);
        double rollOffPIinvT = rollOff * pi_invT;
        double invT = 1d / symbolLength;
        double twoRollOffInvT_squared = Math.pow(2 * rollOff * invT, 2);
        double specialCaseValue = specialRaisedCosCase(rollOff, symbolLength);
        int center = ntap / 2;
        double sum = 0;
        for (int n = 0; n < ntap; n++) {
            int shiftedN = n - center;
            // The divisor 1-(2βk/T)² is zero at k=±T/(2β). With T=8 and β=0.5 it is zero at k=±8,
            // so those taps take the precomputed limit value instead. With β=0 the divisor is
            // always 1, so every tap is a sinc scaled by 1/T.
            double divisor = (1-shiftedN*shiftedN*twoRollOffInvT_squared);
            if(Math.abs(divisor) > 1e-6) {
                double cosComponent = Math.cos(shiftedN * rollOffPIinvT);
                double sincComponent = sincT(shiftedN);
                outbuf[n] = (float) (invT * sincComponent * cosComponent / divisor);
                if (debug) showAllPartsOfCalc(n, shiftedN, invT, cosComponent, divisor, sincComponent, outbuf[n]);
            } else {
                outbuf[n] = (float) specialCaseValue;
            }
            sum += outbuf[n];
        }

        if (normalize) { // normalize - DC gain should be 1
            for (int i = 0; i < ntap; i++) outbuf[i] = (float) (outbuf[i]/sum);
        }
        data.uncast(outbuf, true);
    }

    private double sincT(int n) {
        // For integer k, only k=0 makes k/T this small, so the center returns the sinc limit of 1
        // instead of dividing zero by zero.
        if(Math.abs((double) n / symbolLength) < 1e-6) {
            return 1d;
        }
        double sinc = Math.sin(n*pi_invT) / (n*pi_invT);
        return sinc;
    }

    private static double sinc(double t) {
        if(t < 1e-7) {
            return 1d;
        }
        double sinc = Math.sin(Math.PI*t) / (Math.PI*t);
        return sinc;
    }

    // tap value where the raised cosine divisor goes to zero
    private static double specialRaisedCosCase(double rollOff, int T) {

        // This is the limit of the raised-cosine formula as the divisor goes to zero,
        // π/(4T)·sinc(1/(2β)), where sinc uses the normalized form sin(πt)/(πt).
        return Math.PI / (4 * T) * sinc( 1 / (2*rollOff) );
    }

    private void showAllPartsOfCalc (int n, int shiftedN, double invT, double cosComponent, double divisor, double sincComponent, float tap) {
        // Debug trace for a single tap that prints the formula as text alongside each intermediate
        // value.
        System.out.println("n:" + n + " shiftedN:" + shiftedN + " raisedCos = ((1/T) * sinc((n-center)/T) * " +
                "cos(PI*rollOff*(n-center)/T) / (1-(2*rollOff*(n-center)/T)");
        System.out.println("sinc component:" + sincComponent);
        System.out.println("cos component:" + cosComponent );
        System.out.println("numerator = " + invT + " * " + sincComponent + " * " + cosComponent + " = " +
                invT * sincComponent * cosComponent);
        System.out.println("divisor:" + divisor);
        System.out.println("tap value:" + tap);
    }
}
