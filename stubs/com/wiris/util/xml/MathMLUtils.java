// Stands in for the WIRIS editor library's com.wiris.util.xml.MathMLUtils (not on Maven Central).
package com.wiris.util.xml;

import java.util.regex.Pattern;

/**
 * Decides by a regex search for a few unprefixed tag names, not by parsing; null gives false.
 */
public final class MathMLUtils
{
  private static final Pattern PRESENTATION = Pattern.compile("<(mi|mn|mo|mrow|mfrac|msup|msqrt|mroot|mfenced)[\\s>/]");
  private static final Pattern CONTENT = Pattern.compile("<(apply|ci|cn|plus|minus|times|divide|power|root)[\\s>/]");

  private MathMLUtils()
  {
  }

  public static boolean isPresentationMathML(String mathml)
  {
    return mathml != null && PRESENTATION.matcher(mathml).find();
  }

  public static boolean isContentMathML(String mathml)
  {
    return mathml != null && CONTENT.matcher(mathml).find();
  }
}
