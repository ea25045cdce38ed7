package nxm.ice.core;

import nxm.ice.lib.Core;
import nxm.ice.lib.CoreCommon;
import nxm.ice.lib.CoreComponent;
import nxm.ice.lib.CoreFactory;
import nxm.ice.lib.CoreNative;

/**
 * DUC2 is a lightweight 2x Digital Up Converter without DNCO or mixer.
 * Each input sample produces two interpolated output samples, rotated in
 * quarter-cycle steps selected by FCNY.
 *
 * <pre>
 * Implementation Specific:
 *    NP    Multiplying Port Order
 *    SIBW  Width of input port bits
 *    SOBW  Width of output port bits
 *    FLOW  0= Software only, 1= Basic optional fpga or cpu
 *    OTAP  Order of sample DLY in taps (2^OTAP)
 *    NTAP  Number of 2x Filter Taps
 * </pre>
 */

public class DUC2 extends CoreFactory
{
    public final static int FLOW = 1;
    /**
     * NP=2 reflects the two output samples written per input sample, packed into one 64-bit output
     * word.
     */
    public final static int ONP = 1; // Output Port Order
    public final static int NP = 2; // Multplying port Order
    public final static int SIBW = 32; // Input port width
    public final static int SOBW = 64; // Output port width
    public final static int OTAP = 4; // Order of DLY in taps
    public final static int NTAP = 16; // Max number of filter taps
    public final static int SHF = 8; // Filter gain shift


    /**
     * Create JVM version of DUC2 with flow=1.
     */
    public static class JVM extends CORE
    {
        public JVM()
        {
            setFlow(FLOW);
        }
    }

    /**
     * Create native CPU version of DUC2, flow=1.
     */
    public static class CPU extends CoreNative
    {
        public native long alloc();

        public CPU()
        {
            setFlow(FLOW);
        }
    }

    /**
     * Create native ICE version of DUC2, flow=1.
     */
    public static class ICE extends CoreNative
    {
        public native long alloc();

        public ICE()
        {
            setFlow(FLOW);
        }
    }

    public static class CORE extends Core
    {
        public double fbwf; // Bandwidth Factor of TCFilter usually 1.0
        public double fbwn; // normalized Bandwidth to resampling rate
        int ntap; // Number of filter taps
        int nrpt; // Number of interpolation phases
        int quad; // Current rotation quadrant
        int dquad; // Rotation quadrant step
        float fta[]; // Filter Table for first output phase
        float ftb[]; // Filter Table for second output phase
        float ftc[]; // Full Filter Table
        CoreComponent.CxTapBuf vd; // Sample delay line
        CoreComponent.Value vo; // Output value pair

        public int init ()
        {
            fbwf = 1.0;
            fbwn = 1.0;
            ntap = -1;
            halo.state = -1;
            return 0;
        }

        public int set (String opr, CoreComponent.Value val)
        {
            if (isMatch(opr, "L:NTAP"))
                ntap = val.toL();
            else if (isMatch(opr, "L:FCNY"))
                dquad = val.toL() % 4;
            else if (isMatch(opr, "D:FBWF")) // Bandwidth Factor of TCFilter usually 1.0
                fbwf = val.toD();
            else
                return super.set(opr, val);
            return 0;
        }

        public int get (String opr, CoreComponent.Value val)
        {
            if (isMatch(opr, "D:XDIO"))
                val.fromD(0.5);
            else
                return super.get(opr, val);
            return 0;
        }

        public void genFilt ()
        {
            int ncof = nrpt * ntap;
            double fc = fbwn * fbwf;
            // The gain is nrpt times 2^SHF to make up for polyphase splitting. setCFIS2 later
            // applies a shift of -8 that undoes SHF.
            float gn = nrpt * mulfp2(1.0f, SHF);
            float cof[] = new float[ncof * 2];
            int i;
            int k = 0;

            Filters.genFirKais(1, fc / nrpt, 0, 0.05 / nrpt, 90, cof, ncof);
            // The two output phases take the even and odd phase coefficients of each tap, at
            // stride 4 in the interleaved cof array with phase 0 at k and phase 1 at k+2.
            for (i = 0, k = 0; i < ntap; i++, k += 4)
            {
                fta[i] = cof[k + 0] * gn;
                ftb[i] = cof[k + 2] * gn;
            }
            for (i = 0, k = 0; i < ncof; i++, k += 2)
                ftc[i] = cof[k + 0] * gn;
        }

        public int open ()
        {
            halo.state = 0;
            if (ntap <= 0)
                ntap = NTAP;
            if (ntap > NTAP)
            {
                System.out.printf("Warn ntap=%d limited to ntap=%d for this compile\n",
                    ntap, NTAP);
                ntap = NTAP;
            }

            // The buffer and tables are sized for NTAP so that any clamped ntap fits.
            vd = new CoreComponent.CxTapBuf(OTAP, 1, NTAP, -1); // Del line
            vd.setLength(ntap); // Set length
            fta = new float[NTAP];
            ftb = new float[NTAP];
            ftc = new float[NTAP * 2];
            vo = new CoreComponent.Value("CI", 2);
            // Two phases give exact 2x interpolation with fixed filters, so no phasor is needed.
            nrpt = (1 << 1); //  Lo Res for 2X interpolation
            genFilt();
            quad = 0;
            if ((halo.vbpr & 1) != 0)
                System.out.printf("DUC2 fbwn=%f fbwf=%f ntap=%d NP=%d\n",
                    fbwn, fbwf, ntap, NP);
            halo.state = 1;
            return 0;
        }

        public int process (CoreComponent.Stream strI, CoreComponent.Stream strO)
        {
            CoreCommon.CxFloat xi = CoreCommon.CxFloat.stk();
            CoreCommon.CxFloat cT;
            CoreCommon.CxFloat ak0 = CoreCommon.CxFloat.stk();
            CoreCommon.CxFloat co0 = CoreCommon.CxFloat.stk();
            CoreCommon.CxFloat ak1 = CoreCommon.CxFloat.stk();
            CoreCommon.CxFloat co1 = CoreCommon.CxFloat.stk();

            while (strI.rok && strO.wok)
            {
                strI.rdCIF(xi); // Get Complex Sample in FP
                vd.load(xi);
                ak0.x = ak0.y = 0;
                ak1.x = ak1.y = 0;
                for (int i = 0; i < ntap; i++)
                {
                    CoreCommon.CxFloat tp = CoreCommon.CxFloat.stk();
                    float k0;
                    float k1;

                    CoreCommon.CxFloat.stk();
                    CoreCommon.CxFloat.stk();
                    vd.get(i, tp); // Get Sample Data
                    cT = tp;
                    k0 = fta[i];
                    k1 = ftb[i];
                    ak0.x += cT.x * k0;
                    ak1.x += cT.x * k1;
                    ak0.y += cT.y * k0;
                    ak1.y += cT.y * k1;
                }
                qrotcc(ak0, quad, co0);
                qrotcc(ak1, quad + dquad, co1);
                // The second sample is one step ahead of the first, so the quadrant advances by
                // two steps per input. The mask keeps it in 0..3.
                quad = (quad + dquad + dquad) & 3;

                vo.setCFIS2(-SHF, co0, co1);
                strO.wr(vo);
            }
            return 0;
        }

        public int close ()
        {
            halo.state = 0;
            return 0;
        }
    }
}
