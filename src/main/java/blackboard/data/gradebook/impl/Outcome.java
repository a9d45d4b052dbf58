package blackboard.data.gradebook.impl;

import blackboard.base.BbLabeledEnum;
import blackboard.base.FormattedText;
import blackboard.data.BbObject;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.gradebook.impl.OutcomeDefinitionDbLoader;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Represents a scored outcome. Its grade is either set manually or
 * calculated from its attempts.
 */
@Deprecated
public class Outcome extends BbObject
{
  private static final long serialVersionUID = -1268411251482276357L;

  /** Type descriptor. */
  public static final DataType DATA_TYPE = new DataType( Outcome.class);

  /**
   * Marker for a grade that is not set.
   */
  public static final String UNSET_GRADE = "-"; //$NON-NLS-1$

  /**
   * No grade
   */
  public static final String NO_GRADE = ""; //$NON-NLS-1$

  /**
   * Constructor
   */
  public Outcome()
  {
    // Ids start unset and the attempt list starts empty, so the list methods never meet a null
    // list.
    _bbAttributes.setId( "courseMembershipId", Id.UNSET_ID); //$NON-NLS-1$
    _bbAttributes.setId( "outcomeDefinitionId", Id.UNSET_ID); //$NON-NLS-1$
    _bbAttributes.setObject( "attempts", new ArrayList<Attempt>()); //$NON-NLS-1$

    _bbAttributes.setObject( "outcomeDefinition", null);

    _bbAttributes.setBbEnum( "gradebookStatus", GradebookStatus.DEFAULT); //$NON-NLS-1$
    _bbAttributes.setId( "highestAttemptId", Id.UNSET_ID); //$NON-NLS-1$
    _bbAttributes.setId( "lowestAttemptId", Id.UNSET_ID); //$NON-NLS-1$
    _bbAttributes.setId( "firstAttemptId", Id.UNSET_ID); //$NON-NLS-1$
    _bbAttributes.setId( "lastAttemptId", Id.UNSET_ID); //$NON-NLS-1$
    // Scores start at 0 and the manual grade at null, meaning no override.
    _bbAttributes.setFloat( "averageScore", 0.0f); //$NON-NLS-1$
    _bbAttributes.setString( "manualGrade", null); //$NON-NLS-1$
    _bbAttributes.setFloat( "manualScore", 0.0f); //$NON-NLS-1$
  }

