/*
 * Checks Time by building values from text, tick counts and epoch seconds, then comparing them
 * with text, with each other or with numbers worked out by hand. Only the last test uses a shell:
 * it runs TIMEX jobs in a NeXtMidas whose aux home is the temporary folder and reads their results
 * from that shell's context.
 */
package nxm.sys.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Time: text round trips in the named formats, rounding of the fraction (with its carry), the
 * J1950/J1970 epochs, tick counts and the bad input path.
 */
public class TimeTest {

	/**
	 * JUnit makes a fresh folder before each test and deletes it afterward; only the acquisition
	 * test uses it, as the shell's aux home.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void standardTextRoundTrip() {
		Time t = new Time("2026:12:12::13:04:05.25");
		// The no-argument form keeps the fraction as written (.25), while an explicit digit count
		// pads it (.250).
		assertEquals("2026:12:12::13:04:05.25", t.toString());
		assertEquals("2026:12:12::13:04:05.250", t.toString(3));
		// Printing with twelve fraction digits and parsing back must give an equal Time.
		assertEquals(t, new Time(t.toString(12)));
		assertEquals(2026, t.getYear());
		assertEquals(12, t.getMonth());
		assertEquals(12, t.getDay());
		// 13*3600 + 4*60 + 5.25 = 47045.25 seconds of the day.
		assertEquals(13*3600 + 4*60 + 5.25, t.getSoD(), 1e-9);
		// the day count from 1950 is exact: 2026-12-12 is 28104 days after 1950-01-01
		assertEquals(28104*86400.0 + 47045, t.getWSec(), 0);
	}

	@Test
	public void namedFormatsParseBack() {
		Time t = new Time("2026:12:12::13:04:05.25");
		assertEquals("2026-12-12T13:04:05.250", t.toString("ISO8601", 3));
		assertEquals(t, new Time("2026-12-12T13:04:05.250Z"));
		assertEquals(t, new Time(t.format(6, 3)));           // VAX
		assertEquals("20261212_130405", t.format(7, 0));
		assertEquals(t, new Time(t.format(4, 12), "Norad").round(0.001));
		// 28104*86400 + 47045.25 = 2428232645.25, the same instant given as plain J1950 seconds.
		assertEquals(t, new Time("2428232645.25"));          // seconds since J1950
		assertEquals(t, new Time("12/12/2026 13:04:05.250", "MM/dd/yyyy HH:mm:ss.SSS"));
		// Six S letters keep all six digits of the microseconds.
		assertEquals("13:04:05.123456", new Time("2026:12:12::13:04:05.123456").toString("HH:mm:ss.SSSSSS"));
		assertEquals("2026:12:12", t.toString("YMD"));
	}

	@Test
	public void roundingCarriesIntoTheSeconds() {
		Time t = new Time("1999:12:31::23:59:59.9996");
		// At three digits .9996 rounds up, and the carry runs through seconds, minutes, hours,
		// day, month and year to reach 2000:01:01.
		assertEquals("2000:01:01::00:00:00.000", t.toString(3));
		assertEquals("1999:12:31::23:59:59.9996", t.toString(4));
		// 61.49 s rounded to one decimal is 61.5 s, shown as one minute and 1.5 seconds.
		assertEquals("00:01:01.5", Time.toString(61.49, 1, 1));
		Time r = new Time("2026:01:01::00:00:07.6").round(5);
		// round(5) takes 7.6 s to the nearest multiple of 5, which is 10.
		assertEquals("2026:01:01::00:00:10", r.toString());
	}

	@Test
	public void fractionKeepsPrecisionAndTicksAreExact() {
		Time t = new Time("2020:01:01::00:00:00.123456789012");
		// A single double holding J1950 seconds near 2.2e9 resolves only about 5e-7 s, so twelve
		// fraction digits can survive only if the fraction is kept apart from the whole seconds.
		assertEquals("2020:01:01::00:00:00.123456789012", t.toString(12));
		Time epoch = new Time("2020:01:01");
		// 123456789 ticks of 1e-6 s is 123.456789 s, which is 2 min 3.456789 s after the epoch.
		Time x = new Time(123456789L, epoch, 1e-6);
		assertEquals("2020:01:01::00:02:03.456789000", x.toString(9));
		assertEquals(123456789L, x.toTimeTicks(epoch, 1e-6));
		assertEquals(1.5, Time.add(t, 1.5).diff(t), 1e-12);
	}

	@Test
	public void epochsAndConversions() {
		Time t = new Time().fromJ1970ms(1000L);
		assertEquals(Time.J1970 + 1, t.getSec(), 0);
		// toJ1970 gives milliseconds: J1970 + 1 s comes back as 1000.
		assertEquals(1000.0, Time.toJ1970(t.getSec()), 1e-6);
		assertEquals("1970:01:01::00:00:01", t.toString());
		// The two calls read the clock at slightly different moments, so only closeness is
		// checked.
		assertTrue(Math.abs(Time.current() - Time.currentTime().getSec()) < 5);
		assertEquals(t, Time.toTime(Time.J1970 + 1));
		assertNull(Time.toTime(null));
		// The MJS key of a midnight date is the same exact day count that the first test uses.
		assertEquals(28104*86400.0, ((Number)new Time("2026:12:12").getKey("MJS")).doubleValue(), 0);
	}

	@Test
	public void badTextIsAnError() {
		try {
			new Time("2026:13:45::00:00:00");
			fail("month 13 accepted");
		}
		catch (MidasException e) {
			// The message is also the assertion text, so a failure shows what was thrown.
			assertTrue(e.getMessage(), e.getMessage().contains("2026:13:45"));
		}
	}

	@Test
	public void acquisitionKeywordsKeepTheDay() throws IOException {
		NeXtMidas nm = new NeXtMidas("-aux.home=" + tmp.getRoot().getPath());
		// The time lies 0.25 s before midnight. After ACQTIME is deleted, only the date keyword is
		// left to read back into D.
		ShellStartTest.output(nm, "TIMEX 2026:12:12::23:59:59.75 ACQ=acq", "TIMEX INACQ=acq T",
				"KEYWORD DEL acq ACQTIME", "TIMEX INACQ=acq D");
		assertEquals(new Time("2026:12:12::23:59:59.75"), nm.getMidasContext().results.get("T"));
		assertEquals(new Time("2026:12:12"), nm.getMidasContext().results.get("D"));   // ACQDATE alone
	}
}
