package blackboard.platform.gradebook2;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.EnumValueMapping;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.PrimaryKey;
import blackboard.persist.impl.mapping.annotation.Table;
import blackboard.platform.intl.BbLocale;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManager;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.intl.LocaleManagerFactory;
import blackboard.platform.rest.receipt.LocalizableMessage;
import blackboard.platform.validation.constraints.Length;
import blackboard.platform.validation.constraints.NotNull;
import blackboard.util.StringUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

/**
 * Instances map to rows of gradebook_translator.
 */
@Table("gradebook_translator")
public class BaseGradingSchema
      extends AbstractIdentifiable
{
  /**
   * Holds a score together with its grade.
   */
  private static class GradeAndScore
  {
    private double _score;
    private String _grade;

    public GradeAndScore(double score, String grade)
    {
      _score = score;
      _grade = grade;
    }

    public double getScore()
    {
      return _score;
    }

    public String getGrade()
    {
      return _grade;
    }
  }

  /**
   * This enum contains all the possible grading schema types and provides the implementation for the grade display
   * value to score value mapping and vice versa.
   */
  @EnumValueMapping(values = { "P", "S", "T", "X", "C"})
  public static enum Type
  {
    /**
     * Grading schema represents the score value as a percentage to display. The user input is assumed to represent a
     * percentage as well when converting to score. This schema can guarantee that the display value will always be
     * numeric.
     */
    PERCENT("P", "Percentage.title")
    {
      // This delegates using the current locale. The other types follow the same pattern, except
      // COMPLETE, which delegates the other way round.
      @Override
      public String getSchemaValue(Double score, double pointsPossible, List<GradingSchemaSymbol> symbols)
      {
        return getSchemaValue(score, pointsPossible, symbols, LocaleManagerFactory.getInstance().getLocale());
      }

      @Override
      public String getSchemaValue(Double score, double pointsPossible, List<GradingSchemaSymbol> symbols, BbLocale bbLocale)
      {
        // Zero points possible gives an empty display, because BigDecimal division by zero would
        // throw.
        if (score == null || pointsPossible == 0.0d)
        {
          return "";
        }

        // Round down score/pointsPossible
        double percent = BigDecimal.valueOf(score).divide(BigDecimal.valueOf(pointsPossible), 15, RoundingMode.DOWN).doubleValue();

        // The value passed is a fraction, not a multiple of 100, and it is cut down to 15 places.
        // For example, 7 of 9 gives 0.777777777777777.
        return GradebookUtils.Factory.getInstance().formatPercent(percent, bbLocale);
      }

      @Override
      public Double getScore(String value, double pointsPossible, List<GradingSchemaSymbol> symbols)
      {
        if (value == null || pointsPossible == 0.0d)
        {
          return null;
        }
        
        // The percent sign is removed so that "85%" and "85" parse alike. With 20 points possible,
        // either one gives 85 * 20 / 100 = 17.
        value = value.replace("%", "");

        try
        {
          return LocaleManagerFactory.getInstance().getLocale().parseNumber(value) * pointsPossible / 100D;
        }
        catch (NumberFormatException e)
        {
          // Text that cannot be read as a number gives no score, not zero.
          return null;
        }
      }

      @Override
      public Double getScore(Double score, double pointsPossible, List<GradingSchemaSymbol> symbols)
      {
        if (score == null || pointsPossible == 0.0d)
        {
          return null;
        }

        // Unlike getSchemaValue, this result is on the 0 to 100 scale and is not rounded. For
        // example, 17 of 20 gives 85.0.
        return score / pointsPossible * 100D;
      }

      @Override
      public boolean isDisplayValuePurelyNumeric()
      {
        return true;
      }
      
      @Override
      public boolean getRequiresSchemaKnowledgeToDisplay()
      {
        return true;
      }
    },

    /**
     * This grading schema represents a simple mapping from the numeric score value, so it should always compute to a
     * number. Since there is no range associated with this score, small errors are allowable.
     */
    SCORE("S", "Score.title")
    {
      @Override
      public String getSchemaValue(Double score, double pointsPossible, List<GradingSchemaSymbol> symbols)
      {
        return getSchemaValue(score, pointsPossible, symbols, LocaleManagerFactory.getInstance().getLocale());
      }

      @Override
      public String getSchemaValue(Double score, double pointsPossible, List<GradingSchemaSymbol> symbols, BbLocale bbLocale)
      {
        if (score == null)
        {
          return "";
        }

        // Points possible and the symbols are ignored. The value is printed to five places with
        // the locale's decimal separator, so 17 becomes "17.00000" in an English locale.
        String value = String.format(bbLocale.getLocaleObject(), "%.5f", score);
        return value;
      }

      @Override
      public Double getScore(String value, double pointsPossible, List<GradingSchemaSymbol> symbols)
      {
        // Empty input means no score (null). TEXT maps empty input to 0 instead.
        if (StringUtil.isEmpty(value))
        {
          return null;
        }

        try
        {
          return LocaleManagerFactory.getInstance().getLocale().parseNumber(value);
        }
        catch (NumberFormatException e)
        {
          return null;
        }
      }

      @Override
      public Double getScore(Double score, double pointsPossible, List<GradingSchemaSymbol> symbols)
      {
        return score;
      }

      @Override
      public boolean isDisplayValuePurelyNumeric()
      {
        return true;
      }
      
      @Override
      public boolean getRequiresSchemaKnowledgeToDisplay()
      {
        return false;
      }
    },

    /**
     * Grading schema that associates a range with a final grade symbol, which may be either numeric or alphabetic. The
     * range represents the low and high percentage values such that if the score falls in this range then its grade
     * will be the symbol for this range.
     */
    TABULAR("T", "Letter.title")
    {
      @Override
      public String getSchemaValue(Double score, double pointsPossible, List<GradingSchemaSymbol> symbols)
      {
        return getSchemaValue(score, pointsPossible, symbols, LocaleManagerFactory.getInstance().getLocale());
      }

      @Override
      public String getSchemaValue(Double score, double pointsPossible, List<GradingSchemaSymbol> symbols, BbLocale bbLocale)
      {
        // Only this type rejects NaN here. The others would format it.
        if (score == null || Double.isNaN(score.doubleValue()) || pointsPossible == 0.0d)
        {
          return "";
        }

        // This two-decimal text is returned only when no symbol matches, for example when the
        // symbol list is empty or the percentage falls in a gap between two middle ranges.
        String value = String.format(bbLocale.getLocaleObject(), "%.2f", score);

        // The score is multiplied by 100 before dividing, and the quotient is rounded half-up to
        // 15 places. For example, 17 of 20 gives 85.0.
        double percentValue = BigDecimal.valueOf(score).multiply(BigDecimal.valueOf(100.0)).divide(BigDecimal.valueOf(pointsPossible),15,RoundingMode.HALF_UP).doubleValue();
        int symbolsLen = symbols.size();
        int symbolsCnt = 0;
        // Both bounds are inclusive, so a percentage on a shared boundary goes to the earlier
        // symbol. The first symbol also catches anything above its upper bound, and the last
        // catches anything below its lower bound. The list must therefore run from the highest
        // range down for these catch-alls to work.
        for (GradingSchemaSymbol symbol : symbols)
        {
          symbolsCnt++;

          // Inside range? yes:return
          if (percentValue >= symbol.getLowerBound() && percentValue <= symbol.getUpperBound())
          {
            return symbol.getSymbol();
          }

          // first symbol and outside of the upper bound?
          if (1 == symbolsCnt && percentValue > symbol.getUpperBound())
          {
            return symbol.getSymbol();
          }

          // Last symbol and outside of the lower bound?
          if (symbolsLen == symbolsCnt && percentValue < symbol.getLowerBound())
          {
            return symbol.getSymbol();
          }
        }
        return value;
      }

      @Override
      public Double getScore(String value, double pointsPossible, List<GradingSchemaSymbol> symbols)
      {
        if (value == null || pointsPossible == 0.0d)
        {
          return null;
        }

        // first try to parse as a number, otherwise look it up in the translation table.
        try
        {
          // Numeric input wins over a symbol lookup. A symbol that itself parses as a number is
          // read as a raw score and is never looked up.
          return LocaleManagerFactory.getInstance().getLocale().parseNumber(value);
        }
        catch (NumberFormatException e)
        {
          for (GradingSchemaSymbol symbol : symbols)
          {
            // Symbols are matched exactly, including case. The first match is used.
            if (symbol.getSymbol().equals(value))
            {
              // The absolute translation is a percentage. For example, a symbol translating to 85
              // with 20 points possible gives 17. A symbol without a translation throws
              // IllegalAccessError.
              return symbol.getAbsoluteTranslation() * pointsPossible / 100D;
            }
          }
        }

        // Unmatched text gives no score.
        return null;
      }

      @Override
      public Double getScore(Double score, double pointsPossible, List<GradingSchemaSymbol> symbols)
      {
        // The score is already in points, so it is returned unchanged whatever the points
        // possible.
        return score;
      }

      @Override
      public boolean isDisplayValuePurelyNumeric()
      {
        return false;
      }
      
      @Override
      public boolean getRequiresSchemaKnowledgeToDisplay()
      {
        return false;
      }
    },

    /**
     * Grading schema that acts as a placeholder for display and actual score values. Text that cannot be parsed as a
     * number is treated as a zero score.
     */
    TEXT("X", "Text.title")
    {
      @Override
      public String getSchemaValue(Double score, double pointsPossible, List<GradingSchemaSymbol> symbols)
      {
        return getSchemaValue(score, pointsPossible, symbols, LocaleManagerFactory.getInstance().getLocale());
      }

      @Override
      public String getSchemaValue(Double score, double pointsPossible, List<GradingSchemaSymbol> symbols, BbLocale bbLocale)
      {
        if (score == null)
        {
          return "";
        }

        String value = String.format(bbLocale.getLocaleObject(), "%.2f", score);
        return value;
      }

      @Override
      public Double getScore(String value, double pointsPossible, List<GradingSchemaSymbol> symbols)
      {
        if (StringUtil.isEmpty(value))
        {
          // Empty input counts as a zero score, not as a missing one.
          return 0.0d;
        }

        try
        {
          return LocaleManagerFactory.getInstance().getLocale().parseNumber(value);
        }
        catch (NumberFormatException e)
        {
          // If it can't be parsed numerically assume that it would have been saved as zero.
          return 0.0d;
        }
      }

      @Override
      public Double getScore(Double score, double pointsPossible, List<GradingSchemaSymbol> symbols)
      {
        return score;
      }

      @Override
      public boolean isDisplayValuePurelyNumeric()
      {
        return false;
      }
      
      @Override
      public boolean getRequiresSchemaKnowledgeToDisplay()
      {
        return false;
      }
    },

    /**
     * Grading schema where scores can be zero, but mark just as complete/incomplete types grades. Since it is a valid
     * point value we do not use NULL.
     */
    COMPLETE("C", "Complete/Incomplete.title")
    {
      @Override
      public String getSchemaValue(Double score, double pointsPossible, List<GradingSchemaSymbol> symbols)
      {
        // Any non-null score shows the complete label, including 0. Only a null score shows as
        // empty.
        BundleManager bundleMgr = null;
        try
        {
          bundleMgr = BundleManagerFactory.getInstance();
        }
        catch (Exception e)
        {
          // The original exception is not kept as the cause.
          throw new IllegalStateException("Error looking up BundleManager Service");
        }

        BbResourceBundle bundle = bundleMgr.getBundle("gradebook2");

        if (score != null)
        {
          return bundle.getString("gradebook.complete");
        }
        else
        {
          return "";
        }
      }

      @Override
      public Double getScore(String value, double pointsPossible, List<GradingSchemaSymbol> symbols)
      {
        // Complete/incomplete text cannot be turned back into points, so callers must not send
        // display input through this type.
        throw new UnsupportedOperationException("Complete value cannot be mapped to a score");
      }

      @Override
      public Double getScore(Double score, double pointsPossible, List<GradingSchemaSymbol> symbols)
      {
        return score;
      }

      @Override
      public boolean isDisplayValuePurelyNumeric()
      {
        return false;
      }
      
      @Override
      public boolean getRequiresSchemaKnowledgeToDisplay()
      {
        return true;
      }

      /**
       * Ignores the locale and delegates to the locale-less variant.
       */
      @Override
      public String getSchemaValue(Double score, double pointsPossible, List<GradingSchemaSymbol> symbols, BbLocale bbLocale)
      {
        // The locale is not needed because the label comes from the resource bundle.
        return getSchemaValue(score, pointsPossible, symbols);
      }
    };

    /**
     * Creates a grading schema type.
     * 
     * @param shortName
     *          The short name as persisted in the DB
     * @param title
     *          The bundle name of the type
     */
    private Type(String shortName, String title)
    {
      _shortName = shortName;
      _title = title;
    }

    /**
     * Get the short name (which is persisted in the database).
     * 
     * @return The name as shown in the DB
     */
    public String getShortName()
    {
      return _shortName;
    }

    /**
     * Get the bundle name for the schema type.
     * 
     * @return The type name.
     */
    public String getTitle()
    {
      return _title;
    }

    /**
     * Get the enum schema type for the given db name
     * 
     * @param shortName
     *          The name of the enum as persisted in the DB
     * @return The schema type
     */
    public static Type fromShortName(String shortName)
    {
      for (Type type : Type.values())
      {
        // A null or unknown short name matches nothing, and null is returned.
        if (type.getShortName().equals(shortName))
        {
          return type;
        }
      }

      // Callers must handle null for an unknown code.
      return null;
    }

    /**
     * Get the enum schema type for a given bundle name
     * 
     * @param title
     *          The name of the enum used in the bundle
     * @return The schema type
     */
    public static Type fromTitle(String title)
    {
      for (Type type : Type.values())
      {
        // A null or unknown title gives null.
        if (type.getTitle().equals(title))
        {
          return type;
        }
      }

      return null;
    }

    /**
     * Gets the string display value of the score using the schema.
     * 
     * @param score
     *          The score that should be mapped to a display value.
     * @param pointsPossible
     *          The points possible value to be used when computing the appropriate percentage-mapped display value. This
     *          value is ignored if not needed.
     * @param symbols
     *          The grading schema symbols that contain the range of values corresponding to a particular display
     *          string. This value is ignored if not needed.
     * @return The display value of the score.
     */
    public abstract String getSchemaValue(Double score, double pointsPossible, List<GradingSchemaSymbol> symbols);

    /**
     * Gets the string display value of the score using the schema.
     * 
     * @param score
     *          The score that should be mapped to a display value.
     * @param pointsPossible
     *          The points possible value to be used when computing the appropriate percentage-mapped display value. This
     *          value is ignored if not needed.
     * @param symbols
     *          The grading schema symbols that contain the range of values corresponding to a particular display
     *          string. This value is ignored if not needed.
     * @param bbLocale
     *          The locale for formatting the return
     * @return The display value of the score
     */
    public abstract String getSchemaValue(Double score, double pointsPossible, List<GradingSchemaSymbol> symbols, BbLocale bbLocale);

    /**
     * Gets the score equivalent to the given display value using the schema.
     * 
     * @param value
     *          The display value representing a score.
     * @param pointsPossible
     *          The points possible value to be used when computing the appropriate score value. This value is ignored if
     *          not needed.
     * @param symbols
     *          The grading schema symbols that contain the range of values corresponding to a particular display
     *          string. This value is ignored if not needed.
     * @return The score value represented by the display value.
     */
    public abstract Double getScore(String value, double pointsPossible, List<GradingSchemaSymbol> symbols);

    /**
     * Gets the score value equivalent to the given score.
     * 
     * @param score
     *          The score to be mapped.
     * @param pointsPossible
     *          The points possible value to be used when computing the appropriate percentage-mapped display value. This
     *          value is ignored if not needed.
     * @param symbols
     *          The grading schema symbols that contain the range of values corresponding to a particular display
     *          string. This value is ignored if not needed.
     * @return The score value equivalent to the input score parameter.
     */
    public abstract Double getScore(Double score, double pointsPossible, List<GradingSchemaSymbol> symbols);

    /**
     * True if and only if the getSchemaValue methods will always return a numeric-only value.
     * 
     * @return True if and only if the getSchemaValue methods will always return a numeric-only value.
     */
    public abstract boolean isDisplayValuePurelyNumeric();

    /**
     * True if and only if the points must be known to display it as a string when the type is this enum value
     * 
     * @return True if and only if the points must be known to display it as a string
     */
    public abstract boolean getRequiresSchemaKnowledgeToDisplay();

    // Used as the fallback type. setAppropriateScaleType starts from this same value.
    public static final Type DEFAULT = SCORE;

    private final String _shortName;
    private final String _title;
  }

  /** The gradebook schema ID */
  @Column("pk1")
  @PrimaryKey
  private Id _gradingSchemaPk1Id;

  /** The title of the grading schema */
  @Column(value={"title"}, multiByte=true)
  private String _title;

  /**
   * The schema type (may be null)
   * Please use the Type enum in your code!
   */
  @Column("scale_type")
  private Type _scaleType;

  /** The boolean - Tabular */
  @Column("table_ind")
  private boolean _tabular = true;

  /** The boolean - percentage */
  @Column("percentage_ind")
  private Boolean _percentage = false;

  /** The boolean - numeric */
  @Column("numeric_ind")
  private Boolean _numeric = true;

  /**
   * Gets the grading schema pk1 ID.
   * 
   * @return The Gradebook schema ID or null if the ID is not set
   */
  public Id getGradingSchemaId()
  {
    return _gradingSchemaPk1Id;
  }

  /**
   * Sets the Gradebook schema id
   * 
   * @param schemaId
   *          The schema id
   */
  public void setGradingSchemaId(Id schemaId)
  {
    _gradingSchemaPk1Id = schemaId;
  }

  /**
   * Get the scale type of this object.
   * 
   * @return The scale type as an enumeration
   */
  public Type getScaleType()
  {
    return _scaleType;
  }

  /**
   * Set the scale type of this object.
   * 
   * @param type
   *          Set the scale type as an enumeration
   */
  public void setScaleType(Type type)
  {
    _scaleType = type;
  }

  /**
   * Get schema title
   * 
   * @return String title
   */
  @Length(max = 64, message = "grading.schema.validation.title.length")
  @NotNull(message = "grading.schema.validation.title.not.null", bundle = "gradebook2")
  public String getTitle()
  {
    return _title;
  }

  /**
   * Gets a localizable version of the title
   * 
   * @return a localizable version of the title
   */
  public LocalizableMessage getLocalizableTitle()
  {
    // If the bundle lookup returns the title unchanged, there is nothing to localize and null is
    // returned. Otherwise the raw title is passed on as a key of the gradebook2 bundle.
    if (getTitle().equals(getLocalizedTitle()))
    {
      return null;
    }

    LocalizableMessage title = new LocalizableMessage("gradebook2", _title, null);
    return title;
  }

  /**
   * Gets the title localized through the gradebook bundle.
   * 
   * @return the localized title
   */
  public String getLocalizedTitle()
  {
    BundleManager bundleMgr = BundleManagerFactory.getInstance();
    BbResourceBundle bundle = bundleMgr.getBundle("gradebook2");
    return bundle.getStringWithDefault(getTitle());
  }

  /**
   * Set the title of the schema
   * 
   * @param title
   *          The title describing the schema
   */
  public void setTitle(String title)
  {
    _title = title;
  }

  /**
   * Get external id
   * 
   * @return external id
   */
  public String getExternalId()
  {
    return getId().toExternalString();
  }

  /**
   * is Tabular
   * 
   * @return boolean
   */
  public boolean isTabular()
  {
    return _tabular;
  }

  /**
   * set Tabular
   * 
   * @param tabular
   */
  public void setTabular(boolean tabular)
  {
    _tabular = tabular;
  }

  /**
   * get Percentage
   * 
   * @return boolean
   */
  public boolean isPercentage()
  {
    return _percentage;
  }

  /**
   * set Percentage
   * 
   * @param percentage
   */
  public void setPercentage(boolean percentage)
  {
    _percentage = percentage;
  }

  /**
   * get Numeric
   * 
   * @return boolean
   */
  public boolean isNumeric()
  {
    return _numeric;
  }

  /**
   * set Numeric
   * 
   * @param numeric
   */
  public void setNumeric(boolean numeric)
  {
    _numeric = numeric;
  }

  /**
   * Sets the grading schema type based on the existing field values.
   */
  public void setAppropriateScaleType()
  {
    // The type is derived only when it is not already set, so an explicit type is never
    // overwritten. A null flag counts as false. Tabular and numeric without percentage gives
    // TABULAR. Percentage and numeric without tabular gives PERCENT. Neither tabular, percentage
    // nor numeric gives TEXT. Every other combination stays SCORE. COMPLETE is never derived.
    if (_scaleType == null)
    {
      _scaleType = Type.SCORE;

      boolean percentage = _percentage == null ? false : _percentage;
      boolean numeric = _numeric == null ? false : _numeric;

      if (_tabular)
      {
        if ((!percentage) && numeric)
        {
          _scaleType = Type.TABULAR;
        }
      }
      else
      {
        if (percentage)
        {
          if (numeric)
          {
            _scaleType = Type.PERCENT;
          }
        }
        else
        {
          if (!numeric)
          {
            _scaleType = Type.TEXT;
          }
        }
      }
    }
  }
}
