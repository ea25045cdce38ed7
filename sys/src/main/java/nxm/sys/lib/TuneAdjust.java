package nxm.sys.lib;

import java.util.Arrays;
import java.util.logging.Level;

import nxm.sys.inc.InternalUseOnly;

@InternalUseOnly
public class TuneAdjust {

	private double[] sbts;
	private double[] jtimes;
	private double ftif;
	private double xstartIF;
	private volatile boolean tuneAdjustAvailable = false;

	private double vrf;
	private double fnom;
	private double fs;

	private static double LO_CORRECTION_DEFAULT = 1.0;

	public TuneAdjust(Keywords kwds, double xstart, double ystart) {
		/* Check for required values */
		final Double dNull = null;
		final Double fsValue = kwds.getD("FS", dNull);
		final Double vrfValue = kwds.getD("VRF", dNull);
		final Double fnomValue = kwds.getD("FNOM", dNull);
		final Double sbtFirstValue = kwds.getD("SBT_1", dNull);
		final Double sbtOnlyValue = kwds.getD("SBT", dNull);
		final boolean haveSBTSeries = sbtFirstValue != null;
		final boolean haveSBTSingle = sbtOnlyValue != null;
		boolean haveNeeded = checkIfHaveNeededKeywords(fsValue, vrfValue, fnomValue, haveSBTSeries || haveSBTSingle);
		if (!haveNeeded) {
			return;
		}

		/* Populate sbts and jtimes (either with just the single "backup" values or series entries */
		if (!haveSBTSeries) {
			jtimes = new double[1];
			sbts = new double[1];
			jtimes[0] = ystart;
			sbts[0] = sbtOnlyValue;
		}
		else {
			final int numEntries = getNumSBTEntries(kwds);
			jtimes = new double[numEntries];
			sbts = new double[numEntries];
			final int popEntries = populateJtimesSbts(kwds, sbtFirstValue);
			/* Truncate the arrays if some entries were skipped */
			if (popEntries < numEntries) {
				resizeDueToMissingEntries(popEntries);
				if (popEntries == 0) {
					return;
				}
			}	
		}

		/* Calculate derivative values */
		final double loCorrection = kwds.getD("LO_CORRECTION", LO_CORRECTION_DEFAULT);
		vrf = vrfValue * loCorrection;
		fnom = fnomValue;
		final double rfOffset = vrf - fnom;
		// ftif is the first SBT minus the RF offset, and getRF measures shifts from it. For
		// example, vrf=1000, fnom=900 and sbt=150 give an offset of 100 and an ftif of 50.
		ftif = sbts[0] - rfOffset;
		fs = fsValue;

		/* The xstart may not be the IF xstart actually used, so figure out the
		 * xstartIF actually used, real or complex */
		// Check if xstart looks real
		final double halfRealRange = fs / 4;
		// An xstart no larger than fs/4 is taken as the IF start. Otherwise the IF start is
		// inferred to be -fs/2 for complex data or 0 for real data.
		if (xstart <= halfRealRange) {
			xstartIF = xstart;
		}
		else {
			// If the frame xstart is < than RF - 1/2 real range, then the data has to be complex 
			final boolean complexIQ = xstart < rfOffset - halfRealRange;
			xstartIF = complexIQ ? -fs/2.0 : 0.0;
		}

		tuneAdjustAvailable = true;
	}

	public Double getRF(double currentTime, double freqIF) {
		final int srchIdx = Arrays.binarySearch(jtimes, currentTime); 	// If an exact match, >= 0 index. If not found, -(insertion point) - 1
		// With jtimes {10,20}, a time of 15 gives a search result of -2 and an index of 0, so the
		// SBT in effect is the last one that does not come after currentTime.
		final int iSBT = srchIdx >= 0 ? srchIdx : -(srchIdx+1) - 1;		// Where to Get SBT: if not found back up one entry, if found get it directly
		if (iSBT < 0) {
			return null; // time is before the first entry
		}
		final double currSBT = sbts[iSBT];
		// The IF frequency shifted by how much the current SBT differs from the first.
		final double currRF = freqIF + currSBT - ftif;
		return currRF;
	}

	public double getXStartIF() {
		return xstartIF;
	}

	public boolean isTuneAdjustAvailable() {
		return tuneAdjustAvailable;
	}
	
	private int populateJtimesSbts(final Keywords kwds, Double currentSBT) {
		final Double dNull = null;
		int i = 0;
		for (int k = 1; ; k++) {
			// The SBT is stored at slot i even when its JTIME is missing. The next entry then
			// overwrites that slot, so the arrays stay paired.
			sbts[i] = currentSBT;
			final Double currentJTime = kwds.getD("JTIME_" + k, dNull);
			if (currentJTime != null) {
				jtimes[i] = currentJTime;
				i++;
			}
			else {
				/* Skip an entry if no JTIME_% is found for an specific SBT_% */
				LogUtilities.log(TuneAdjust.class, Level.WARNING, "Tune Adjustments: Missing JTIME_" + k + " entry - skipping this tune adjustment");
			}
			// Entries are read until the first missing SBT_k, so any numbering gap ends the
			// series.
			currentSBT = kwds.getD("SBT_" + (k+1), dNull);
			if (currentSBT == null) {  
				break;
			}
		}
		return i;
	}

	/* Truncate the arrays if Keyword entries are missing */
	private void resizeDueToMissingEntries(final int popEntries) {
		sbts = Arrays.copyOf(sbts, popEntries);
		jtimes = Arrays.copyOf(jtimes, popEntries);
		LogUtilities.log(TuneAdjust.class, Level.WARNING, "Tune Adjustments: only " + popEntries + " in effect");
	}

	/* Check for presence of all needed keywords before starting loading process, logging if missing */
	private boolean checkIfHaveNeededKeywords(Double fsValue, Double vrfValue,
			Double fnomValue, boolean haveSBT) {
		if (fsValue == null || vrfValue == null || fnomValue == null || !haveSBT) {
			final StringBuilder missingWarning = new StringBuilder("Ignoring Tune Adjustments, as the following required keywords are missing:");
			if (fsValue == null) 
				missingWarning.append(" FS,");
			if (vrfValue == null) 
				missingWarning.append(" VRF,");
			if (fnomValue == null) 
				missingWarning.append(" FNOM,");
			if (!haveSBT) 
				missingWarning.append(" SBT,");
			// Removes the trailing comma. At least one item is always appended, because this code
			// runs only when something is missing.
			missingWarning.deleteCharAt(missingWarning.length() - 1);
			LogUtilities.log(TuneAdjust.class, Level.WARNING, missingWarning.toString());
			return false;
		}
		return true;
	}

	private static int getNumSBTEntries(final Keywords kwds) {
		final String origScope = kwds.getScope();
		// getKeys may change the scope, so the original scope is put back afterwards.
		final String[] sbtKeys = kwds.getKeys("EXT", "SBT_");
		kwds.setScope(origScope);
		return sbtKeys.length;
	}

	@Override
	public String toString() {
		if (!tuneAdjustAvailable) {
			return "TuneAdjust not avilable - could not load required keywords";
		}
		else {
			final String toString = "TuneAdjust IF XStart:" + xstartIF + " FTIF:" + ftif + " SBTs:" + Arrays.toString(sbts) + " JTIMEs:" + Arrays.toString(jtimes);
			return toString;
		}
	}
	
}
