package blackboard.data.gradebook.impl;

import blackboard.base.BbEnum;
import blackboard.base.FormattedText;
import blackboard.data.BbObject;
import blackboard.persist.DataType;
import blackboard.persist.Id;

import java.util.Calendar;
import java.util.Comparator;

/**
 * A manual grade or response - Attempt objects provide details about a user's attempt at something which can be
 * graded.
 */
@Deprecated
public class Attempt extends BbObject implements IAttempt
{
  private static final long serialVersionUID = 9035166418258955461L;
  public static final DataType DATA_TYPE = new DataType(Attempt.class);

  public Attempt()
  {
    super();
    // All three dates share one Calendar instance, so changing that object in place through one
    // getter changes all three dates.
    Calendar now = Calendar.getInstance();
    // Ids start as UNSET_ID, not null; Score treats a non-null result object id as INTERNAL, so a
    // new Attempt counts as internal until the id is cleared.
    _bbAttributes.setId("outcomeId", Id.UNSET_ID);
    _bbAttributes.setId("resultObjectId", Id.UNSET_ID);
    _bbAttributes.setCalendar("dateAttempted", now);
    _bbAttributes.setCalendar("dateCreated", now);
    _bbAttributes.setCalendar("dateModified", now);
    _bbAttributes.setFloat("score", 0.0f);
    _bbAttributes.setString("grade", null);
    // Status starts at DEFAULT; getGrade() shows the stored grade only for COMPLETED or for
    // statuses outside the listed ones.
    _bbAttributes.setBbEnum("status", IAttempt.Status.DEFAULT);
    _bbAttributes.setString(AttemptDef.S_COMMENTS, null);
    _bbAttributes.setFormattedText(AttemptDef.S_SUMISSION, null);
    _bbAttributes.setFormattedText(AttemptDef.I_COMMENTS, null);
    _bbAttributes.setBoolean("commentIsPublic", true);
    _bbAttributes.setFormattedText(AttemptDef.I_NOTES, null);
    _bbAttributes.setString(AttemptDef.LINK_REF_ID, null);
    _bbAttributes.setBoolean(AttemptDef.EXEMPT, false);
    _bbAttributes.setBoolean(AttemptDef.GRADED_ANONYMOUSLY, false);
    _bbAttributes.setJavaEnum(AttemptDef.RECONCILIATION_MODE, null);
  }

  public static Comparator<Attempt> AttemptPk1Comparator = new Comparator<Attempt>()
  {
    public int compare(Attempt t1, Attempt t2)
    {
      // Ordering is by primary key, and an attempt with a null id makes compareTo throw.
      Id t1Pk1 = t1.getId();
      Id t2Pk1 = t2.getId();
      return t1Pk1.compareTo(t2Pk1);
    }
  };

  /**
   * Tells gradebook which attempt of a set to use.
   */
  public static abstract class AttemptType extends BbEnum
  {
    /**
     * Access constructor
     *
     * @param fieldName
     */
    private AttemptType(String fieldName)
    {
      super(fieldName);
    }

    /**
     * Retrieves the AttemptType values
     * @return AttemptType[]
     */
    public static AttemptType[] getValues()
    {
      // The array lists every AttemptType constant defined in this class.
      return (AttemptType[])getValues(AttemptType.class);
    }

    /**
     * AttemptType that returns the last Attempt in the set.
     */
    public static final AttemptType LASTATTEMPT = new AttemptType("L")
    {
    };

    /**
     * AttemptType that returns the first Attempt in the set
     */
    public static final AttemptType FIRSTATTEMPT = new AttemptType("F")
    {
    };

    /**
     * AttemptType that returns the highest Attempt in the set
     */
    public static final AttemptType HIGHESTATTEMPT = new AttemptType("H")
    {
    };

    /**
     * AttemptType that returns the lowest Attempt in the set
     */
    public static final AttemptType LOWESTATTEMPT = new AttemptType("W")
    {
    };

    /**
     * AttemptType that returns the Attempt set by date.
     */
    public static final AttemptType BYDATE = new AttemptType("D")
    {
    };
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }

  /**
   * Gets the outcome id associated with this attempt.
   * @return the outcome id associated with this attempt
   */
  public Id getOutcomeId()
  {
    return _bbAttributes.getId("outcomeId");
  }

  /**
   * Sets the outcome id associated with this attempt
   * @param outcomeId - the outcome id associated with this attempt
   */
  public void setOutcomeId(Id outcomeId)
  {
    _bbAttributes.setId("outcomeId", outcomeId);
  }

  /**
   * Gets the resource id (test/assignment/etc) that this attempt represents
   * @return the result object id
   */
  public Id getResultObjectId()
  {
    return _bbAttributes.getId("resultObjectId");
  }

