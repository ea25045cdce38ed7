package nxm.dsp.prim;

/**
 * The tuner that also takes its filter through BWIMPRESP: that argument may hold either a
 * bandwidth in Hz or the name of a filter (impulse response) file. Everything else is tuner.
 */
public class sbtuner extends tuner {
}
