/*
 * Checks Format patterns directly, with no shell: the SI prefix that the ? slot shows for the set
 * exponent, which exponents are accepted, and how SDF date patterns are rewritten.
 */
package nxm.sys.lib;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The rules of Format patterns: SI multiplier slots, exponent limits and date patterns.
 */
public class FormatTest {

  @Test
  public void multiplierSlotTakesThePrefix() {
    Format f = new Format("##0.000?");
    f.setExp("K");
    // 12345.6 / 1000 = 12.3456, which rounds to three places as 12.346k.
    assertEquals("12.346k", f.form(12345.6));
    f.setExp(-3);
    assertEquals("12345600.000m", f.form(12345.6));
    f.setExp(0);
    assertEquals("1.500", f.form(1.5));
  }

  @Test
  public void onlyMultiplesOfThreeAreExponents() {
    Format f = new Format("##0.0?");
    // -4 is not a multiple of 3, so the exponent stays 0.
    f.setExp(new Data(-4.0));
    assertEquals(0, f.getExp());
    f.setExp(new Data(-6.0));
    assertEquals(-6, f.getExp());
  }

  @Test
  public void datePatternsAreWidenedToTwoDigits() {
    assertEquals("SDF:yyyy-M-dd HH:mm", new Format("SDF:yyyy-M-d H:m").getFormat());
    assertEquals("SDF:HH:mm", new Format("SDF:HH:mm z").getFormat());
    assertEquals("yyyy:MM:dd::HH:mm:ss.SSS", new Format("SDF:HH:mm:ss.SSS").getSdfDisplayPattern());
  }
}
