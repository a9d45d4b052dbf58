package blackboard.platform.gradebook2;

import blackboard.base.FormattedText;
import blackboard.data.AbstractIdentifiable;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.InsertUse;
import blackboard.persist.impl.mapping.annotation.UpdateUse;
import blackboard.persist.impl.mapping.annotation.Use;
import blackboard.platform.intl.BbLocale;
import blackboard.platform.intl.LocaleManagerFactory;
import blackboard.util.StringUtil;

import java.util.Calendar;

/**
 * A base class holding the simple grade/attempt data.
 */
public abstract class BaseAttempt
        extends AbstractIdentifiable
{
  @Column(value="grade", multiByte=true)
  protected String _grade;

  @Column("score")
  protected double _score;

  @Column(value={"instructor_notes", "notes_format_type"}, multiByte=true, lob=true)
  protected FormattedText _instructorNotes;

  @Column(value={"instructor_comments", "feedback_format_type"}, multiByte=true, lob=true)
  protected FormattedText _feedbackToUser;

  @Column("date_added")
  @UpdateUse(Use.None)
  protected Calendar _creationDate;

  @Column("date_modified")
  @InsertUse(Use.None)
  @UpdateUse(Use.None)
  protected Calendar _dateModified;

  @Column("first_graded_date")
  @InsertUse(Use.None)
  protected Calendar _firstGradedDate;

  @Column("last_graded_date")
  @InsertUse(Use.None)
  protected Calendar _lastGradedDate;

  @Column("status")
  protected AttemptStatus _status;
  
  @Column("graded_anonymously_ind")
  protected Boolean _gradedAnonymously;

  @Column("reconciliation_mode")
  protected ReconciliationMode _reconciliationMode;

  
  /**
   * Every date starts as the construction time rather than null, and anonymous grading starts as
   * false. The null checks below only matter after a setter has passed null.
   */
  public BaseAttempt()
  {
    super();

    _creationDate = Calendar.getInstance();
    _dateModified = Calendar.getInstance();
    _firstGradedDate = Calendar.getInstance();
    _lastGradedDate = Calendar.getInstance();
    _gradedAnonymously = Boolean.FALSE;
  }

  /**
   * Get date when this attempt was created
   * 
   * @return Date when this attempt was created
   */
  public Calendar getCreationDate()
  {
    return _creationDate;
  }
  
  /**
   * Get localized create date
   * 
   * @return a string containing the localized date and time for display
   */
  public String getFormattedCreateDate() {
    
    // The creation date is null only if setCreationDate(null) was called. In that case an empty
    // string is shown rather than throwing.
    if (null == _creationDate) {
      return "";
    }
    
    BbLocale locale = LocaleManagerFactory.getInstance().getLocale();
    return locale.formatDateTime(_creationDate.getTime(), BbLocale.Date.MEDIUM, BbLocale.Time.MEDIUM);
  }

  /**
   * Set date when the attempt was created
   * 
   * @param date Date when the attempt was created
   */
  public void setCreationDate(Calendar date)
  {
    _creationDate = date;
  }
  
  /**
   * Get date when this attempt was last modified (added, status change, etc)
   * 
   * @return date when this attempt was last modified
   */
  public Calendar getDateModified()
  {
    return _dateModified;
  }

  /**
   * Set date when this attempt was last modified (added, status change, etc)
   * 
   * @param date Date when this attempt was last modified
   */
  public void setDateModified(Calendar date)
  {
    _dateModified = date;
  }
      
  /**
   * Get the feedback to the user for this attempt
   * 
   * @return Feedback to the user for this attempt
   */
  public FormattedText getFeedBackToUser()
  {
    return _feedbackToUser;
  }

  /**
   * Set feedback to the user for this attempt
   * 
   * @param backToUser Feedback to the user for this attempt
   */
  public void setFeedBackToUser(FormattedText backToUser)
  {
    _feedbackToUser = backToUser;
  }

  /**
   * Get instructor notes for this attempt
   * 
   * @return Instructor notes for this attempt
   */
  public FormattedText getInstructorNotes()
  {
    return _instructorNotes;
  }

  /**
   * Set the instructor notes for this attempt
   * 
   * @param notes Instructor notes for this attempt
   */
  public void setInstructorNotes(FormattedText notes)
  {
    _instructorNotes = notes;
  }

  /**
   * Get the score for this attempt
   * 
   * @return Score for this attempt
   */
  public double getScore()
  {
    return _score;
  }

  /**
   * Set the score for this attempt
   * 
   * @param score Score for this attempt
   */
  public void setScore(double score)
  {
    // NaN is stored as 0, so a NaN score never reaches equals or hashCode. Infinities are not
    // caught and are stored as given.
    _score = Double.isNaN(score) ? 0 : score;
  }
  
  /**
   * Get the grade for this attempt
   * 
   * @return the grade for this attempt
   */
  public String getGrade()
  {
    // Never returns null, so a null grade and an empty grade are treated as equal by equals and
    // hashCode.
    return (_grade == null) ? "" : _grade;
  }

  /**
   * Set the attempt grade
   * 
   * @param input the attempt grade
   */
  public void setGrade(String input)
  {
    _grade = input;
  }

  /**
   * Get the status for this attempt
   * 
   * @return Status for this attempt
   */
  public AttemptStatus getStatus()
  {
    return _status;
  }

  /**
   * Get the message bundle key for this attempt's status
   * 
   * @return The Status message bundle key
   */
  public String getStatusKey()
  {
    // A fixed key is used so that an attempt without a status can still be labelled.
    if (null == _status) {
      return "unknown.status";
    }

    return _status.getBundleKey();
  }

  /**
   * Set the status for this attempt
   * 
   * @param status Status for this attempt
   */
  public void setStatus(AttemptStatus status)
  {
    _status = status;
  }
  
  /**
   * The date when this attempt was first graded
   * 
   * @return The date when this attempt was first graded
   */
  public Calendar getFirstGradedDate()
  {
    return _firstGradedDate;
  }

  /**
   * Set the date when this attempt was first graded
   * 
   * @param date The date when this attempt was first graded
   */
  public void setFirstGradedDate(Calendar date)
  {
    _firstGradedDate = date;
  }

  /**
   * The date when this attempt was last graded
   * 
   * @return The date when this attempt was last graded
   */
  public Calendar getLastGradedDate()
  {
    return _lastGradedDate;
  }

  /**
   * Set the date when this attempt was last graded
   * 
   * @param date The date when this attempt was last graded
   */
  public void setLastGradedDate(Calendar date)
  {
    _lastGradedDate = date;
  }

  /**
   * Is the attempt graded anonymously?
   * 
   * @return boolean true if grade is anonymous
   */
  public boolean isGradedAnonymously()
  {
    // A null flag reads as false, which matches the constructor default.
    return (_gradedAnonymously == null) ? false : _gradedAnonymously.booleanValue();
  }

  /**
   * Set the attempt as graded anonymously
   * 
   * @param gradedAnonymously if true attempt was graded anonymously
   */
  public void setGradedAnonymously(Boolean gradedAnonymously)
  {
    _gradedAnonymously = gradedAnonymously;
  }

  /**
   * Get the reconciliation mode of the attempt
   * 
   * @return the reconciliation mode
   */
  public ReconciliationMode getReconciliationMode()
  {
    return _reconciliationMode;
  }

  /**
   * Set the reconciliation mode of the attempt
   * 
   * @param reconciliationMode
   */
  public void setReconciliationMode(ReconciliationMode reconciliationMode)
  {
    _reconciliationMode = reconciliationMode;
  }
  
  /**
   * Is feedback to the user set for this attempt.
   * 
   * @return true if feedback is set.
   */
  public boolean isFeedbackSet()
  {
    return !StringUtil.isEmptyEx(_feedbackToUser);
  }
  
  
  /**
   * Are instructor notes set for this attempt.
   * 
   * @return true if instructor notes are set
   */
  public boolean isInstructorNotesSet()
  {         
    return !StringUtil.isEmptyEx(_instructorNotes);
  }

  /**
   * The dates are left out here, as they are in equals. Two attempts graded at different times can
   * therefore be equal and hash alike.
   */
  @Override
  public int hashCode()
  {
    final int prime = 31;
    int result = super.hashCode();
    result = prime * result + ((_feedbackToUser == null) ? 0 : _feedbackToUser.hashCode());
    // getGrade is used instead of the field so that null and "" hash the same. Because of that,
    // the null branch below never applies.
    String myGrade = getGrade();
    result = prime * result + ((myGrade == null) ? 0 : myGrade.hashCode());
    result = prime * result + ((_gradedAnonymously == null) ? 0 : _gradedAnonymously.hashCode());
    result = prime * result + ((_instructorNotes == null) ? 0 : _instructorNotes.hashCode());
    result = prime * result + ((_reconciliationMode == null) ? 0 : _reconciliationMode.hashCode());
    long temp;
    // The 64-bit pattern is folded to 32 bits by XOR-ing its high and low halves, the same scheme
    // Double.hashCode uses.
    temp = Double.doubleToLongBits(_score);
    result = prime * result + (int) (temp ^ (temp >>> 32));
    result = prime * result + ((_status == null) ? 0 : _status.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
      return true;
    // The base class check must pass before any field is compared.
    if (!super.equals(obj))
      return false;
    // The exact class is compared, so instances of two different subclasses are never equal, even
    // when every field matches.
    if (getClass() != obj.getClass())
      return false;
    BaseAttempt other = (BaseAttempt) obj;
    if (_feedbackToUser == null) {
      if (other._feedbackToUser != null)
        return false;
    } else if (!_feedbackToUser.equals(other._feedbackToUser))
      return false;
    // As in hashCode, getGrade makes a null grade equal to an empty one.
    String myGrade = getGrade();
    String otherGrade = other.getGrade();
    if (myGrade == null) {
      if (otherGrade != null)
        return false;
    } else if (!myGrade.equals(otherGrade))
      return false;
    if (_gradedAnonymously == null) {
      if (other._gradedAnonymously != null)
        return false;
    } else if (!_gradedAnonymously.equals(other._gradedAnonymously))
      return false;
    if (_instructorNotes == null) {
      if (other._instructorNotes != null)
        return false;
    } else if (!_instructorNotes.equals(other._instructorNotes))
      return false;
    // Enum constants are singletons, so comparing references is enough.
    if (_reconciliationMode != other._reconciliationMode)
      return false;
    // Bit patterns are compared, so 0.0 and -0.0 differ. This is consistent with the bits hashed
    // in hashCode.
    if (Double.doubleToLongBits(_score) != Double.doubleToLongBits(other._score))
      return false;
    if (_status != other._status)
      return false;
    return true;
  }

}
