/*
 * Checks MaskValue through its public methods: name lists with the +, - and ~ operators, the
 * DEFAULT, ALL and NONE keywords, hex text, the "|A|B|" text form, constant masks that refuse
 * changes, subset tests and toggles, and enums with more than 32 and more than 64 constants. Each
 * test builds its masks from the enums declared here. The hex asserts show that a flag's bit is
 * its ordinal: A and C give 0x5.
 */
package nxm.sys.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Mask rules of MaskValue: names with + - ~, the DEFAULT/ALL/NONE keywords, hex values, the text
 * form, constants, and masks of more than 32 and 64 flags.
 */
public class MaskValueTest {

	/**
	 * Four constants, so setAll in masksOfSubsets gives 0xF, which is 15.
	 */
	enum Abc { A, B, C, D }

	/**
	 * Forty constants, so F35 and F39 sit beyond bit 31.
	 */
	enum Big { F0, F1, F2, F3, F4, F5, F6, F7, F8, F9, F10, F11, F12, F13, F14, F15, F16, F17, F18, F19, F20, F21, F22, F23, F24, F25, F26, F27, F28, F29, F30, F31, F32, F33, F34, F35, F36, F37, F38, F39 }

	/**
	 * Seventy constants, so F66 and F69 sit beyond bit 63.
	 */
	enum Huge { F0, F1, F2, F3, F4, F5, F6, F7, F8, F9, F10, F11, F12, F13, F14, F15, F16, F17, F18, F19, F20, F21, F22, F23, F24, F25, F26, F27, F28, F29, F30, F31, F32, F33, F34, F35, F36, F37, F38, F39, F40, F41, F42, F43, F44, F45, F46, F47, F48, F49, F50, F51, F52, F53, F54, F55, F56, F57, F58, F59, F60, F61, F62, F63, F64, F65, F66, F67, F68, F69 }

	@BeforeClass
	public static void context() {
		new NeXtMidas();                                        // a Midas context for deprecations
	}

	@Test
	public void namesAndOperatorsFromText() {
		MaskValue<Abc> def = MaskValue.constant(Abc.B);
		MaskValue<Abc> mv = MaskValue.fromString("A|c", Abc.class);
		assertEquals("|A|C|", mv.toString());
		// Items apply left to right to the current value |A|C|: +B adds B, -A clears A and ~D
		// flips D on, giving |B|C|D|.
		mv.setValue("+B,-A,~D", def);
		assertEquals("|B|C|D|", mv.toString());
		mv.setValue("D", def);                                  // a plain first name replaces
		assertEquals("|D|", mv.toString());
		// DEFAULT as the first item starts from def, which holds only B; then +A adds A, giving
		// |A|B|.
		mv.setValue("DEFAULT,+A", def);
		assertEquals("|A|B|", mv.toString());
		mv.setValue("ALL,-C", def);
		assertEquals("|A|B|D|", mv.toString());
		mv.setValue(mv.toString(), def);                        // the text form reads back
		assertEquals("|A|B|D|", mv.toString());
		// Hex text sets bits directly: 0x5 is bits 0 and 2, which are A and C.
		mv.setValue("0x5", def);
		assertEquals("|A|C|", mv.toString());
		assertEquals(5, mv.getHexValue());
		mv.setValue("NONE", def);
		assertEquals("|", mv.toString());
		// Whether the start is empty or def, which holds only B, clearing B gives the empty form
		// "|".
		assertTrue(MaskValue.fromString("-B", null, def).toString().equals("|"));
		try {
			mv.setValue("A,ALL", def);
			fail("ALL is a keyword only as the first item");
		}
		catch (IllegalArgumentException expected) { }
		try {
			// The failed set must leave the constant holding only B, as the next assertion checks.
			def.set(Abc.A);
			fail("a constant mask can not change");
		}
		catch (UnsupportedOperationException expected) { }
		assertEquals("|B|", def.toString());
	}

	@Test
	public void masksOfSubsets() {
		MaskValue<Abc> ab = MaskValue.with(Abc.A, Abc.B);
		MaskValue<Abc> abd = MaskValue.with(Abc.A, Abc.B, Abc.D);
		assertTrue(abd.isSet(ab));
		assertFalse(ab.isSet(abd));
		// toggle flips every flag of the argument: A and B go off and D is untouched, leaving |D|.
		abd.toggle(ab);
		assertEquals("|D|", abd.toString());
		abd.setAll();
		assertEquals(15, abd.getHexValue());
	}

	@Test
	public void moreThan32And64Flags() {
		MaskValue<Big> big = MaskValue.fromString("F1,F35,F39", Big.class);
		assertTrue(big.isSet(Big.F35));
		assertFalse(big.isSet(Big.F3));
		assertEquals("|F1|F35|F39|", big.toString());
		big.setAll();
		assertTrue(big.isSet(MaskValue.with(Big.F0, Big.F38)));
		MaskValue<Huge> def = MaskValue.constant(Huge.F69);
		MaskValue<Huge> cur = MaskValue.fromString("F2,F66", Huge.class);
		// The three-argument fromString starts from cur and returns a new mask; F66 lies beyond
		// bit 63, so the removal crosses the 64-flag limit.
		MaskValue<Huge> next = MaskValue.fromString("+F3,-F66", cur, def);
		assertEquals("|F2|F3|", next.toString());
		assertEquals("the copy leaves the current mask alone", "|F2|F66|", cur.toString());
		// DEF yields def's single flag F69 and ignores cur's F2 and F66.
		assertEquals("|F69|", MaskValue.fromString("DEF", cur, def).toString());
		assertEquals("|F2|F66|", cur.toString());
	}

	enum Body { ONE { }, TWO { } }                              // constants with their own class body

	@Test
	public void constantsWithABodyMakeMasks() {
		// A constant with a class body is an anonymous subclass of its enum, so its getClass() is
		// not Body itself; the asserts show that masks still accept it.
		MaskValue<Body> mv = MaskValue.with(Body.TWO);
		assertEquals("|TWO|", mv.toString());
		// TWO has ordinal 1, so its bit value is 2.
		assertEquals(2, MaskValue.getHexValue(Body.TWO));
		assertEquals("|ONE|TWO|", MaskValue.constant(Body.ONE, Body.TWO).toString());
	}
}
