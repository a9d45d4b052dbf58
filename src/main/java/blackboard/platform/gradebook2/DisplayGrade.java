package blackboard.platform.gradebook2;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.platform.gradebook2.performancecode.PerformanceCode;
import blackboard.util.StringUtil;

import java.util.regex.Pattern;

/**
 * An immutable wrapper for grade scores, for ease of use in the UI.
 *
 *
 */
public final class DisplayGrade
{
  /**
   * Regular Expression that will match 0 plus decimal point and zeros as well as optional whitespace and %
   */
  private static final Pattern ZERO_PATTERN = Pattern.compile("^\\s*0.?0*\\s*%?$");

  /** Placeholder used when a grade is not set */
  private static final String NO_GRADE = "-";
  
  /**
   * Schema-adjusted score from getSchemaScore; may differ from _rawScore when the schema snaps
   * values to allowed points.
   */
  private Double _score;
  /**
   * Score before schema rounding; getUntranslatedString and the attempt-based factory read this,
   * not _score.
   */
  private Double _rawScore;
  private String _grade;
  private PerformanceCode _perfCode;
  private Boolean _isOverride;
  private boolean _isNumeric;
  private boolean _requiresSchemaKnowledgeToDisplay;
  /**
   * Lazily filled by getUntranslatedString and then reused; fields never change after
   * construction, so the cache stays valid.
   */
  private String _untranslatedString;
  
  private DisplayGrade(Double score, Double rawScore, String grade, Boolean isOverride, 
    boolean isNumeric, boolean requiresSchemaKnowledgeToDisplay)
  {
    // No performance code; the seven-argument constructor is used only by the performance-code
    // branches.
    this(score, rawScore, grade, null, isOverride, isNumeric, requiresSchemaKnowledgeToDisplay);
  }
  
  private DisplayGrade(Double score, Double rawScore, String grade, PerformanceCode perfCode, 
    Boolean isOverride, boolean isNumeric, boolean requiresSchemaKnowledgeToDisplay)
  {
    _score = score;
    _rawScore = rawScore;
    _grade = grade;
    _perfCode = perfCode;
    _isOverride = isOverride;
    _isNumeric = isNumeric;
    _requiresSchemaKnowledgeToDisplay = requiresSchemaKnowledgeToDisplay;
  }
  
  /**
   * @return the internal score for this grade or null
   */
  public Double getScore()
  {
    return _score;
  }
  
  /**
   * @return
   *  the string grade for this grade.  May be null and is null more frequently when
   *  numeric grades are used
   */
  public String getGrade()
  {
    return _grade;
  }
  
  /**
   * @return
   *  the perf code for this grade or null.
   */
  public PerformanceCode getPerfCode()
  {
    return _perfCode;
  }
  
  /*
   * @return
   *  whether this grade is an override, or null if not set
   */
  public Boolean getIsOverride()
  {
    return _isOverride;
  }
  
  /*
   * @return
   *  true if this DisplayGrade should display the score with unit appended, false
   *  otherwise.
   */
  public boolean isNumeric()
  {
    return _isNumeric;
  }
  
  /**
   * @return true if the display of this grade requires knowledge (either now or in the future) of the grading
   *          schema for this item, false if not.
   */
  public boolean getRequiresSchemaKnowledgeToDisplay()
  {
    return _requiresSchemaKnowledgeToDisplay;
  }

  /**
   * @return
   *  true if this DisplayGrade has both score and grade null.
   */
  public boolean isNull()
  {
    return (_score == null) && (_grade == null);
  }
  
