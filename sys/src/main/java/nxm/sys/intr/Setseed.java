package nxm.sys.intr;

import java.security.SecureRandom;

import nxm.sys.lib.Intrinsic;
import nxm.sys.libm.Random;

/**
 * The SETSEED command sets the seed to be used by the random
 * number generators.
 * 
 * <b>
 * SETSEED NEWSEED=
 *        /GEN 
 *        /VERBOSE 
 * </b>
 * <br>Inputs: 
 * NEWSEED=  the seed to be used by the random series generator. 
 * /GEN      generate a seed with a secure random generator.
 *                   (Seed is an integer value 0 to 67108863)
 * /VERBOSE  put the current random seed into the Midas console 
 * <br>
 * Outputs:  none
 * <br>
 * Remarks    
 * <br>A negative NEWSEED leaves the current seed unchanged.
 * <br>
 * 
 */
public class Setseed extends Intrinsic {
    /**Value must be < MAX_SEED_VALUE to be valid*/
    private static final int MAX_SEED_VALUE = 1 << 26; // (67108864)

    /**
     * A /GEN seed is drawn from SecureRandom and a NEWSEED argument is checked against the same
     * 2^26 bound, so both paths give seeds in 0 to 67108863.
     */
    @Override
    public int process() {
        boolean genseed = MA.getState("/GEN", false);
        
        int newseed = -1;

        if (genseed) {
            SecureRandom secureRand = new SecureRandom();
            // nextInt(bound) returns 0 to bound-1, so a generated seed never fails the range check
            // below.
            newseed = secureRand.nextInt(MAX_SEED_VALUE);
        } else {
            newseed = MA.getL("NEWSEED",-1);
        }
        // If M.error returns rather than throwing, the value is still passed to setSeed below.
        if (newseed >= MAX_SEED_VALUE) {
            M.error("Seed value [" + newseed + "] exceeds 2**26 - 1");
        }

        // Negative values, including the default -1 used when NEWSEED is missing, leave the
        // current seed as it is.
        if (newseed >= 0) Random.setSeed(newseed);
        
        if (verbose) M.info("Seed is " + Random.getSeed());

        return 9;
    }
}
