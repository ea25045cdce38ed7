/*
 * Checks the geodesy helpers directly (Position, Transform, GeodeticUtil, StateVector) and,
 * through the shell, the CONVERT and KEYWORD commands that write position files. pos runs commands
 * in a fresh shell and reads POS from one record of the named output file. Called with no
 * commands, it reuses the shell from the previous call, so it must follow a call that made one.
 */
package nxm.sys.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Positions and frames: geodetic/ECR round trips, topocentric frames, distances and courses,
 * the earth clipping of cones, and state vector interpolation.
 */
public class GeoTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private NeXtMidas nm;

	/** Runs the commands in a shell (home: the temporary folder); returns POS of record i of file out. */
	private double[] pos(String out, int i, String... cmds) throws IOException {
		// A new shell is made only when commands are given; otherwise nm keeps the shell of the
		// last call, which must exist.
		if (cmds.length > 0) ShellStartTest.output(nm = new NeXtMidas("-aux.home=" + tmp.getRoot()), cmds);
		DataFile df = new DataFile(nm.getMidasContext(), new File(tmp.getRoot(), out + ".tmp").getPath());
		df.open();
		// The record index is passed as a double, and POS holds the three values in the order the
		// writing command chose.
		double[] p = (double[])df.getDataTable((double)i).get("POS");
		df.close();
		return p;
	}

	@Test
	public void geodeticAndEcrRoundTrip() {
		// fromGeo takes altitude, latitude and longitude in that order.
		Position p = Position.fromGeo(1000, 45, -120);
		Position q = new Position();
		q.setCar(p.x, p.y, p.z);
		q.car2geo();
		assertEquals(45, q.lat, 1e-9);
		assertEquals(-120, q.lon, 1e-9);
		assertEquals(1000, q.alt, 1e-6);
		Position pole = new Position();
		// A point on the z axis 10 m above the polar radius of the WGS-84 ellipsoid must give
		// latitude 90 and altitude 10.
		pole.setCar(0, 0, 6356752.3142 + 10);
		pole.car2geo();
		assertEquals(90, pole.lat, 1e-9);
		assertEquals(10, pole.alt, 1e-3);
		Position eq = Position.fromGeo(0, 0, 0);
		assertEquals(Transform.greatArc(eq, eq), 0, 0);
		// At latitude 0, longitude 0, the ECR x is the equatorial radius, 6378137.
		assertEquals(6378137.0, eq.x, 1e-6);
	}

	@Test
	public void topFrameAxesAreEastNorthUp() {
		Transform t = new Transform();
		t.setTOP(0, 0, 0);
		double[] v = {0, 0, 100, 1000, 0, 0};                 // up, east
		Transform.top2ecr(v, 1, 2, t);
		// At the origin, up is ECR x, so 6378137 + 100 = 6378237; east is ECR y, so the second
		// vector's y (v[4]) is 1000.
		assertEquals(6378237.0, v[0], 1e-6);
		assertEquals(1000, v[4], 1e-6);
		Transform.car2geo(v, 1, 2);                           // (alt, lat, lon)
		assertEquals(100, v[0], 1e-6);
		Transform.all2lla(v, 2);                              // (lon, lat, alt)
		assertEquals(100, v[2], 1e-6);
		Transform t2 = new Transform();
		t2.setTOP(0, 0, 0, 90, 0, 0);                         // x turned to the north
		double[] w = {1000, 0, 0};
		// t2's x points north, so 1000 along it becomes 1000 north in t: x 0, y 1000.
		Transform.top2top(w, 1, 1, t2, t);
		assertEquals(0, w[0], 1e-6);
		assertEquals(1000, w[1], 1e-6);
	}

	@Test
	public void distancesAndCourses() {
		Position a = Position.fromGeo(0, 0, 0), b = Position.fromGeo(0, 0, 1);
		// one degree of longitude on the equator of the ellipsoid
		assertEquals(111319.49, GeodeticUtil.computeDistanceMeters(a, b), 0.01);
		// The course from a to b is due east, 90 degrees, and the heading from a to one degree
		// north is 0.
		assertEquals(90, GeodeticUtil.computeCourse(a, b), 1e-9);
		assertEquals(0, Position.computeHeadingPrecise(a, Position.fromGeo(0, 1, 0), 0), 1e-9);
		// The polygon is the unit square, so (0.5, 0.5) lies inside and (1.5, 0.5) outside.
		assertTrue(GeodeticUtil.insidePolygon(Position.fromGeo(0, 0.5, 0.5), 2, new double[] {0, 0, 1, 0, 1, 1, 0, 1}));
		assertTrue(!GeodeticUtil.insidePolygon(Position.fromGeo(0, 1.5, 0.5), 2, new double[] {0, 0, 1, 0, 1, 1, 0, 1}));
	}

	@Test
	public void clipAtEarthStopsLinesAtTheSurface() {
		double[] apex = {6378137.0 + 1000, 0, 0};             // 1 km above (lat 0, lon 0)
		double[] d = {6378137.0 - 1000, 0, 0, 6378137.0 + 2000, 0, 0};
		// The line runs along the x axis from 1 km below the surface to 2 km above it.
		Transform.clipAtEarth(d, 0, 2, apex, 0, false, null, 0);
		assertEquals(6378137.0, d[0], 1e-6);                  // cut where it meets the earth
		assertEquals(6378137.0 + 2000, d[3], 0);              // above the surface: kept
	}

	@Test
	public void stateVectorInterpolatesAndExtrapolates() {
		StateVector sv = new StateVector();
		sv.setCar(7000e3, 0, 0);
		sv.setVel(0, 7500, 0);
		sv.setKey("TIME", "2026:01:01");
		Time t0 = new Time("2026:01:01");
		// Start at t0, end two seconds later, step 1 s: rows at 0 s and 1 s.
		List<Table> rows = sv.toFileEntries(t0, new Time(t0).addSec(2), 1.0, "ECR");
		assertEquals(2, rows.size());                          // the end time is not included
		Data pos = (Data)rows.get(1).get("POS");
		// At 1 s the y position is 7500 m/s × 1 s.
		assertEquals(7500, pos.getD(1), 1e-6);                 // carried on with its velocity
		assertEquals(7000e3, ((Number)sv.getKey("X")).doubleValue(), 0);
		// A point on the x axis in the equatorial plane has latitude 0.
		assertEquals(0, ((Number)sv.getKey("LAT")).doubleValue(), 1e-9);
	}

	@Test
	public void convertGeodeticWritesAltLatLon() throws IOException {
		// LLA2ECR writes a state vector file (ELEM=2, DELTA=60), and GEODETIC turns it back into
		// altitude, latitude and longitude.
		double[] g = pos("geo", 0, "CONVERT LLA2ECR {ALT=1000,LAT=10,LON=20} sv OPTIONS={ELEM=2,DELTA=60}",
				"CONVERT GEODETIC sv geo");
		assertArrayEquals(new double[] {1000, 10, 20}, g, 1e-6);
	}

	@Test
	public void convertTopocentMovesToTheOrigin() throws IOException {
		// A point 500 km above latitude 0, longitude 0, seen from a frame at that spot, lies
		// straight up: east 0, north 0, up 500000.
		double[] t = pos("top", 0, "CONVERT LLA2ECR {ALT=500000,LAT=0,LON=0} sv OPTIONS={ELEM=2,DELTA=60}",
				"CONVERT TOPOCENT sv top QUADWORDS={ALT=0,LAT=0,LON=0}");
		assertArrayEquals(new double[] {0, 0, 500000}, t, 1e-6);
	}

	@Test
	public void svgetOfAnEciFileGivesItsOwnPositions() throws IOException {
		// Two SVGET steps and SVINTERP at 0, 60 and 120 must each reproduce record 1 of the ECI
		// file.
		double[] o2 = pos("o2", 1, "CONVERT LLA2ECI {ALT=1000,LAT=10,LON=20} eci OPTIONS={ELEM=3,DELTA=60}",
				"KEYWORD SVGET eci o1", "KEYWORD SVGET o1 o2", "CONVERT SVINTERP eci si TIMESPEC={START=0,STOP=120,DELTA=60}");
		// No commands are given, so this reuses the shell just made and reads eci from the same
		// home.
		double[] eci = pos("eci", 1);
		assertArrayEquals(eci, o2, 1e-6);
		assertArrayEquals(eci, pos("si", 1), 1e-6);
	}
}