  /**
   * Sets the resource id (test/assignment/etc) that this attempt represents
   *
   * @param resultObjectId
   */
  public void setResultObjectId(Id resultObjectId)
  {
    _bbAttributes.setId("resultObjectId", resultObjectId);
  }

  /**
   * Gets the score for this attempt - Note: {@link #getGrade()} is the column that is displayed
   * @return score for this attempt
   */
  @Override
  public float getScore()
  {
    return _bbAttributes.getSafeFloat("score");
  }

  /**
   * Sets the score for this attempt - Note: {@link #setGrade(String)} is the column that is
   * displayed
   * @param score the score for this attempt
   */
  @Override
  public void setScore(float score)
  {
    _bbAttributes.setFloat("score", score);
  }

  /**
   * Gets the manual grade for this attempt
   * @return the manual grade for this attempt. Null if the attempt has not yet occurred. '!' if the
   * grade is needed but not present. The saved grade otherwise.
   * Note: {@link #getScore()} is the raw score for this attempt
   */
  public String getGrade()
  {
    String strGrade = null;

    // Not-attempted, abandoned, in-progress, suspended and canceled attempts hide any stored grade
    // and return null.
    if (Status.NOT_ATTEMPTED == getStatus())
    {
      strGrade = null;
    }
    else if (Status.ABANDONED == getStatus())
    {
      strGrade = null;
    }
    else if (Status.IN_PROGRESS == getStatus())
    {
      strGrade = null;
    }
    else if (Status.SUSPENDED == getStatus())
    {
      strGrade = null;
    }
    else if (Status.CANCELED == getStatus())
    {
      strGrade = null;
    }
    else if (Status.NEEDS_GRADING == getStatus())
    {
      // NEEDS_GRADING always returns the marker "!" regardless of the stored grade.
      strGrade = "!";
    }
    else if (Status.COMPLETED == getStatus())
    {
      strGrade = _bbAttributes.getSafeString("grade");
    }
    else
    {
      // Use the last saved grade for all other scenarios
      strGrade = _bbAttributes.getSafeString("grade");
    }

    return strGrade;
  }

  /**
   * Sets the manual grade / statement for this attempt - Note: {@link #setScore(float)} is the
   * raw score for this attempt
   * @param grade manual grade / statement for this attempt
   */
  public void setGrade(String grade)
  {
    _bbAttributes.setString("grade", grade);
  }

  /**
   * Gets the date attempted for this attempt - That is, the date the user actually took it.
   * @return the date attempted for this attempt
   */
  @Override
  public Calendar getAttemptedDate()
  {
    return _bbAttributes.getCalendar("dateAttempted");
  }

  /**
   * Sets the date attempted for this attempt - Note: {@link #getDateCreated()} is the date this
   * record was made
   * @param cAttemptedDate - the date attempted for this attempt
   */
  @Override
  public void setAttemptedDate(Calendar cAttemptedDate)
  {
    _bbAttributes.setCalendar("dateAttempted", cAttemptedDate);
  }

  /**
   * Gets the date this record was made - Note: {@link #getAttemptedDate()} is the date the user
   * actually took it
   * @return the date this record was made
   */
  public Calendar getDateCreated()
  {
    return _bbAttributes.getCalendar("dateCreated");
  }

  /**
   * Sets the date this record was made - Note: {@link #setAttemptedDate(Calendar)} is the date the
   * user actually took it
   * @param cDateCreated the date this record was made
   */
  public void setDateCreated(Calendar cDateCreated)
  {
    _bbAttributes.setCalendar("dateCreated", cDateCreated);
  }

  /**
   * Gets the date last modified - Note: {@link #getAttemptedDate()} is the date the user actually
   * took it
   * @return the date last modified
   */
  public Calendar getDateModified()
  {
    return _bbAttributes.getCalendar("dateModified");
  }

  /**
   * Sets the date last modified - Note: {@link #setAttemptedDate(Calendar)} is the date the user
   * actually took it
   * @param cDateModified - the date last modified
   */
  public void setDateModified(Calendar cDateModified)
  {
    _bbAttributes.setCalendar("dateModified", cDateModified);
  }

  /**
   * Gets the status of this attempt - defaults to IAttempt.Status.DEFAULT
   * @return the status of this attempt
   */
  @Override
  public IAttempt.Status getStatus()
  {
    return (IAttempt.Status)_bbAttributes.getBbEnum("status");
  }

  /**
   * Sets the status of this attempt
   * @param status
   */
  @Override
  public void setStatus(IAttempt.Status status)
  {
    _bbAttributes.setBbEnum("status", status);
  }

  /**
   * Gets the student submission for this attempt
   * @return the student submission for this attempt
   */
  public FormattedText getStudentSubmission()
  {
    return _bbAttributes.getFormattedText(AttemptDef.S_SUMISSION);
  }