  /**
   * Gets the data type
   * 
   * @return A Data Type
   */
  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }

  /**
   * Gets the courseMembershipId
   * 
   * @return A Id
   */
  public Id getCourseMembershipId()
  {
    return _bbAttributes.getId( "courseMembershipId"); //$NON-NLS-1$
  }

  /**
   * Sets the courseMembershipId
   * 
   * @param courseMembershipId
   *          A Id
   */
  public void setCourseMembershipId( blackboard.persist.Id courseMembershipId)
  {
    _bbAttributes.setId( "courseMembershipId", courseMembershipId); //$NON-NLS-1$
  }

  /**
   * Gets the OutcomeDefinitionId
   * 
   * @return A Id
   */
  public Id getOutcomeDefinitionId()
  {
    return _bbAttributes.getId( "outcomeDefinitionId"); //$NON-NLS-1$
  }

  /**
   * Sets the outcomeDefinitionId
   * 
   * @param outcomeDefinitionId
   *          A Id
   */
  public void setOutcomeDefinitionId( final blackboard.persist.Id outcomeDefinitionId)
  {
    _bbAttributes.setId( "outcomeDefinitionId", outcomeDefinitionId); //$NON-NLS-1$
  }

  /**
   * Gets the lowestAttemptId
   * 
   * @return A Id
   */
  public Id getLowestAttemptId()
  {
    return _bbAttributes.getId( "lowestAttemptId"); //$NON-NLS-1$
  }

  /**
   * Sets the attemptId
   * 
   * @param attemptId
   *          A Id
   */
  public void setLowestAttemptId( blackboard.persist.Id attemptId)
  {
    _bbAttributes.setId( "lowestAttemptId", attemptId); //$NON-NLS-1$
  }

  /**
   * Gets the firstAttemptId
   * 
   * @return A Id
   */
  public Id getFirstAttemptId()
  {
    return _bbAttributes.getId( "firstAttemptId"); //$NON-NLS-1$
  }

  /**
   * Sets the attemptId
   * 
   * @param attemptId
   *          A Id
   */
  public void setFirstAttemptId( blackboard.persist.Id attemptId)
  {
    _bbAttributes.setId( "firstAttemptId", attemptId); //$NON-NLS-1$
  }

  /**
   * Gets the lastAttemptId
   * 
   * @return A Id
   */
  public Id getLastAttemptId()
  {
    return _bbAttributes.getId( "lastAttemptId"); //$NON-NLS-1$
  }

  /**
   * Sets the attemptId
   * 
   * @param attemptId
   *          A Id
   */
  public void setLastAttemptId( blackboard.persist.Id attemptId)
  {
    _bbAttributes.setId( "lastAttemptId", attemptId); //$NON-NLS-1$
  }

  /**
   * Gets the averageScore
   * 
   * @return A Float
   */
  public float getAverageScore()
  {
    return _bbAttributes.getFloat( "averageScore").floatValue(); //$NON-NLS-1$
  }

  /**
   * Sets the AverageScore
   * 
   * @param averageScore
   *          A Float
   */
  public void setAverageScore( Float averageScore)
  {
    _bbAttributes.setFloat( "averageScore", averageScore); //$NON-NLS-1$
  }

  /**
   * Gets the raw manual score
   * 
   * @return A float
   */
  public java.lang.Float getRawManualScore()
  {
    return _bbAttributes.getFloat( "manualScore"); //$NON-NLS-1$
  }

  /**
   * Gets the manual score
   * 
   * @return A float
   */
  public float getManualScore()
  {
    return _bbAttributes.getFloat( "manualScore").floatValue(); //$NON-NLS-1$
  }

  /**
   * Sets the ManualScore
   * 
   * @param manualScore
   *          A Float
   */
  public void setManualScore( Float manualScore)
  {
    _bbAttributes.setFloat( "manualScore", manualScore); //$NON-NLS-1$
  }

  /**
   * Gets the manualGrade
   * 
   * @return A String
   */
  public String getManualGrade()
  {
    return _bbAttributes.getString( "manualGrade"); //$NON-NLS-1$
  }

  /**
   * Sets the manualGrade
   * 
   * @param grade
   *          A String
   */
  public void setManualGrade( String grade)
  {
    _bbAttributes.setString( "manualGrade", grade); //$NON-NLS-1$
  }

  /**
   * Gets the highestAttemptId
   * 
   * @return A Id
   */
  public Id getHighestAttemptId()
  {
    return _bbAttributes.getId( "highestAttemptId"); //$NON-NLS-1$
  }

  /**
   * Sets the highestAttemptId
   * 
   * @param attemptId
   *          A Id
   */
  public void setHighestAttemptId( blackboard.persist.Id attemptId)
  {
    _bbAttributes.setId( "highestAttemptId", attemptId); //$NON-NLS-1$
  }

  /**
   * This method returns the average grade. This is only used for Aggregation
   * Model set to AVERAGE.
   * 
   * @param html
   *          if true, add html formatting
   * @return Grade
   */
  public String getAverageGrade( boolean html)
  {
    // A null or empty attempt list gives null rather than a grade; any attempt that is not
    // COMPLETED gives the pending marker "!" instead of an average.
    List<Attempt> list = ( List<Attempt>)_bbAttributes.getObject( "attempts"); //$NON-NLS-1$
    int count;
    boolean flag = false;

    if ( ( list == null) || ( ( count = list.size()) == 0) )
    {
      return ( String)null;
    }
    else
    {
      for ( int i = 0 ; i < count; i++)
      {
        Attempt a = list.get( i);
        if ( a.getStatus() != IAttempt.Status.COMPLETED)
        {
          flag = true;
          break;
        }
      }

      // The pending marker is returned as soon as one attempt is unfinished, so a partial average
      // is never shown.
      if ( flag == true)
      {
        if ( html)
        {
          return "<span class='warnFont'>&nbsp;!&nbsp;</span>"; //$NON-NLS-1$
        }
        else
        {
          return "!"; //$NON-NLS-1$
        }
      }
      else
      {
        // calculate the average grade
        try
        {
          // A missing definition or a failing scale ends in the catch below, which returns the
          // same marker as a pending grade.
          OutcomeDefinition outcomeDefinition = this.getOutcomeDefinition();

          if ( html)
          {
            // The stored averageScore is passed, not a value computed here from the attempts.
            return( outcomeDefinition.getScale().getHTMLGrade( null, getAverageScore(), 
                                                               outcomeDefinition.getPossible())); 
          }
          else
          {
            return( outcomeDefinition.getScale().getTextGrade( null, getAverageScore(), 
                                                               outcomeDefinition.getPossible()));
          }
        }
        catch( Exception e)
        {
          if ( html)
          {
            return "<span class='warnFont'>!</span>";  //$NON-NLS-1$
          }
          else
          {
            return "!"; //$NON-NLS-1$
          }
        }
      }  
    }
  }

  /**
   * Total score
   * 
   * @return the sum of all attempt scores
   */
  public float totalScore()
  {
    // Every attempt counts, whatever its status. For example, scores 7, 8 and 9 give 24; no
    // attempts give 0.
    float score = 0.0f;
    if ( getAttemptCount() > 0)
    {
      List<Attempt> list = ( List<Attempt>)_bbAttributes.getObject( "attempts"); //$NON-NLS-1$
      Iterator<Attempt> i = list.iterator();
      while ( i.hasNext())
      {
        score += ( i.next()).getScore();
      }
      return score;
    }
    else
    {
      return score;  
    }
  }

  /**
   * Get the score. Represents the grade for outcomes that are scores.
   * 
   * @return the score
   */
  public float getScore()
  {
    // Falls back to 0 when no definition can be found.
    float fScore = 0.0f;

    // A missing definition is loaded by id and cached with addOutcomeDefinition, so later calls
    // skip the database.
    OutcomeDefinition od = this.getOutcomeDefinition();
    if( null == od)
    {
      try
      {
        //
        // Look up OutcomeDefinition from OutcomeDefinitionID
        //
        Id odId = this.getOutcomeDefinitionId();
        // This IllegalStateException is not caught below and reaches the caller; only lookup and
        // persistence failures are logged and swallowed.
        if ( odId == null || !( odId.isSet()))
        {
          throw new IllegalStateException();
        }

        OutcomeDefinitionDbLoader odbl = OutcomeDefinitionDbLoader.Default.getInstance();
        od = odbl.loadById(  odId);

        this.addOutcomeDefinition( od);
      }
      catch( KeyNotFoundException pe)
      {
        LogServiceFactory.getInstance().logError( "in KeyNotFoundException " //$NON-NLS-1$
            + "exception in getAttemptBasedOnAggregationModel", pe); //$NON-NLS-1$
      }
      catch( PersistenceException ke)
      {
        LogServiceFactory.getInstance().logError( "in PersistenceException " //$NON-NLS-1$
            + "exception in getAttemptBasedOnAggregationModel", ke); //$NON-NLS-1$
      }
    }

    // Read again because the load above may have failed and left the definition null.
    od = this.getOutcomeDefinition();

    if ( od == null)
    {
      // no definition available, the score stays 0
    }
    else if( ( od.getCalculationType() == OutcomeDefinition.CalculationType.TOTAL) ||
        ( od.getCalculationType() == OutcomeDefinition.CalculationType.WEIGHTED_TOTAL))
    {
      fScore = totalScore();
    }
    else // any other calculation type
    {
      // return either the Manual score or the computed score
      // depending on which grade was computed
      if( StringUtil.notEmpty( getManualGrade()))
      {
        fScore = getManualScore();
      }
      else
      {
        // A null result, from no graded attempt or an error, is reported as 0.
        Float score = getScore ( true);
        if( null == score)
        {
          fScore = 0.0f;
        }
        else
        {
          fScore = score.floatValue();
        }
      }
    }
    return fScore;
  }

  /**
   * Return the score for the current attempt used to compute grade.
   * 
   * @return the score
   */
  public Float getScore( boolean getPrimitive)
  {
    // The definition is not loaded here; if it is null, the NullPointerException is caught below,
    // logged, and null is returned.
    try
    {
      OutcomeDefinition od = getOutcomeDefinition();
      OutcomeDefinition.AggregationModel aggregationModel = od.getAggregationModel();

      // model is AVERAGE, therefore, grade is average of all attempts
      if ( aggregationModel == OutcomeDefinition.AggregationModel.AVERAGE)
      {
        // AVERAGE returns the stored averageScore and does not recompute it from the attempts.
        return new Float( getAverageScore());
      }
      else
      {
        // get the attempt based on the aggregation
        if ( getAttemptBasedOnAggregationModel() == null)
        {
          return null; 
        }

        Attempt att = getAttemptBasedOnAggregationModel( true);
        if ( null == att)
        {
          return null;
        }
        else
        {
          return att.getScore();
        }
      }
    }
    catch( Exception e)
    {
      LogServiceFactory.getInstance().logError( "Error getting the " +  //$NON-NLS-1$
          "current grade", e); //$NON-NLS-1$
      return null;
    }
  }

  /**
   * Return attempt based on the aggregation model
   * 
   * @return Attempt
   */
  public Attempt getAttemptBasedOnAggregationModel()
  {
    return getAttemptBasedOnAggregationModel(false);
  }

  /**
   * Return attempt based on the aggregation model
   * 
   * @param onlyGraded
   *          if true, only completed attempts are considered
   * @return Attempt
   */
  public Attempt getAttemptBasedOnAggregationModel( boolean onlyGraded)
  {
    // With no attempts this returns null before the definition is looked up, so an empty outcome
    // never throws here.
    List<Attempt> list = ( List<Attempt>)_bbAttributes.getObject( "attempts"); //$NON-NLS-1$
    int length;

    if ( ( list == null) || ( ( length = list.size()) == 0) )
    {
      return ( Attempt)null;
    }
    else
    {
      OutcomeDefinition od = this.getOutcomeDefinition();

      if( null == od)
      {
        try
        {
          //
          // Look up OutcomeDefinition from OutcomeDefinitionID
          //
          Id odId = this.getOutcomeDefinitionId();
          // An unset id throws out of this method; it is not among the exceptions caught below.
          if ( odId == null || !( odId.isSet()))
          {
            throw new IllegalStateException();
          }

          OutcomeDefinitionDbLoader odbl = OutcomeDefinitionDbLoader.Default.getInstance();
          od = odbl.loadById(  odId);

          this.addOutcomeDefinition( od);
        }
        catch( KeyNotFoundException pe)
        {
          LogServiceFactory.getInstance().logError( "in KeyNotFoundException " //$NON-NLS-1$
              + "exception in getAttemptBasedOnAggregationModel", pe); //$NON-NLS-1$
        }
        catch( PersistenceException ke)
        {
          LogServiceFactory.getInstance().logError( "in PersistenceException " //$NON-NLS-1$
              + "exception in getAttemptBasedOnAggregationModel", ke); //$NON-NLS-1$
        }
      }

      // Reached when the lookup failed and was only logged; the caller gets an
      // IllegalStateException instead of a null.
      if ( od == null)
      {
        throw new IllegalStateException();
      }

      OutcomeDefinition.AggregationModel aggregationModel = od.getAggregationModel();
      if ( aggregationModel == OutcomeDefinition.AggregationModel.FIRST)
      {
        // Without onlyGraded, FIRST returns element 0 whatever its status. With onlyGraded, it
        // returns the earliest COMPLETED attempt, or null if there is none.
        if (onlyGraded)
        {
          for ( int i = 0; i < list.size(); i++)
          {
            if (list.get( i).getStatus() == IAttempt.Status.COMPLETED)
            {
              return list.get( i);  
            }
          }
          return null;
        }
        else
        {
          return list.get( 0);
        }
      }
      else if ( aggregationModel == OutcomeDefinition.AggregationModel.LAST)
      {
        if (onlyGraded)
        {
          // Walks from the end: with length 4, it checks indexes 3, 2, 1, 0 and returns the latest
          // COMPLETED attempt.
          for ( int i = 0; i < list.size(); i++)
          {
            if (list.get( length - 1 - i).getStatus() == IAttempt.Status.COMPLETED)
            {
              return list.get( length - 1 - i);  
            }
          }
          return null;
        }
        else
        {
          return list.get( length - 1);
        }
      }
      else if ( aggregationModel == OutcomeDefinition.AggregationModel.AVERAGE)
      {
        // AVERAGE has no single attempt, so callers must handle null for this model.
        return ( Attempt)null;
      }
      else if ( aggregationModel == OutcomeDefinition.AggregationModel.HIGHEST)
      {
        // HIGHEST and LOWEST ignore onlyGraded and always skip null and unfinished attempts.
        // Because of the >= and <= tests, a tie goes to the later attempt; for example, scores 5,
        // 9, 9 pick the third.
        Attempt high = null;
        for ( int i = 0; i < length; i++)
        {
          Attempt a = list.get( i);
          if (null != a && a.getStatus() == IAttempt.Status.COMPLETED &&
              ( null == high || a.getScore() >= high.getScore() ))
          {
            high = a;
          }
        }
        return high;
      }
      else if ( aggregationModel == OutcomeDefinition.AggregationModel.LOWEST)
      {
        Attempt low = null;
        for ( int i = 0; i < length; i++)
        {
          Attempt a = list.get( i);
          if (null != a && a.getStatus() == IAttempt.Status.COMPLETED &&
              ( null == low || a.getScore() <= low.getScore() ))
          {
            low = a;
          }
        }
        return low;
      }
      else
      {
        // Any other model yields no attempt.
        return ( Attempt)null;
      }
    }
  }

  /**
   * The grade of the attempt chosen by the aggregation model
   * 
   * @return the grade
   */
  public String getAttemptGrade()
  {
    try
    {
      OutcomeDefinition od = this.getOutcomeDefinition();
      // A null definition throws here; the catch returns "" rather than loading it.
      OutcomeDefinition.AggregationModel aggregationModel = od.getAggregationModel();
      String grade;

      // model is AVERAGE, therefore, we compute the average of all the scores
      // and store in the gradebook column
      if ( aggregationModel == OutcomeDefinition.AggregationModel.AVERAGE)
      {
        grade = getAverageGrade( true);
      }
      else if (aggregationModel == OutcomeDefinition.AggregationModel.LAST ||
          aggregationModel == OutcomeDefinition.AggregationModel.FIRST)
      {
        // FIRST and LAST use all attempts here, so an unfinished attempt's grade can be returned.
        Attempt att = getAttemptBasedOnAggregationModel();
        grade =(att!=null)?att.getGrade():null;
      }
      else if (aggregationModel == OutcomeDefinition.AggregationModel.LOWEST ||
          aggregationModel == OutcomeDefinition.AggregationModel.HIGHEST)
      {
        // Unlike the lookup method, this branch returns "!" if any attempt is unfinished rather
        // than skipping it.
        List<Attempt> list = ( List<Attempt>)_bbAttributes.getObject( "attempts"); //$NON-NLS-1$
        int length;

        if ( ( list == null) || ( ( length = list.size()) == 0) )
        {
          return( ( String)null);
        }
        else
        {
          od = this.getOutcomeDefinition();

          if( null == od)
          {
            try
            {
              //
              // Look up OutcomeDefinition from OutcomeDefinitionID
              //
              Id odId = this.getOutcomeDefinitionId();
              if ( odId == null || !( odId.isSet()))
              {
                throw new IllegalStateException();
              }

              OutcomeDefinitionDbLoader odbl = OutcomeDefinitionDbLoader.Default.getInstance();
              od = odbl.loadById(  odId);

              this.addOutcomeDefinition( od);
            }
            catch( KeyNotFoundException pe)
            {
              LogServiceFactory.getInstance().logError( "in KeyNotFoundException " //$NON-NLS-1$
                  + "exception in getAttemptGrade", pe); //$NON-NLS-1$
            }
            catch( PersistenceException ke)
            {
              LogServiceFactory.getInstance().logError( "in PersistenceException " //$NON-NLS-1$
                  + "exception in getAttemptGrade", ke); //$NON-NLS-1$
            }
          }

          if ( od == null)
          {
            throw new IllegalStateException();
          }

          // The model is read again from the definition that may have just been loaded.
          aggregationModel = od.getAggregationModel();
          // any attempt that is not completed makes the grade pending ("!")
          Attempt att = list.get( 0);
          if( att.getStatus() != IAttempt.Status.COMPLETED)
          {
            return( "!");
          }
          else if( aggregationModel == OutcomeDefinition.AggregationModel.HIGHEST)
          {
            // We'll return the first attempt's grade unless a higher grade is found
            for ( int i = 1; i < length; i++)
            {
              Attempt a = list.get( i);
              if ( a.getStatus() != IAttempt.Status.COMPLETED)
              {
                return( "!");
              }
              else if ( a.getScore() >= att.getScore())
              {
                att = a;
              }
            }
            return( att.getGrade());
          }
          else if( aggregationModel == OutcomeDefinition.AggregationModel.LOWEST)
          {
            // On equal or lower scores the later attempt wins. For example, scores 4, 2, 2 give
            // the third attempt's grade.
            for ( int i = 1; i < length; i++)
            {
              Attempt a = list.get( i);
              if ( a.getStatus() != IAttempt.Status.COMPLETED)
              {
                return( "!");
              }
              else if ( a.getScore() <= att.getScore())
              {
                att = a;
              }
            }
            return( att.getGrade());
          }
          // Shouldn't happen
          else
          {
            // Not reached, because the outer test admits only LOWEST and HIGHEST.
            grade = "";
          }
        }
      }
      else
      {
        grade = null;
      }

      return( grade);
    }
    catch( Exception e)
    {
      // Any failure, including a null definition, gives "" rather than null.
      LogServiceFactory.getInstance().logError( "In getAttemptGrade method, " +  //$NON-NLS-1$
      "exception is ", e); //$NON-NLS-1$
      return "";  //$NON-NLS-1$
    }
  }

  /**
   * The overriden grade, or else the grade based on the aggregation model
   * 
   * @return the grade
   */
  public String getGrade()
  {
    try
    {
      // return the overriden grade
      String overridenGrade = getManualGrade();
      // An empty manual grade does not override; the grade then comes from the attempts.
      if ( StringUtil.notEmpty( overridenGrade))
      {
        return overridenGrade;
      }

      // A definition not yet cached is loaded and cached by getScore. If it still cannot be had,
      // the NullPointerException below is turned into "" by the catch.
      if ( this.getOutcomeDefinition() == null)
      {
        getScore();
      }
      OutcomeDefinition.AggregationModel aggregationModel =
          this.getOutcomeDefinition().getAggregationModel();

      // model is AVERAGE, therefore, we compute the average of all the scores
      // and store in the gradebook column
      if ( aggregationModel == OutcomeDefinition.AggregationModel.AVERAGE)
      {
        return getAverageGrade(true);
      }

      // Only COMPLETED attempts are considered. If none qualifies, the result is "", not null.
      Attempt att = getAttemptBasedOnAggregationModel( true);
      if ( null == att)
      {
        return ""; //$NON-NLS-1$
      }
      else
      {
        return att.getGrade();
      }
    }
    catch( Exception e)
    {
      LogServiceFactory.getInstance().logError( "Could not load the Grade", e); //$NON-NLS-1$
      return ""; //$NON-NLS-1$
    }
  }

  /**
   * Gets the HTML grade
   * 
   * @param od
   *          the outcome definition
   * @param scale
   *          the scale used to format the grade
   * @return the HTML grade
   */
  public String getHTMLGrade( OutcomeDefinition od, OutcomeDefinitionScale scale)
  {
    String grade = getGrade();
    // getScore may load and cache the definition from the database as a side effect.
    float score = getScore();

    // The od argument supplies only the possible points; the grade and score come from this
    // outcome's own definition.
    return( scale.getHTMLGrade( grade, score, od.getPossible()));
  }

  /**
   * Gets the text grade
   * 
   * @param od
   *          the outcome definition
   * @param scale
   *          the scale used to format the grade
   * @return the text grade
   */
  public String getTextGrade( OutcomeDefinition od, OutcomeDefinitionScale scale)
  {
    String grade = getGrade();
    float score = getScore();

    return( scale.getTextGrade( grade, score, od.getPossible()));
  }



  /**
   * Returns the Instructor comments for the current attempt, based on 
   * aggregation model.
   * 
   * @return the comments
   * @deprecated use {@link #getInstructorCommentsAsFormattedText()}
   */
  @Deprecated
  public String getInstructorComments()
  {
    FormattedText t = getInstructorCommentsAsFormattedText();
    return( t == null? null : t.getFormattedText());
  }
  
  /**
   * Returns the Instructor comments for the current attempt, based on aggregation model.
   * 
   * @return the comments
   */
  public FormattedText getInstructorCommentsAsFormattedText()
  {
    try
    {
      OutcomeDefinition od = this.getOutcomeDefinition();
      if ( od == null)
      {
        return ( FormattedText)null;
      }

      OutcomeDefinition.AggregationModel aggregationModel = od.getAggregationModel();

      // Both comment getters use the attempt chosen without the onlyGraded filter, so for FIRST or
      // LAST it can be an unfinished attempt.
      if ( aggregationModel == OutcomeDefinition.AggregationModel.AVERAGE ||
          getAttemptBasedOnAggregationModel() == null)
      {
        return ( FormattedText)null;
      }

      return( getAttemptBasedOnAggregationModel().getInstructorCommentsAsFormattedText());
    }
    catch( Exception e)
    {
      // Any failure while choosing the attempt gives null comments.
      return ( FormattedText)null;
    }
  }
  
  /**
   * Returns the student comments for the current attempt, based on aggregation model.
   * 
   * @return the comments
   */
  public String getStudentComments()
  {
    try
    {
      OutcomeDefinition od = this.getOutcomeDefinition();
      if ( od == null)
      {
        return ( String)null;
      }

      OutcomeDefinition.AggregationModel aggregationModel = od.getAggregationModel();

      if ( aggregationModel == OutcomeDefinition.AggregationModel.AVERAGE ||
          getAttemptBasedOnAggregationModel() == null)
      {
        return ( String)null;
      }

      return ( getAttemptBasedOnAggregationModel().getStudentComments());
    }
    catch( Exception e)
    {
      return ( String)null;
    }
  }
  
  /**
   * Gets the gradebookStatus
   * 
   * @return gradebookStatus A GradebookStatus
   */
  public GradebookStatus getGradebookStatus()
  {
    return ( GradebookStatus)_bbAttributes.getBbEnum( "gradebookStatus"); //$NON-NLS-1$
  }

  /**
   * Sets the gradebookstatus
   * 
   * @param gradebookStatus
   *          A GradebookStatus
   */
  public void setGradebookStatus( GradebookStatus gradebookStatus)
  {
    _bbAttributes.setBbEnum( "gradebookStatus", gradebookStatus); //$NON-NLS-1$
  }

  /**
   * Create a new Attempt to this Outcome.
   */
  public Attempt createAttempt()
  {
    // The attempt takes this outcome's current id, so an id assigned later is not copied into it.
    Attempt att = new Attempt();
    att.setOutcomeId( this.getId());
    this.addAttempt( att);
    return att;
  }

  /**
   * Attempt by resultobjectid
   * 
   * @param id
   * @return Attempt
   */
  public Attempt getAttemptByAssessmentAttemptId( Id id)
  {
    // The first attempt whose result object id equals the argument wins. An attempt with a null
    // result object id throws a NullPointerException.
    int size = this.getAttemptCount();
    for ( int i = 0; i < size; i++)
    {
      Attempt a = this.getAttempt( i);
      if ( a.getResultObjectId().equals( id))
      {
        return a;
      }
    }
    return ( Attempt)null;
  }

  /**
   * Add an attempt.
   * 
   * @param index
   *          A int
   * @param attempt
   *          A Attempt
   */
  public void addAttempt( int index, Attempt attempt)
  {
    ( ( List<Attempt>)_bbAttributes.getObject( "attempts")).add( index, attempt);
  }

  /**
   * Adds a value to the attempts list
   * 
   * @param attempt
   *          A Attempt
   */
  public void addAttempt( blackboard.data.gradebook.impl.Attempt attempt)
  {
    ( ( List<Attempt>)_bbAttributes.getObject( "attempts")).add( attempt);
  }
  /**
   * Sets the outcomeDefinition in this outcome
   * 
   * @param outcomeDef
   *          an OutcomeDefinition
   */
  public void addOutcomeDefinition( blackboard.data.gradebook.impl.OutcomeDefinition outcomeDef)
  {
    // Caches the definition used by every grade and score method; passing null makes them load it
    // again or fail.
    _bbAttributes.setObject( "outcomeDefinition", outcomeDef);
  }

  /**
   * Gets the outcomeDefinition in this outcome
   * 
   * @return an OutcomeDefinition
   */
  public blackboard.data.gradebook.impl.OutcomeDefinition getOutcomeDefinition()
  {
    return ( ( OutcomeDefinition)_bbAttributes.getObject( "outcomeDefinition"));
  }

  /**
   * Gets a member of the Attempts collection
   * 
   * @param index
   *          The index of the value to get
   * @return A Attempt
   */
  public Attempt getAttempt( int index)
  {
    // This and the other list accessors rely on the list created in the constructor; index errors
    // come from the list itself.
    return ( ( List<Attempt>)_bbAttributes.getObject( "attempts")).get( index);
  }

  /**
   * Sets a member of the Attempts collection
   * 
   * @param index
   *          The index of the value to set
   * @param attempt
   *          A Attempt
   */
  public Attempt setAttempt( int index, blackboard.data.gradebook.impl.Attempt attempt)
  {
    return ( ( List<Attempt>)_bbAttributes
        .getObject( "attempts")).set( index, attempt);
  }

  /**
   * Removes a member of the Attempts collection
   * 
   * @param index
   *          The index of the value to remove
   * @return A Attempt
   */
  public Attempt removeAttempt( int index)
  {
    return ( ( List<Attempt>)_bbAttributes.getObject( "attempts")).remove( index);
  }

  /**
   * Gets the number of values in the Attempts collection
   * 
   * @return The number of attempts
   */
  public int getAttemptCount()
  {
    return ( ( List<Attempt>)_bbAttributes.getObject( "attempts")).size();
  }

  /**
   * Gets the Attempts collection
   * 
   * @return The attempts collection
   */
  public List<Attempt> getAttemptList()
  {
    return ( List<Attempt>)_bbAttributes.getObject( "attempts");
  }

  /**
   * Gets an unsynchronized array of the Attempts collection
   * 
   * @return The attempts collection
   */
  public Attempt[] getAttempts()
  {
    // The array is sized to the current count, so toArray fills it rather than allocating a new
    // one.
    Attempt[] attempts = new Attempt[getAttemptCount()];
    return ( ( List<Attempt>)_bbAttributes.getObject( "attempts"))
        .toArray( attempts);
  }

  /**
   * Replaces the attempts of this outcome.
   * 
   * @param attempts
   *          The new attempts
   */
  public void setAttempts( Attempt[] attempts)
  {
    ( ( List<Attempt>)_bbAttributes.getObject( "attempts")).clear();
    ( ( List<Attempt>)_bbAttributes.getObject( "attempts")).addAll( Arrays.asList( attempts));
  }

  /**
   * Possible values for Outcome.GradebookStatus
   */
  public static abstract class GradebookStatus extends BbLabeledEnum
  {
    /**
     * Status labels are looked up in this bundle by the display keys below.
     */
    private final String _bundleName = "gradebook";

    /**
     * Returns the name of the resource bundle that this BBResource belongs to
     * 
     * @return The name of the bundle file for this message
     */
    @Override
    protected String getBundleName()
    {
      return _bundleName;
    }

    /**
     * Private constructor; the only instances are the constants below.
     * 
     * @param fieldName
     * @param displayName
     */
    private GradebookStatus( String fieldName, String displayName)
    {
      // Being private and the class abstract, new statuses exist only as the anonymous constants
      // below.
      super( fieldName, displayName);
    }

    /** Indicates the Outcome was graded */
    public static final GradebookStatus GRADED = new GradebookStatus( "GRADED", "grade.status.graded") //$NON-NLS-1$
    //$NON-NLS-2$
    {

    };
    /** Indicates the Gradable Outcome (e.g. Assignment) needs grading */
    public static final GradebookStatus NEEDSGRADING =
        new GradebookStatus( "NEEDSGRADING", "grade.status.needsgrading") //$NON-NLS-1$ 
    //$NON-NLS-2$
    {

    };

    /** Default setting of GradebookStatus */
    public static final GradebookStatus DEFAULT = GRADED;
  }
}
