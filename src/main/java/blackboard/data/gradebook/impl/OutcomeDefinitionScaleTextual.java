/*
 * Formats a textual grade the same way for HTML and plain text and ignores score and possible:
 * null becomes an empty string, numeric text is reformatted with the point format, and anything
 * else is returned as given.
 */
package blackboard.data.gradebook.impl;

import java.text.NumberFormat;
import java.text.ParseException;

@Deprecated
public class OutcomeDefinitionScaleTextual extends OutcomeDefinitionScale
{
  private static final long serialVersionUID = 5967171630966053708L;

  public OutcomeDefinitionScaleTextual()
  {
    _bbAttributes.setBbEnum("Type", OutcomeDefinitionScale.Type.TEXT);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getHTMLGrade(String grade, float score, float possible)
  {
    return getTextualGrade(grade);
  }

  @Override
  public String getTextGrade(String grade, float score, float possible)
  {
    return getTextualGrade(grade);
  }

  private String getTextualGrade(String grade)
  {
    if (grade == null) return "";

    try
    {
      NumberFormat formatter = _gf.getPointFormat();

      // parse reads only a leading number, so text such as "7.5 pts" comes back as the formatted
      // 7.5.
      Number num = formatter.parse(grade);
      return formatter.format(num.floatValue());
    }
    catch(ParseException e)
    {
      return grade;
    }
  }

}
