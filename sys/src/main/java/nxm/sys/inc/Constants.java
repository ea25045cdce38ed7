/*
 * Holds shared numeric constants for power-of-two sizes, logarithm factors, angle and distance
 * conversions, and earth and light values. Each X2Y and Y2X pair is reciprocal, so converting a
 * value one way and back returns about the same number.
 */
package nxm.sys.inc;

/**
 * Global constants defined for variables
 */
public interface Constants {
	// Constants to replace binary numbers rendered as integers
	public static final long B1T = 0x10000000000L;
	/**
	 * These are powers of two: 2^30, 2^20, 2^16 and 2^10. B1T is 2^40, which exceeds the int
	 * range, so it is declared as a long.
	 */
	public static final int B1G = 0x40000000;
	public static final int B1M = 0x100000;
	public static final int B64K = 0x10000;
	public static final int B1K = 0x400;

	// Mathematical constants
	public static final double E = Math.E;
	public static final double PI = Math.PI;
	public static final double HALFPI = PI/2;
	public static final double TWOPI = 2*PI;
	/**
	 * LNTEN is ln(10) and LN2LOG is its reciprocal, so ln(x)*LN2LOG gives log10(x). LN2DB is ten
	 * times that: ln(100)=4.605, times 4.343, gives 20 dB.
	 */
	public static final double LNTEN = 2.3025850929940455;
	public static final double LN2LOG = 0.43429448190325;
	public static final double LN2DB = 4.3429448190325;

	// Conversion constants
	public static final double RAD2DEG = (180/PI);
	public static final double DEG2RAD = (PI/180);
	public static final double RAD2CYC = (1/TWOPI);
	public static final double CYC2RAD = TWOPI;

	public static final double FEET2METERS = 0.3048;
	public static final double METERS2FEET = 3.280839895013123;

	public static final double NM2METERS = 1852.;
	public static final double METERS2NM = 0.0005399568034557236;

	public static final double SM2METERS = 1609.344;
	public static final double METERS2SM = 0.0006213711922373339;

	/**
	 * NM2FEET is NM2METERS/FEET2METERS, 1852/0.3048 = 6076.115. SM2FEET is 1609.344/0.3048 = 5280.
	 */
	public static final double NM2FEET = 6076.11548556;
	public static final double SM2FEET = 5280.0;

	// Geometrical constants for the earth
	public static final double EARTH_ECCENTRICITY = 8.1819190842622e-2;
	public static final double SECOND_EARTH_ECCENTRICITY = 8.2094437949696E-2;
	public static final double EARTH_EQUATORIAL_RADIUS = 6378137.0;
	public static final double EARTH_ANGULAR_VELOCITY = 7.2921158553e-5;
	public static final double ANGULAR_VELOCITY_PRECESSING_COR = 4.3e-15;
	public static final double DEF_EARTH_ANGULAR_VELOCITY = 7.292115e-5;
	public static final double IAU_EARTH_ANGULAR_VELOCITY = 7.2921151467e-5;
	@InternalUseOnly
	public static final double EARTH_FLATTENING_FACTOR = 0.00335281066474;
	/**
	 * This is EARTH_EQUATORIAL_RADIUS*(1-EARTH_FLATTENING_FACTOR) ≈ 6356752.3. The next value is
	 * the equatorial radius squared divided by this one.
	 */
	public static final double POLAR_RADIUS_IN_METERS = 6356752.3142;
	public static final double POLAR_RADIUS_OF_CURVATURE = 6399593.6258;
	public static final double MASS_OF_EARTH_W_ATMOS = 5.97333280E24;
	public static final double EARTH_GRAV_CONSTANT_W_ATMOS =  3.986004418e14;
	public static final double EARTH_GRAV_CONSTANT_W_ATMOS_ORIG =  3.986005E14;
	public static final double EARTH_GRAV_CONSTANT_WO_ATMOS =  3.98600090E14;
	public static final double EARTH_GRAV_CONSTANT_WO_ATMOS_ORIG =  3.9860015e14;
	public static final double SPEED_OF_LIGHT = 299792458;

	/**
	 * This is the reciprocal of DEG2METERS, so one metre along the equator spans about 9e-6
	 * degrees.
	 */
	public static final double METERS2DEG = 8.983152841195214e-06;

	public static final double DEG2METERS = 111319.49079327358; // Equator: (2*PI*EARTH_EQUATORIAL_RADIUS)/360;
}
