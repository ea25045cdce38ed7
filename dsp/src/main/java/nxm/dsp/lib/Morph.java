/*
 * Computes sliding-window minimum, maximum, mean and median of vi's first ntot values into vo,
 * where output i uses vi from i-nw/2 to i+nw-nw/2-1, clipped at the array ends. Each filter runs a
 * growing head window, then full windows, then a shrinking tail.
 */
package nxm.dsp.lib;

/**
 * Morphological function on vectors.
 */

public class Morph
{
  /**
   * Constructor.  @Deprecated - Not intended for construction.
   */
  @Deprecated
  public Morph() {
  }

/**
 * Minimum filter.
 */
  public static void min(final double[] vi, final double[] vo, final int ntot, final int nw) {
    int il, ir, nl, nr, i;

    // With nw=5, nl=2 and nr=3, so vo[0] covers vi[0..2] and vo[2] the first full window vi[0..4].
    nl = nw/2;
    nr = nw - nl;
    il = 0;
    for (ir=nr,i=0; i < nl ; ir++,i++) vo[i] = min(vi, 0, ir);
    il--;
    ir--;
    for (; i < ntot-nr ; il++,ir++,i++) {
      // ir is the value entering the window and il the one leaving; the previous minimum is kept
      // unless the leaving value could have been it, in which case the window is rescanned, as on
      // the first pass when il is -1.
      if (i > 0 && vi[ir] < vo[i-1]) vo[i] = vi[ir];
      else if (il >= 0 && vi[il] > vo[i-1]) vo[i] = vo[i-1];
      else                       vo[i] = min(vi, il+1, nw);
    }
    // Sets il to the tail window's start and ir to ntot, so ir-il counts the values left.
    il++;
    ir++;
    for (; i< ntot   ; il++,i++) vo[i] = min(vi, il, ir-il);
  }

  private static double min(final double[] v, int i, int n) {
    double w;

    // n becomes the end index; v[i] is read first, so n must be at least 1.
    n += i;
    w = v[i++];
    while (i < n)
      if (v[i++] < w) w = v[i-1];
    return w;
  }

/**
 * Maximum filter.
 */
  public static void max(final double[] vi, final double[] vo, final int ntot, final int nw) {
    int il, ir, nl, nr, i;

    nl = nw/2;
    nr = nw - nl;
    il = 0;
    for (ir=nr,i=0; i < nl        ; ir++,i++) vo[i] = max(vi, 0, ir);
    il--;
    ir--;
    for (; i < ntot-nr   ;  il++,ir++,i++) {
      if      (i > 0 && vi[ir] > vo[i-1]) vo[i] = vi[ir];
      else if (il >= 0 && vi[il] < vo[i-1]) vo[i] = vo[i-1];
      else                       vo[i] = max(vi, il+1, nw);
    }
    il++;
    ir++;
    for (; i< ntot ;  il++,i++)  vo[i] = max(vi, il, ir-il);
  }

  private static double max(final double[] v, int i, int n) {
    double w;

    n += i;
    w = v[i++];
    while (i < n)
      if (v[i++] > w) w = v[i-1];
    return w;
  }

/**
 * Mean filter.
 */
  public static void mean(final double[] vi, final double[] vo, final int ntot, final int nw) {
    int   il, ir, nl, nr, i, iw;
    double sum, rnw;

    nl   = nw/2;
    nr   = nw - nl;
    sum   = 0.0;
    rnw   = 1.0 / nw;
    il    = 0;
    // Starting iw at nw sums the first full window from scratch, and it is re-summed every nw
    // steps, limiting running-sum rounding drift.
    iw      = nw;
    for (ir=nr,i=0; i < nl        ; ir++,i++) vo[i] = sum(vi, 0, ir) / ir;
    il--;
    ir--;
    for (; i < ntot-nr   ; il++,ir++,i++,iw++)  {
      if (iw >= nw) {
        sum = sum(vi, i-nl, nw);
        iw  = 0;
      } else
        sum = sum - vi[il] + vi[ir];
      vo[i] = sum * rnw;
    }
    il++;
    ir++;
    for (; i< ntot ; il++,i++) vo[i] = sum(vi, il, ir-il) / (ir-il);
  }

  private static double sum(final double[] v, int i, int n) {
    double w;

    n += i;
    w = v[i++];
    while (i < n) w += v[i++];
    return w;
  }

/**
 * Median filter.
 */
  public static void median(final double[] vi, final double[] vo, final int ntot, final int nw) {
    int   il, ir, nl, nr, i;
    double median;
    double[] sort;

    nl   = nw/2;
    nr   = nw - nl;
    median   = 0.0;
    sort = new double[nw];

    il    = 0;
    for (ir=nr,i=0; i < nl ; ir++,i++) vo[i] = median(vi, 0, ir, sort);

    il--;
    ir--;
    for (; i < ntot-nr   ; il++,ir++,i++) vo[i] = median(vi, i-nl, nw, sort);

    il++;
    ir++;
    for (; i< ntot ; il++,i++) vo[i] = median(vi, il, ir-il, sort);
  }

  /**
   * Insertion-sorts n values into the scratch buffer and returns element n/2, the upper middle for
   * even n.
   */
  private static double median(final double[] v, final int i1, final int n, final double[] sort) {
    int i, j, k;
    double s;

    // sort the values
    for (i=0; i<n; i++) {
      s = v[i1 + i];
      for (j=0; j<i && s > sort[j]; j++);
      for (k=i; k>j; k--) sort[k] = sort[k-1];
      sort[j] = s;
    }
    // return the middle value
    return sort[n/2];
  }
}