  /*
   * @return
   *  true if _isOverride is TRUE, false if it is null or false
   */
  public boolean isOverride() {
      // Unboxing is guarded by the null check, so a null _isOverride yields false instead of a
      // NullPointerException.
      return ( _isOverride != null && _isOverride );
  }
  
 
  
/**
   * Convenience method for getting the untranslated string representation of the displayed object:
   *    - if we don't have a grade or score then "-"
   *    - if we have a score, the raw score
   *    - if we only have a grade, the grade
   *
   * @return
   *  the untranslated representation of this grade
   */
  public String getUntranslatedString()
  {
    Double score = _rawScore;
    String grade = _grade;
    
    // Computed once; later calls return the cached value even if _rawScore or _grade were null the
    // first time.
    if ( _untranslatedString == null )
    {
      if ( score == null && StringUtil.isEmpty( grade ) )
      {
        // we don't have anything so no grade
        _untranslatedString = NO_GRADE;
      }
      else if ( StringUtil.isEmpty( grade ) )
      {
        // we have a score but no grade - grade will be numeric based on the score
        _untranslatedString = Double.toString( score );
      }
      else if ( score == null )
      {
        // we have a grade but no score
        _untranslatedString = _grade;
      }
      else
      {
        // we have both, the raw score wins
        _untranslatedString = Double.toString( score );
      }
    }

    return _untranslatedString;
  }
  
  @Override
  public String toString()
  {
    StringBuilder buf = new StringBuilder( "{ " );
    boolean needComma = false;
    if ( _score != null )
    {
      buf.append( "score: " ).append( _score.toString() );
      needComma = true;
    }

    if ( _grade != null )
    {
      if ( needComma )
      {
        buf.append( ", " );
      }
      else
      {
        needComma = true;
      }
      buf.append( "grade: '" ).append( _grade );
    }

    if ( _perfCode != null )
    {
      if ( needComma )
      {
        buf.append( ", " );
      }
      else
      {
        needComma = true;
      }
      // Relies on a performance code always having an id; a null id would throw here.
      buf.append( "perfCode: '" ).append( _perfCode.getId().toExternalString() );
    }

    if ( _isOverride != null )
    {
      if ( needComma )
      {
        buf.append( ", " );
      }
      else
      {
        needComma = true;
      }
      buf.append( "override: " ).append( _isOverride.toString() );
    }
    
    buf.append( " }" );
    
    return buf.toString();
  }
  
  /**
   * Simple factory method to create a PG for the case where we've already done
   * all the work ahead of time.
   */
  public static DisplayGrade newInstance(Double score, Double rawScore, String grade, Boolean override)
  {
    // Marks the grade as numeric and not needing schema knowledge, whatever the values passed.
    return new DisplayGrade(score, rawScore, grade, override, true, false);
  }
  
  /**
   * Factory method for cases where we want a displayable grade, but there is no
   * grade to enter.
   * @return
   */
  public static DisplayGrade nullInstance()
  {
    // Every field null, so isNull() is true and getUntranslatedString() yields the placeholder.
    return newInstance(null, null, null, null);
  }
  
  /**
   * Create a PG instance from an attempt detail, selecting values from GradableItem if necessary.
   * @param attempt
   * @return
   * @throws IllegalArgumentException if no GradableItem can be derived from the AttemptDetail.
   */
  public static DisplayGrade newInstance(AttemptDetail attempt, boolean ignoreStatus)
  {
    return newInstance(attempt, null, null, ignoreStatus);
  }
  
  /**
   * Create a PG instance from an attempt detail, selecting values from GradableItem if necessary.
   * @param attempt
   * @param item
   * @return
   */
  public static DisplayGrade newInstance(AttemptDetail attempt, GradableItem item, boolean ignoreStatus)
  {
    return newInstance(attempt, null, item, ignoreStatus);
  }
  
