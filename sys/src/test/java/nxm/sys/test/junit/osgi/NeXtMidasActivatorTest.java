package nxm.sys.test.junit.osgi;

import nxm.sys.osgi.NeXtMidasActivator;
import nxm.sys.test.junit.NMTestCase;

/**
 * A JUnit 3 test class in the layout UNITTEST expects (nxm.sys.test.junit.&lt;pkg&gt;.&lt;Name&gt;Test tests
 * nxm.sys.&lt;pkg&gt;.&lt;Name&gt;): it tests only setDebug, so UNITTEST reports the other public methods of
 * NeXtMidasActivator as missing tests (nxm.sys.intr.UnittestTest).
 */
public class NeXtMidasActivatorTest extends NMTestCase {

	public void testSetDebug() {
		NeXtMidasActivator act = new NeXtMidasActivator();
		// getDebug must return the value given to setDebug, the only method pair this class
		// checks.
		act.setDebug(2);
		assertEquals(2, act.getDebug());
	}
}
