/*
 * Checks that a number with parentheses, a space and a hyphen parses to the pair "1" and the
 * number exactly as written.
 */
package blackboard.util;

import static org.junit.Assert.assertArrayEquals;

import blackboard.platform.TestProgram;

import org.junit.Test;

public class PhoneNumberUtilTest
{
  @Test
  public void numberWithDelimitersIsParsedWithoutCountryCodeFile()
  {
    TestProgram.start();
    assertArrayEquals(new String[] {"1", "(212) 555-1234"}, PhoneNumberUtil.parseIntlNumber("(212) 555-1234"));
  }
}