  /**
   * Create a PG instance from an attempt detail, selecting values from GradableItem if necessary.
   * @param attempt
   * @param gradeDetail
   * @param gradableItem
   * @param ignoreStatus
   * @return
   * @throws IllegalArgumentException if attempt is null or no GradableItem is provided and one cannot be derived
   *                                  from the AttemptDetail.
   */
  public static DisplayGrade newInstance(GradeDisplayableAttempt attempt, GradeDetail gradeDetail, 
                                         GradableItem gradableItem, boolean ignoreStatus)
  {
    if(attempt == null)
      throw new IllegalArgumentException("attempt cannot be null");

    Double score = null;
    String grade = null;
    
    // Throws IllegalArgumentException when no item is found, so gradableItem is non-null below;
    // the null checks that follow are defensive.
    gradableItem = findGradableItem(attempt, gradeDetail, gradableItem);
    
    AttemptStatus status = attempt.getStatus();
    
    // Only take the attempt's values if it is graded or we've indicated we don't care about
    // its status; otherwise score and grade stay empty.
    //  
    if(status != null &&
        (ignoreStatus || status.isGraded()))
    {
      score = attempt.getScore();
      grade = getEffectiveStringGrade(attempt.getGrade());
      
      // A text schema or a missing score keeps the string grade and drops the score.
      if(preferGrade(score, grade, gradableItem))
      {
        score = null;
      }
      else if(!status.isGraded() && score != null && score.equals(0.0) && grade == null)
      {
        score = null;
      }
      else if(gradableItem != null)
      {
        // Replaces the attempt's own grade with the schema's value for the score, so the two
        // always agree.
        grade = getSchemaGrade( score, gradableItem );
      }
    }
     
    // The constructor gets the schema-snapped score for display and the unsnapped score as raw.
    return new DisplayGrade(getSchemaScore(score, gradableItem, gradableItem.getPoints()), score, grade, null, 
                            isPurelyNumeric(gradableItem), requiresSchemaKnowledgeToDisplay(gradableItem));
  }
  
  /**
   * Create a PG instance from a gradeDetail, selecting calculated values for the selected
   * gradableItem and merging in override columns when appropriate.
   * @param gradeDetail
   * @param gradableItem
   * @param isForPostedGrade
   * @param  ignoreAttemptStatus 
   * @return
   * @throws IllegalArgumentException if gradeDetail is null or no GradableItem is provided and one cannot be
   *                                  derived from the GradeDetail.
   */
  public static DisplayGrade newInstance(GradeDetail gradeDetail, GradableItem gradableItem,
                                         boolean isForPostedGrade, boolean ignoreAttemptStatus)
  {
    if(gradeDetail == null)
      throw new IllegalArgumentException("gradeDetail cannot be null");
      
    // Find the GradableItem we'll use for reporting.
    //
    gradableItem = findGradableItem(null, gradeDetail, gradableItem);
    // A performance code takes priority over every score; the grade is an empty string so the
    // result is not isNull().
    if ( null != gradeDetail.getPerfCodeId() )
    {
      return new DisplayGrade( null, null, "", gradeDetail.getPerfCode(), true, false, requiresSchemaKnowledgeToDisplay(gradableItem) );
    }
    Double effectiveScore = null;
    String effectiveGrade = null;
    
    boolean hasFullGradebookAccess = GradebookSecurityUtil.userHasFullGradebookAccess();
    boolean hasOverriddenPostedGrades = gradeDetail.isOverridden();
    boolean hasOverriddenPendingGrades = gradeDetail.getPendingManualGrade() != null;
    boolean override;
    
    // We use the manualScore or specified grade value if one has been set and if we are not
    // asking for the display grade that a student would see.
    //
    if((hasOverriddenPostedGrades || (hasFullGradebookAccess&& hasOverriddenPendingGrades)))
    {
      String manualGrade = null;
      Double manualScore = null;
      // Only here are pending manual values preferred over posted ones; pending wins when both
      // exist.
      if (ignoreAttemptStatus || hasFullGradebookAccess)
      {
        if (hasOverriddenPendingGrades)
        {
          manualGrade = gradeDetail.getPendingManualGrade();
          manualScore = gradeDetail.getPendingManualScore();
        }
        else
        {
          manualGrade = gradeDetail.getManualGrade();
          manualScore = gradeDetail.getManualScore();
        }
      }
      else if (!ignoreAttemptStatus)
      {
        manualGrade = gradeDetail.getManualGrade();
        manualScore = gradeDetail.getManualScore();
      }
      override = true;
      manualGrade = getEffectiveStringGrade(manualGrade);
      if(preferGrade(manualScore, manualGrade, gradableItem))
      {
        effectiveScore = null;
        effectiveGrade = manualGrade;
      }
      else
      {
        effectiveScore = manualScore;
        // Unlike the attempt path, this calls getSchemaValue even when effectiveScore is null.
        effectiveGrade = gradableItem.getSchemaValue(effectiveScore);
      }
    }
    else
    {
      override = false;
      GradableItem.AttemptAggregationModel aggregationModel = gradableItem.getAggregationModel();
      if(GradableItem.AttemptAggregationModel.AVERAGE.equals(aggregationModel))
      {
        // Posted grades use the average score; otherwise the up-average score is used.
        effectiveScore = isForPostedGrade ? gradeDetail.getAverageScore() : gradeDetail.getUpAverageScore();
        effectiveGrade = effectiveScore == null ? null : gradableItem.getSchemaValue(effectiveScore);
      }
      else
      {
        // For non-average models the grade comes from one chosen attempt; an invalid id leaves
        // score and grade null.
        Id attemptId = gradeDetail.getGradeAttemptId(aggregationModel, isForPostedGrade);
        
        if(Id.isValidPkId(attemptId))
        {
          AttemptDetail attemptDetail = gradeDetail.getAttempt(attemptId, null);
          if(attemptDetail != null)
          {
            DisplayGrade attemptDisplayGrade = attemptDetail.getDisplayGrade( gradeDetail, gradableItem, 
              ignoreAttemptStatus );
            
            // Takes the raw score so it is not schema-snapped twice; getSchemaScore at the end
            // applies the rounding once.
            effectiveScore = attemptDisplayGrade._rawScore;
            effectiveGrade = attemptDisplayGrade.getGrade();
          }
        }
      }
    }
    
    return new DisplayGrade(getSchemaScore(effectiveScore, gradableItem, gradableItem.getPoints()), effectiveScore, 
                            effectiveGrade, override, isPurelyNumeric(gradableItem), 
                            requiresSchemaKnowledgeToDisplay(gradableItem));
  }
  
