/*
 * Keeps a ring buffer of (min, max) pairs and reports the smallest min and largest max over the
 * most recent maxActive entries, once per added pair. updateMinMax stores the index of each
 * extreme, so it rescans the window only when a new value doesn't beat the extreme and the old
 * extreme has aged out. setMaxActive can widen the window, which flags a full rescan for the next
 * update.
 */
package nxm.sys.libg;

class SlidingMinMax {

	static final int COLUMN_MIN = 0;
	static final int COLUMN_MAX = 1;
	private int numValid = 0;
	private int currentHead = -1;
	/**
	 * Window size, capped at buffLength by both the constructor and setMaxActive.
	 */
	private int maxActive = 0;
	/**
	 * Set when the window grows, because older entries that have just come back into range may
	 * hold new extremes.
	 */
	private boolean forceRecalculation = false;
	private int buffLength = 0;
	private int indexSmallestMin = 0;
	private int indexLargestMax = 0;
	private double currentSmallestMin = 0.0D;
	private double currentLargestMax = 0.0D;
	private double[][] minMaxBuffer;

	SlidingMinMax( final int buffLength, final int maxActive ) {
		this.buffLength = buffLength;
		minMaxBuffer = new double[buffLength][2];
		this.maxActive = maxActive<buffLength ? maxActive : buffLength;
	}

	/**
	 * Each call returns a new array {smallestMin, largestMax}. For example, with buffLength 4,
	 * maxActive 2 and mins 5, 3, 7, 8: after 7 the 3 at index 1 is one slot old and still active,
	 * but after 8 it is two slots old, so a rescan of {8, 7} gives 7.
	 */
	double[] updateMinMax( final double newMin, final double newMax )  {
		final boolean needForceRecalculation = forceRecalculation;
		if (forceRecalculation) forceRecalculation = false;
		currentHead = (currentHead + 1) % buffLength;
		minMaxBuffer[currentHead][COLUMN_MIN] = newMin;
		minMaxBuffer[currentHead][COLUMN_MAX] = newMax;
		if (numValid < buffLength) numValid++;
		if (needForceRecalculation) {
			recalculateSmallestMinAndIndex();
			recalculateLargestMaxAndIndex();
		} else {
			if (numValid == 1 || (newMin < currentSmallestMin)) {
				indexSmallestMin = currentHead;
				currentSmallestMin = newMin;
			} else {
				// The old extreme is active if it is not the slot just overwritten and its age,
				// head minus index modulo buffLength, is below maxActive.
				boolean smallestMinActive = (indexSmallestMin != currentHead) && ((currentHead + buffLength - indexSmallestMin) % buffLength < maxActive);
				if (!smallestMinActive) recalculateSmallestMinAndIndex();
			}
			if (numValid == 1 || (newMax > currentLargestMax)) {
				indexLargestMax = currentHead;
				currentLargestMax = newMax;
			} else {
				boolean largestMaxActive = (indexLargestMax != currentHead) && ((currentHead + buffLength - indexLargestMax) % buffLength < maxActive);
				if (!largestMaxActive) recalculateLargestMaxAndIndex();
			}
		}
		return new double[] {currentSmallestMin, currentLargestMax};
	}

	/**
	 * Starts from the newest entry and walks backward over min(maxActive, numValid) entries; on a
	 * tie the newer index is kept.
	 */
	private void recalculateSmallestMinAndIndex() {
		currentSmallestMin = minMaxBuffer[currentHead][COLUMN_MIN];
		indexSmallestMin = currentHead;
		// first entry outside the active window; scanning stops before it
		final int indexToStopScanning = (currentHead + buffLength - Math.min(maxActive, numValid)) % buffLength;
		int index = (currentHead - 1 + buffLength) % buffLength;
		while (index != indexToStopScanning) {
			if (minMaxBuffer[index][COLUMN_MIN] < currentSmallestMin) {
				currentSmallestMin = minMaxBuffer[index][COLUMN_MIN];
				indexSmallestMin = index;
			}
			index = (index - 1 + buffLength) % buffLength;
		}
	}

	private void recalculateLargestMaxAndIndex() {
		currentLargestMax = minMaxBuffer[currentHead][COLUMN_MAX];
		indexLargestMax = currentHead;
		// first entry outside the active window; scanning stops before it
		final int indexToStopScanning = (currentHead + buffLength - Math.min(maxActive, numValid)) % buffLength;
		int index = (currentHead - 1 + buffLength) % buffLength;
		while (index != indexToStopScanning) {
			if (minMaxBuffer[index][COLUMN_MAX] > currentLargestMax) {
				currentLargestMax = minMaxBuffer[index][COLUMN_MAX];
				indexLargestMax = index;
			}
			index = (index - 1 + buffLength) % buffLength;
		}
	}

	/**
	 * Shrinking needs no flag, because the age test in updateMinMax rescans once the stored
	 * extreme falls outside the smaller window.
	 */
	int setMaxActive( final int autoscaleLength ) {
		final int newMaxActive = autoscaleLength<buffLength ? autoscaleLength : buffLength;
		if (newMaxActive != maxActive) {
			final int oldMaxActive = maxActive;
			maxActive = newMaxActive;
			if (maxActive > oldMaxActive) {
				forceRecalculation = true;
			}
		}
		return maxActive;
	}

	int getMaxActive() {
		return maxActive;
	}

	int getNumValid() {
		return numValid;
	}

}
