/*
 * A primitive with an empty body, so it acts exactly as tuner.
 */
package nxm.dsp.prim;

public class filter extends tuner {
}