  /**
   * @param gradeWithAttemptScore
   * @param gradableItem
   * @return
   */
  public static DisplayGrade newInstance(GradeWithAttemptScore gradeWithAttemptScore, GradableItem gradableItem)
  {
    if(gradeWithAttemptScore == null)
      throw new IllegalArgumentException("gradeWithAttemptScore cannot be null");

    // Only the passed item is used; with a null item this throws, because no detail is given to
    // look one up.
    gradableItem = findGradableItem(null, null, gradableItem);
    
    if ( null != gradeWithAttemptScore.getPerfCodeId() )
    {
      return new DisplayGrade( null, null, "", gradeWithAttemptScore.getPerfCode(), true, false, requiresSchemaKnowledgeToDisplay(gradableItem));
    }

    GradableItem gradableItemInAttempt = gradeWithAttemptScore.getGradableItem();
    
    if(gradableItemInAttempt == null)
    {
      // Writes the item into the caller's object so getSchemaValue and getPointsPossible below can
      // use its schema.
      gradeWithAttemptScore.setGradableItem(gradableItem);
    }
    else if(!gradableItemInAttempt.getId().equals(gradableItem.getId()))
    {
      throw new IllegalArgumentException("gradeWithAttemptScore gradableItem Id doesn't match provided gradableitem");
    }
    
    Double score = null;
    String grade = null;
    
    boolean hasFullGradebookAccess = GradebookSecurityUtil.userHasFullGradebookAccess();
    boolean hasOverriddenPostedGrades = gradeWithAttemptScore.isOverridden();
    boolean hasOverriddenPendingGrades = gradeWithAttemptScore.getPendingManualGrade() != null;
    boolean override;
    
    if(hasOverriddenPostedGrades || (hasFullGradebookAccess&& hasOverriddenPendingGrades))
    {
      // Pending values are used only when both conditions hold; posted overrides are used
      // otherwise.
      if(hasFullGradebookAccess && hasOverriddenPendingGrades)
      {
        grade = gradeWithAttemptScore.getPendingManualGrade();
        score = gradeWithAttemptScore.getPendingManualScore();
      }
      else
      {
        grade = gradeWithAttemptScore.getManualGrade();
        score = gradeWithAttemptScore.getManualScore();
      }
      override = true;
      grade = getEffectiveStringGrade(grade);
    }
    else
    {
      override = false;
      grade = getEffectiveStringGrade(gradeWithAttemptScore.getAttemptGrade());
      score = gradeWithAttemptScore.getAttemptScore();
    }
    
    Double effectiveScore = null;
    String effectiveGrade = null;
    
    if(preferGrade(score, grade, gradableItem))
    {
      effectiveScore = null;
      effectiveGrade = grade;
    }
    else
    {
      effectiveScore = score;
      effectiveGrade = gradeWithAttemptScore.getSchemaValue(effectiveScore);
    }
    
    return new DisplayGrade(getSchemaScore(effectiveScore, gradableItem, 
                                           gradeWithAttemptScore.getPointsPossible()), 
                            effectiveScore, effectiveGrade, override, isPurelyNumeric(gradableItem), 
                            requiresSchemaKnowledgeToDisplay(gradableItem));
  }
  