  /**
   * Sets the student submission for this attempt
   * @param str - the student submission for this attempt
   */
  public void setStudentSubmission(FormattedText str)
  {
    _bbAttributes.setFormattedText(AttemptDef.S_SUMISSION, str);
  }

  /**
   * Gets the student comments for this attempt
   * @return the student comments for this attempt
   */
  public String getStudentComments()
  {
    return _bbAttributes.getSafeString(AttemptDef.S_COMMENTS);
  }

  /**
   * Sets the student comments for this attempt
   * @param str the student comments for this attempt
   */
  public void setStudentComments(String str)
  {
    _bbAttributes.setString(AttemptDef.S_COMMENTS, str);
  }

  /**
   * Gets the instructor comments for this attempt - that is, the feedback displayed to the student
   * for a grade.
   * @return the instructor comments for this attempt
   * @deprecated use getInstructorCommentsAsFormattedText
   */
  @Deprecated
  public String getInstructorComments()
  {
    // getSafeFormattedText is used, so this relies on it returning a non-null value when no
    // comments are stored.
    return this.getInstructorCommentsAsFormattedText().getFormattedText();
  }

  /**
   * Sets the instructor's comments for this attempt as HTML - That is, the feedback displayed to the
   * student for a grade
   * @param str the instructor's comments for this attempt
   * @deprecated use setInstructorCommentsAsFormattedText
   */
  @Deprecated
  public void setInstructorComments(String str)
  {
    this.setInstructorCommentsAsFormattedText(new FormattedText(str, FormattedText.Type.HTML));
  }

  /**
   * Gets the private instructor notes for this attempt
   * @return the private instructor notes for this attempt
   * @deprecated use getInstructorNotesAsFormattedText
   */
  @Deprecated
  public String getInstructorNotes()
  {
    return this.getInstructorNotesAsFormattedText().getFormattedText();
  }

  /**
   * Sets the private instructor notes for this attempt
   * @param str the private instructor notes for this attempt
   * @deprecated use setInstructorNotesAsFormattedText
   */
  @Deprecated
  public void setInstructorNotes(String str)
  {
    this.setInstructorNotesAsFormattedText(new FormattedText(str, FormattedText.Type.HTML));
  }

  public FormattedText getInstructorCommentsAsFormattedText()
  {
    return _bbAttributes.getSafeFormattedText(AttemptDef.I_COMMENTS);
  }

  public void setInstructorCommentsAsFormattedText(FormattedText str)
  {
    _bbAttributes.setFormattedText(AttemptDef.I_COMMENTS, str);
  }

  public FormattedText getInstructorNotesAsFormattedText()
  {
    return _bbAttributes.getSafeFormattedText(AttemptDef.I_NOTES);
  }

  public void setInstructorNotesAsFormattedText(FormattedText str)
  {
    _bbAttributes.setFormattedText(AttemptDef.I_NOTES, str);
  }

  /**
   * @return the LinkRefId
   */
  public String getLinkRefId()
  {
    // Unlike the other string getters, this does not use the safe variant, so an unset link ref
    // may come back as null; Score relies on null meaning "no external id".
    return _bbAttributes.getString(AttemptDef.LINK_REF_ID);
  }

  /**
   * @param linkRefId - the LinkRefId to set
   */
  public void setLinkRefId(String linkRefId)
  {
    _bbAttributes.setString(AttemptDef.LINK_REF_ID, linkRefId);
  }

  /**
   * Sets the flag for whether comment is visible
   *
   * @param commentIsPublic
   */
  public void setCommentIsPublic(boolean commentIsPublic)
  {
    _bbAttributes.setBoolean("commentIsPublic", commentIsPublic);
  }

  /**
   * Gets the flag for whether the comment is visible
   *
   * @return boolean
   */
  public boolean getCommentIsPublic()
  {
    return _bbAttributes.getBoolean("commentIsPublic");
  }

  public boolean isExempt()
  {
    return _bbAttributes.getBoolean(AttemptDef.EXEMPT);
  }

  /**
   * Returns the ready-to-post indicator of this object.
   *
   * @return boolean
   */
  public boolean isReadyToPost()
  {
    // READY_TO_POST is not set in the constructor, so this depends on the safe getter's default
    // when the flag is unset.
    return _bbAttributes.getSafeBoolean(AttemptDef.READY_TO_POST);
  }

  /**
   * Sets the ready-to-post indicator of this object.
   *
   * @param readyToPost the new value.
   */
  public void setReadyToPost(Boolean readyToPost)
  {
    // Takes a boxed Boolean, so a null argument can be stored.
    _bbAttributes.setBoolean(AttemptDef.READY_TO_POST, readyToPost);
  }
}
