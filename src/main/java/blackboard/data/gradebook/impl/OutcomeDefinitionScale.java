/*
 * Abstract base for grading scales. Course id, title, creation and modification times, kind flags,
 * scale type and a list of symbols are all kept in _bbAttributes. Subclasses render a score
 * through getHTMLGrade and getTextGrade, usually with the locale-bound GradeFormat built here.
 * getScoreForGrade works in the other direction, turning entered grade text back into points. It
 * tries a locale number first, then a matching symbol on tabular scales, then a trailing percent
 * sign on percentage scales. The nested Type enum pairs each scale kind with its concrete class
 * and a factory for it.
 */
package blackboard.data.gradebook.impl;

import blackboard.base.BbEnum;
import blackboard.data.BbObject;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.platform.intl.BbLocale;
import blackboard.platform.intl.LocaleManagerFactory;
import blackboard.platform.intl.LocalizationUtil;
import blackboard.util.GradeFormat;
import blackboard.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * The object representing a scale used to grade outcome definitions
 * 
 */
@Deprecated public abstract class OutcomeDefinitionScale
    extends BbObject
{
  private static final long serialVersionUID = 3259408156798834007L;

  /**
   * Shared DataType returned by the base getDataType.
   */
  public static final DataType DATA_TYPE = new DataType(OutcomeDefinitionScale.class);

  public static final String SCORE = "Score.title";
  public static final String TEXT = "Text.title";
  public static final String PERCENTAGE = "Percentage.title";
  public static final String LETTER = "Letter.title";
  public static final String COMPLETE_INCOMPLETE = "Complete/Incomplete.title";

  /**
   * Bundle that getTitle uses to localize the stored title key.
   */
  public static final String RESOURCE_BUNDLE = "gradebook_translator";

  /**
   * Built once per instance from the locale current at construction time. Subclasses format with
   * it, so a later locale change does not affect an existing instance.
   */
  protected GradeFormat _gf;

  public OutcomeDefinitionScale()
  {
    // A new scale starts tabular, user-defined and numeric, not percentage-based, with
    // Type.DEFAULT. The constructor always makes a fresh empty ArrayList for "Symbols", and the
    // symbol methods cast and change that list in place.
    _bbAttributes.setId("CourseId", Id.UNSET_ID);
    _bbAttributes.setString("Title", null);
    // Calendar.getInstance is called separately for each attribute, so ctime and mtime can differ
    // by a few milliseconds.
    _bbAttributes.setCalendar("ctime", Calendar.getInstance());
    _bbAttributes.setCalendar("mtime", Calendar.getInstance());
    _bbAttributes.setBoolean("TableInd", true);
    _bbAttributes.setBoolean("UserDefined", true);
    _bbAttributes.setBoolean("percentageInd", false);
    _bbAttributes.setBoolean("numericInd", true);
    _bbAttributes.setBbEnum("Type", Type.DEFAULT);
    _bbAttributes.setObject("Symbols", new ArrayList());
    _gf = GradeFormat.getInstance(LocaleManagerFactory.getInstance().getLocale());
  }

  public DataType getDataType()
  {
    return DATA_TYPE;
  }

  public Id getCourseId()
  {
    return _bbAttributes.getId("CourseId");
  }

  public Type getType()
  {
    return ((Type) _bbAttributes.getBbEnum("Type"));
  }

  public void setCourseId(Id courseId)
  {
    _bbAttributes.setId("CourseId", courseId);
  }

  public String getPersistentTitle()
  {
    return (_bbAttributes.getString("Title"));
  }

  public String getTitle()
  {
    return LocalizationUtil.getBundleString(RESOURCE_BUNDLE, getPersistentTitle());
  }

  public void setTitle(String title)
  {
    _bbAttributes.setString("Title", title);
  }

  public boolean isUserDefined()
  {
    // Unboxes with no null check. This relies on the constructor and the primitive setter always
    // storing a value.
    return (_bbAttributes.getBoolean("UserDefined").booleanValue());
  }

  /* Mark this grading scale as user defined or not */
  public void setUserDefined(boolean isUserDefined)
  {
    _bbAttributes.setBoolean("UserDefined", isUserDefined);
  }

  public boolean isTabularScale()
  {
    return (_bbAttributes.getBoolean("TableInd").booleanValue());
  }

  /* Mark this grading scale as tabular or not */
  public void setTabularScale(boolean isTabularScale)
  {
    _bbAttributes.setBoolean("TableInd", isTabularScale);
  }

  public boolean isPercentageScale()
  {
    Boolean bool = _bbAttributes.getBoolean("percentageInd");
    // A missing flag reads as false here, while a missing numeric flag below reads as true; both
    // match the constructor defaults.
    return (bool == null) ? false : bool.booleanValue();
  }

  public void setPercentageScale(boolean isPercentageScale)
  {
    _bbAttributes.setBoolean("percentageInd", isPercentageScale);
  }

  public boolean isNumericScale()
  {
    Boolean bool = _bbAttributes.getBoolean("numericInd");
    return (bool == null) ? true : bool.booleanValue();
  }

  public void setNumericScale(boolean isNumericScale)
  {
    _bbAttributes.setBoolean("numericInd", isNumericScale);
  }

  /**
   * Follows List.add(int, Object): an index below 0 or above the current count throws
   * IndexOutOfBoundsException.
   */
  public void addSymbol(int index, OutcomeDefinitionScaleSymbol outcomeDefinitionScaleSymbol)
  {
    ((List) _bbAttributes.getObject("Symbols")).add(index, outcomeDefinitionScaleSymbol);
  }

  public void addSymbol(OutcomeDefinitionScaleSymbol outcomeDefinitionScaleSymbol)
  {
    ((List) _bbAttributes.getObject("Symbols")).add(outcomeDefinitionScaleSymbol);
  }

  public OutcomeDefinitionScaleSymbol getSymbol(int i)
  {
    return ((OutcomeDefinitionScaleSymbol) ((List) _bbAttributes.getObject("Symbols")).get(i));
  }

  public OutcomeDefinitionScaleSymbol removeSymbol(int i)
  {
    return ((OutcomeDefinitionScaleSymbol) ((List) _bbAttributes.getObject("Symbols")).remove(i));
  }

  public int getSymbolCount()
  {
    return ((List) _bbAttributes.getObject("Symbols")).size();
  }

  public OutcomeDefinitionScaleSymbol[] getSymbols()
  {
    // The array is sized to the exact count, so toArray fills it and returns it. Changing that
    // array later does not change the stored list.
    OutcomeDefinitionScaleSymbol[] symbols = new OutcomeDefinitionScaleSymbol[getSymbolCount()];
    return ((OutcomeDefinitionScaleSymbol[]) ((List) _bbAttributes.getObject("Symbols"))
        .toArray(symbols));
  }

  /**
   * The list is cleared before the new symbols are added, so a null array empties the list and
   * then throws when Arrays.asList is reached.
   */
  public void setSymbols(OutcomeDefinitionScaleSymbol[] outcomeDefinitionScaleSymbols)
  {
    ((List) _bbAttributes.getObject("Symbols")).clear();
    ((List) _bbAttributes.getObject("Symbols")).addAll(Arrays.asList(outcomeDefinitionScaleSymbols));
  }

  public abstract String getHTMLGrade(String values, float score, float possible);

  public abstract String getTextGrade(String values, float score, float possible);

  /**
   * Converts grade text to points, or returns null when no score can be derived. Worked cases with
   * 50 points possible: "7.5" gives 7.5 on any scale. On a tabular scale, "a" matching symbol "A"
   * with absolute translation 90 gives 90*50/100 = 45. On a percentage, non-tabular scale, "80%"
   * gives 40. On a non-numeric scale, "xyz" gives 0.
   */
  public Float getScoreForGrade(String grade, OutcomeDefinition outcomeDefinition)
  {
    BbLocale locale = LocaleManagerFactory.getInstance().getLocale();

    // Empty text and the literal "!" both count as no grade.
    if (!isGradeSpecified(grade))
      return null;

    try {
      // Plain numbers are accepted on every scale type before any symbol or percent handling.
      return new Float(locale.parseNumberAsFloat(grade));
    } catch (NumberFormatException ex) {
      // On a non-numeric scale, any text that is not a number scores 0.
      if (!isNumericScale())
        return new Float(0f);
      if (isTabularScale()) {
        for (OutcomeDefinitionScaleSymbol symbol : getSymbols()) {
          // Symbols are compared case-insensitively in list order, and the first match wins.
          if (symbol.getSymbol().equalsIgnoreCase(grade)) {
            // The symbol's absolute translation is treated as a percent of the points possible.
            float score = symbol.getAbsoluteTranslation() * outcomeDefinition.getPossible() / 100.0f;
            return new Float(score);
          }
        }
      } else if (isPercentageScale() && grade.endsWith("%")) {
        // Drops the trailing "%" and parses the remainder as a locale number.
        String percentValue = grade.substring(0, grade.length() - 1);
        try {
          float fGrade = locale.parseNumberAsFloat(percentValue);
          float score = fGrade * outcomeDefinition.getPossible() / 100.0f;
          return new Float(score);
        } catch (NumberFormatException ex2) {
          // A "%" suffix on text that is not a number, such as "abc%", scores 0 rather than null.
          return new Float(0f);
        }
      }
    }
    // Reached when no symbol matches, when the scale is neither tabular nor percentage, or when
    // percentage text lacks the "%" suffix.
    return null;
  }

  private boolean isGradeSpecified(String grade)
  {
    return (StringUtil.notEmpty(grade) && !grade.equals("!"));
  }

  /**
   * Enumerates the scale kinds. Each constant reports its concrete scale class and can construct a
   * new instance of it.
   */
  public abstract static class Type
      extends BbEnum
  {
    private static final long serialVersionUID = -5015861301806948886L;

    /**
     * The private constructor limits the values to the constants declared below.
     */
    private Type(String name)
    {
      super(name);
    }

    public abstract Class<?> getObjectClass();

    public abstract OutcomeDefinitionScale newInstance();

    public static Type fromExternalString(String externalString)
        throws IllegalArgumentException
    {
      // Delegates the lookup to BbEnum, restricted to Type's constants.
      return (Type) BbEnum.fromExternalString(externalString, Type.class);
    }

    public static Type[] getValues()
    {
      return ((Type[]) BbEnum.getValues(Type.class));
    }

    public static final Type TABULAR = new Type("TABULAR")
    {
      @Override
      public Class<?> getObjectClass()
      {
        return OutcomeDefinitionScaleTabular.class;
      }

      @Override
      public OutcomeDefinitionScale newInstance()
      {
        return new OutcomeDefinitionScaleTabular();
      }
    };

    public static final Type TEXT = new Type("TEXT")
    {
      @Override
      public Class<?> getObjectClass()
      {
        return OutcomeDefinitionScaleTextual.class;
      }

      @Override
      public OutcomeDefinitionScale newInstance()
      {
        return new OutcomeDefinitionScaleTextual();
      }
    };

    public static final Type PERCENT = new Type("PERCENT")
    {
      @Override
      public Class<?> getObjectClass()
      {
        return OutcomeDefinitionScalePercent.class;
      }

      @Override
      public OutcomeDefinitionScale newInstance()
      {
        return new OutcomeDefinitionScalePercent();
      }
    };

    public static final Type SCORE = new Type("SCORE")
    {
      @Override
      public Class<?> getObjectClass()
      {
        return OutcomeDefinitionScaleNumeric.class;
      }

      @Override
      public OutcomeDefinitionScale newInstance()
      {
        return new OutcomeDefinitionScaleNumeric();
      }
    };

    public static final Type COMPLETE = new Type("COMPLETE")
    {
      @Override
      public Class<?> getObjectClass()
      {
        return OutcomeDefinitionScaleComplete.class;
      }

      @Override
      public OutcomeDefinitionScale newInstance()
      {
        return new OutcomeDefinitionScaleComplete();
      }
    };

    /**
     * SCORE is registered as the default. The base constructor stores DEFAULT, so getType returns
     * SCORE unless the "Type" attribute is set elsewhere.
     */
    public static final Type DEFAULT = (Type) defineDefault(SCORE);
  }

}