  /**
   * Some grading schemas (such as letter grades) have distinct possible values for displayed 
   * score.  In this case, if we have a point value, we should coerce to the nearest valid
   * displayed value.  This code begins that process by getting the "closest" valid score 
   * that would be displayed for this value.
   * 
   * @param score
   * @param gradableItem
   * @return
   */
  private static Double getSchemaScore(Double score, GradableItem gradableItem, Double pointsPossible)
  {
    Double result = score;
    
    // Round-tripping through the Grading schema will help round things
    // off to the nearest "perfect" value for schema types that require it.
    if(null != score && null != pointsPossible)
    {
      // Rounds via the schema with the item's points possible; with no schema, or a null score or
      // points, the score passes through unchanged.
      GradingSchema gradingSchema = gradableItem.loadGradingSchema();
      if(null != gradingSchema)
        result = gradingSchema.getScore(score, pointsPossible.doubleValue());
    }
    
    return result;
  }
  
  /**
   * Get the grading schema defined grade for a provided score.
   * @param score
   * @param gradableItem
   * @return
   */
  private static String getSchemaGrade( Double score, GradableItem gradableItem )
  {
    String result = null;
    
    if ( score != null )
      result = gradableItem.getSchemaValue( score );
    
    return result;
  }

  /**
   * @param gradableItem
   * @return true if the display of this grade requires knowledge (either now or in the future) of the grading
   *          schema for this item, false if not.
   */
  private static boolean requiresSchemaKnowledgeToDisplay(GradableItem gradableItem)
  {
    // A missing item or schema means no schema knowledge is needed (false).
    GradingSchema schema = gradableItem == null ? null : gradableItem.getGradingSchema();
    boolean requiresSchemaKnowledgeToDisplay = false;
    
    if ( schema != null )
    {
      BaseGradingSchema.Type scaleType = schema.getScaleType();
      
      if ( scaleType != null )
        requiresSchemaKnowledgeToDisplay = scaleType.getRequiresSchemaKnowledgeToDisplay();
    }
    
    return requiresSchemaKnowledgeToDisplay;
  }
  
  /**
   * @param gradableItem
   * @return true if the display of this grade is just like an untranslated numerical grade ie. has a unit appended,
   *          false if not
   */
  private static boolean isPurelyNumeric(GradableItem gradableItem)
  {
    GradingSchema schema = gradableItem == null ? null : gradableItem.getGradingSchema();
    // Defaults to true, so items without a schema or scale type display as plain numbers.
    boolean isNumeric = true;
    
    if ( schema != null )
    {
      BaseGradingSchema.Type scaleType = schema.getScaleType();
      
      if ( scaleType != null )
        isNumeric = scaleType.isDisplayValuePurelyNumeric();
    }
    
    return isNumeric;
  }

