package blackboard.data.gradebook.impl;

import java.text.NumberFormat;
import java.text.ParseException;

@Deprecated
public class OutcomeDefinitionScaleTabular extends OutcomeDefinitionScale
{
  private static final long serialVersionUID = -7689712577694349431L;

  public OutcomeDefinitionScaleTabular()
  {
    _bbAttributes.setBbEnum("Type", OutcomeDefinitionScale.Type.TABULAR);
  }

  /**
   * Returns the tabular scale symbol whose range contains the percentage of <em>score</em> over <em>possible</em>.
   * <br/><br/>
   * Otherwise, if <em>grade</em> contains valid numeric text, the number is formatted to the local scale's point format,
   * else <em>grade</em> is returned unchanged.
   *
   * @param grade the string representation of the grade
   * @param score the raw score
   * @param possible the maximum value of the grade item
   * @return the tabular scale symbol, the formatted number or <em>grade</em>
   */
  @Override
  public String getHTMLGrade(String grade, float score, float possible)
  {
    return getSymbolicGrade(grade, score, possible);
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public String getTextGrade(String grade, float score, float possible) 
  {
    return getSymbolicGrade(grade, score, possible);
  }

  private String getSymbolicGrade(String grade, float score, float possible)
  {
    // A zero possible would divide to NaN or infinity, so the symbol lookup is skipped and the
    // grade text is formatted instead.
    if (possible != 0)
    {
      // calculate percentage
      float percentage = (score/possible) * 100.0f;

      // is the symbol within range? If so, return it
      OutcomeDefinitionScaleSymbol symbol = getSymbolForScore(percentage);

      // The first symbol in scale order whose inclusive range holds the percentage wins; with no
      // match the numeric formatting below is used.
      if (symbol != null) return symbol.getSymbol();    }
    
    if (grade == null) return "";

    // Format grade as a number according to the current locality...
    try
    {
      NumberFormat formatter = _gf.getPointFormat();
      Number num = formatter.parse(grade);
      // Parsing reads only a leading number, so text like "85abc" comes back as "85".
      return formatter.format(num.floatValue());
    }
    catch(ParseException e)
    {
      // Text that does not start with a number is returned as it was given.
      return grade;
    }
   }
  
  /**
   * The argument is a percentage, not a raw score. Returns null when no symbol covers it, for
   * example outside every range.
   */
  private OutcomeDefinitionScaleSymbol getSymbolForScore(float score)
  {
    // is the symbol within range? If so, return it
    OutcomeDefinitionScaleSymbol[] symbols = getSymbols();
    for (OutcomeDefinitionScaleSymbol symbol : symbols)
    {
      if (symbol.inRange(score)) return symbol;
    }  
    
    return null;
  }

}