  /**
   * @param attemptDetail
   * @return the provided gradable item, or the gradableItem identified by the provided gradeDetail 
   *         or attemptDetail's gradeId, with its grading schema loaded.
   * @throws IllegalArgumentException if gradableItem cannot be determined.
   */
  private static GradableItem findGradableItem(GradeDisplayableAttempt attemptDetail, GradeDetail gradeDetail, GradableItem gradableItem)
  {
    if(gradableItem == null)
    {
      if(gradeDetail != null && gradeDetail.haveGradableItem())
      {
        gradableItem = gradeDetail.getGradableItem();
      }
      else if(attemptDetail != null && attemptDetail.haveGradableItem())
      {
        gradableItem = attemptDetail.getGradebookItem();
      }
      // Falls back to loading by id when the objects carry no item or their getters return null.
      if(gradableItem == null)
      {
        Id gradableItemId = null;
        if ( gradeDetail != null )
          gradableItemId = gradeDetail.getGradableItemId();
        else if ( attemptDetail != null )
        {
          // Needs a database lookup because an attempt holds only the grade id; if that lookup
          // gives null, the id stays null and the search ends in the IllegalArgumentException
          // below.
          gradeDetail = GradebookManagerFactory.getInstance().getGradeDetailById( attemptDetail.getGradeId() );
          if ( gradeDetail != null )
          {
            gradableItemId = gradeDetail.getGradableItemId();
          }
        }
        
        if(Id.isValidPkId(gradableItemId))
        {
          try
          {
            gradableItem = GradebookCachingLoader.getInstance().getGradableItemById(gradableItemId);
          }
          catch(KeyNotFoundException ke)
          {
            // A missing row becomes an unchecked exception, so callers do not declare
            // KeyNotFoundException.
            throw new PersistenceRuntimeException(ke);
          }
        }
      }
    }
    
    if(gradableItem == null)
      throw new IllegalArgumentException("Could not locate gradableItem");
    
    if ( Id.isValidPkId( gradableItem.getGradingSchemaId() ) )
    {
      GradingSchema gradingSchema = gradableItem.getGradingSchema();
      
      if ( gradingSchema == null )
      {
        try
        {
          gradingSchema = GradebookCachingLoader.getInstance().getGradingSchemaById(gradableItem.getGradingSchemaId());
        }
        catch(KeyNotFoundException ke)
        {
          throw new PersistenceRuntimeException(ke);
        }
        
        // Caches the loaded schema on the item so later getGradingSchema calls in this class find
        // it.
        gradableItem.setGradingSchema(gradingSchema);
      }
    }
    
    return gradableItem;
  }

  /**
   * @param grade
   * @return the trimmed grade, or null if it is empty or the no-grade placeholder
   */
  private static String getEffectiveStringGrade(String grade)
  {
    if(grade != null)
    {
      grade = grade.trim();
      // Blank text and the "-" placeholder both count as no grade, so a stored placeholder cannot
      // display as a real grade.
      if(StringUtil.isEmpty(grade) || NO_GRADE.equals(grade))
      {
        grade = null;
      }
    }
    
    return grade;
  }

  /**
   * @param score
   * @param grade
   * @param gradableItem 
   * @return true if there is no score or the item uses a text grading schema
   */
  private static boolean preferGrade(final Double score, final String grade, final GradableItem gradableItem)
  {
    // Any null score prefers the grade; otherwise only a TEXT scale type does.
    return ((score == null) ? true : 
              ((null != gradableItem) && 
                    (null != gradableItem.getGradingSchema()) && 
                    (BaseGradingSchema.Type.TEXT == gradableItem.getGradingSchema().getScaleType())));
  }
}
