package blackboard.data.gradebook;

import blackboard.data.BbObject;
import blackboard.data.ValidationException;
import blackboard.data.ValidationWarning;
import blackboard.data.gradebook.impl.Attempt;
import blackboard.data.gradebook.impl.IAttempt;
import blackboard.data.gradebook.impl.Outcome;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManager;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.util.PlatformUtil;

import java.util.Calendar;

/**
 * Scores represent a user's achievement(grades, submissions, feedback, etc.) on a particular outcome definition.
 */
@PublicAPI
public class Score extends BbObject
{
  private static final long serialVersionUID = -4640592593584002157L;
  public static final DataType SCORE_DATA_TYPE = new DataType(Score.class);

  private Outcome _outcome;
  /**
   * Starts as UNSET; getAttemptLocation() re-derives it from the backing attempt, and
   * getAttemptId() calls it before reading this field.
   */
  private AttemptLocation _attemptLocation = AttemptLocation.UNSET;
  private static final BundleManager _bundleManager = BundleManagerFactory.getInstance();

  /**
   * Creates a Score which internally wraps an Outcome
   */
  public Score()
  {
    super();
    // Every Score owns a fresh Outcome, so getId() and the other delegating accessors never meet a
    // null backing object from this constructor.
    _outcome = new Outcome();
  }

  /**
   * Creates a Score which wraps an existing (Outcome) object.
   * @param outcome existing (Outcome) object
   */
  public Score(Outcome outcome)
  {
    super();
    // The outcome is stored as given, not copied, so changes made through this Score show up in
    // the caller's Outcome; a null outcome makes every delegating accessor throw.
    _outcome = outcome;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Id getId()
  {
    // The Score has no id of its own; it reports the id of the backing Outcome.
    return _outcome.getId();
  }

  /**
   * Gets the Outcome which backs this Score
   * @return _outcome
   */
  public Outcome getOutcome()
  {
    return _outcome;
  }

  /**
   * Gets the course membership id associated with this score.
   * @return course membership id associated with this score
   */
  public Id getCourseMembershipId()
  {
    return _outcome.getCourseMembershipId();
  }

  /**
   * Sets the course membership id associated with this score.
   * @param id - the value of the course membership id
   */
  public void setCourseMembershipId(Id id)
  {
    _outcome.setCourseMembershipId(id);
  }

  /**
   * Gets the id of the lineitem associated with this score
   * @return attribute value of the line item id
   */
  public Id getLineitemId()
  {
    // A "lineitem" id is stored as the outcome definition id, so both names refer to the same
    // value.
    return _outcome.getOutcomeDefinitionId();
  }

  /**
   * Sets the id of the lineitem associated with this score.
   * @param id the id of the lineitem associated with it
   */
  public void setLineitemId(Id id)
  {
    _outcome.setOutcomeDefinitionId(id);
  }

  /**
   * Gets the id associated with the Attempt object which provides further details about how/where this score was generated.
   * @return id associated with the Attempt object
   */
  public Object getAttemptId()
  {
    // Every attempt lookup goes through the aggregation model, so the attempt used here depends on
    // the outcome's attempts and may differ after attempts are added.
    Attempt attempt = _outcome.getAttemptBasedOnAggregationModel();

    if(null == attempt)
    {
      return null;
    }

    // Re-derives the location from the attempt before reading the cached field, so direct changes
    // to the attempt are reflected.
    getAttemptLocation();
    if(_attemptLocation == AttemptLocation.EXTERNAL)
    {
      return attempt.getLinkRefId();
    }
    else if(_attemptLocation == AttemptLocation.INTERNAL)
    {
      // An INTERNAL location whose attempt has a null result object id throws here; the setters
      // below keep the two in step.
      return attempt.getResultObjectId().toExternalString();
    }
    else
    {
      return null;
    }
  }

  /**
   * Sets the id associated with the Attempt object which provides further details about how/where this score was generated.
   * @param id id associated with the Attempt object
   * @param location where the Attempt object is stored.
   */
  public void setAttemptId(Object id, AttemptLocation location)
  {
    // The id's runtime type must match the location: EXTERNAL takes a String, INTERNAL takes an
    // Id. A null id matches neither.
    if(location == AttemptLocation.EXTERNAL)
    {
      if(id instanceof String)
      {
        setExternalAttemptId((String)id);
        return;
      }
    }
    else if(location == AttemptLocation.INTERNAL)
    {
      if(id instanceof Id)
      {
        setInternalAttemptId((Id)id);
        return;
      }
    }

    //We get here only if the id and location didn't match up.
    clearAttemptId();
    throw new IllegalArgumentException("The ID passed in does not conform to the standard required for the attempt location supplied.");
  }

  protected void setInternalAttemptId(Id id)
  {
    Attempt attempt = _outcome.getAttemptBasedOnAggregationModel();

    // With no attempt yet, a COMPLETED one is created and attached to the outcome; the same step
    // appears in every mutator that needs an attempt.
    if(null == attempt)
    {
      attempt = new Attempt();
      attempt.setOutcomeId(_outcome.getId());
      attempt.setStatus(IAttempt.Status.COMPLETED);
      _outcome.addAttempt(attempt);
    }

    attempt.setResultObjectId(id);
    // Internal and external ids are mutually exclusive, so the link ref id is cleared.
    attempt.setLinkRefId(null);
    setAttemptLocation(AttemptLocation.INTERNAL);
  }

  protected void setExternalAttemptId(String id)
  {
    Attempt attempt = _outcome.getAttemptBasedOnAggregationModel();

    if(null == attempt)
    {
      attempt = new Attempt();
      attempt.setOutcomeId(_outcome.getId());
      attempt.setStatus(IAttempt.Status.COMPLETED);
      _outcome.addAttempt(attempt);
    }

    // Clearing the result object id keeps getAttemptLocation() from reporting INTERNAL, since it
    // checks the result object id before the link ref id.
    attempt.setResultObjectId(null);
    attempt.setLinkRefId(id);
    setAttemptLocation(AttemptLocation.EXTERNAL);
  }

  protected void clearAttemptId()
  {
    Attempt attempt = _outcome.getAttemptBasedOnAggregationModel();

    // Even clearing creates an attempt when none exists, so calling this adds a blank COMPLETED
    // attempt to the outcome.
    if(null == attempt)
    {
      attempt = new Attempt();
      attempt.setOutcomeId(_outcome.getId());
      attempt.setStatus(IAttempt.Status.COMPLETED);
      _outcome.addAttempt(attempt);
    }

    attempt.setResultObjectId(null);
    attempt.setLinkRefId(null);
    setAttemptLocation(AttemptLocation.UNSET);
  }

  /**
   * Gets where the Attempt object is stored.
   * @return location where the Attempt object is stored.
   */
  public AttemptLocation getAttemptLocation()
  {
    Attempt attempt = _outcome.getAttemptBasedOnAggregationModel();

    // Precedence is: no attempt gives UNSET, then a result object id gives INTERNAL, then a link
    // ref id gives EXTERNAL. When both ids are null the cached value is kept.
    if(null == attempt)
    {
      this.setAttemptLocation(AttemptLocation.UNSET);
    }
    else if(null != attempt.getResultObjectId())
    {
      this.setAttemptLocation(AttemptLocation.INTERNAL);
    }
    else if(null != attempt.getLinkRefId())
    {
      this.setAttemptLocation(AttemptLocation.EXTERNAL);
    }

    return _attemptLocation;
  }

  protected void setAttemptLocation(AttemptLocation attemptLocation)
  {
    _attemptLocation = attemptLocation;
  }

  /**
   * Gets the achievement level of the user for this score
   * @return the achievement level of the user for this score
   */
  public String getGrade()
  {
    return _outcome.getGrade();
  }

  /**
   * Sets the achievement level of the user for this score
   * @param strGrade - achievement level of the user for this score
   */
  public void setGrade(String strGrade)
  {
    // Setting a grade always leaves the outcome with an attempt, creating a COMPLETED one if
    // needed.
    Attempt attempt = _outcome.getAttemptBasedOnAggregationModel();

    if(null == attempt)
    {
      attempt = new Attempt();
      attempt.setOutcomeId(_outcome.getId());
      attempt.setStatus(IAttempt.Status.COMPLETED);
      _outcome.addAttempt(attempt);
    }

    attempt.setGrade(strGrade);

    float score;
    try
    {
      // A non-numeric grade such as a letter stores a score of 0, while the text is kept as the
      // grade. For example, "87.5" stores 87.5f and "B+" stores 0. A null grade throws
      // NullPointerException here, not NumberFormatException.
      score = Float.parseFloat(strGrade);
    }
    catch (NumberFormatException nfe)
    {
      score = 0;
    }

    attempt.setScore(score);
  }

  /**
   * Gets the date when the instructor posted a grade for this score.
   * @return the date the grade was posted, or null if there is no attempt
   */
  public Calendar getDateAdded()
  {
    Attempt lastAttempt = _outcome.getAttemptBasedOnAggregationModel();
    if(lastAttempt != null)
    {
      return lastAttempt.getDateCreated();
    }

    return null;
  }

  /**
   * Sets the date the instructor posted a grade for this score to now
   */
  public void setDateAdded()
  {
    this.setDateAdded(Calendar.getInstance());
  }

  /**
   * Sets the date the instructor posted a grade for this score
   * @param cDateAdded - date instructor posted a grade for this score
   */
  public void setDateAdded(Calendar cDateAdded)
  {
    // With no attempt, the date is silently dropped; unlike setGrade, this does not create an
    // attempt.
    Attempt lastAttempt = _outcome.getAttemptBasedOnAggregationModel();
    if(lastAttempt != null)
    {
      lastAttempt.setDateCreated(cDateAdded);
    }
  }

  /**
   * Gets the date when the instructor last changed a grade for this score.
   * @return date when the instructor last changed a grade for this score, or null if there is no attempt
   */
  public Calendar getDateChanged()
  {
    Attempt lastAttempt = _outcome.getAttemptBasedOnAggregationModel();
    if(lastAttempt != null)
    {
      return lastAttempt.getDateModified();
    }

    return null;
  }

  /**
   * Sets the date the instructor last changed a grade for this score to now
   */
  public void setDateChanged()
  {
    this.setDateChanged(Calendar.getInstance());
  }

  /**
   * Sets the date when the instructor last changed a grade for this score
   * @param cDateChanged - the date when the instructor last changed a grade for this score
   */
  public void setDateChanged(Calendar cDateChanged)
  {
    // As with setDateAdded, this does nothing when there is no attempt.
    Attempt lastAttempt = _outcome.getAttemptBasedOnAggregationModel();
    if(lastAttempt != null)
    {
      lastAttempt.setDateModified(cDateChanged);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public DataType getDataType()
  {
    return Score.SCORE_DATA_TYPE;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String toString()
  {

    // Translated column labels
    BbResourceBundle bundle = _bundleManager.getBundle("gradebook");
    // Labels come from the "gradebook" bundle, so the output depends on the current locale.
    String cmemberLabel = bundle.getString("Outcome.Score.courseMembership");
    String itemLabel = bundle.getString("Outcome.Score.lineItem");
    String attemptLabel = bundle.getString("Outcome.Score.attempt");
    String gradeLabel = bundle.getString("Outcome.Grade");

    StringBuilder strMessage = new StringBuilder(super.toString());
    String strLineSep = PlatformUtil.EOL();
    strMessage.append(cmemberLabel + ": " + getCourseMembershipId() + strLineSep);
    strMessage.append(itemLabel + ": " + getLineitemId() + strLineSep);
    // getAttemptId() re-derives the location from the backing attempt before reading it.
    strMessage.append(attemptLabel + ": " + getAttemptId() + strLineSep);
    strMessage.append(gradeLabel + ": " + getGrade() + strLineSep);

    return strMessage.toString();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void validate() throws ValidationException
  {
    ValidationException ve = new ValidationException();

    BbResourceBundle bundle = _bundleManager.getBundle("gradebook");

    // Both checks run before throwing, so a single exception reports every missing id.
    if (!this.getCourseMembershipId().isSet())
    {
      ve.addWarning(new ValidationWarning(bundle.getString("Outcome.Score.validationWarning"), bundle
          .getString("Outcome.Score.cMember.validation")));
    }

    if (!this.getLineitemId().isSet())
    {
      ve.addWarning(new ValidationWarning(bundle.getString("Outcome.Score.validationWarning"), bundle
          .getString("Outcome.Score.lineItem.validation")));
    }

    if(ve.getWarnings().size() > 0)
    {
      throw ve;
    }
  }

  /**
   * Typesafe enumeration for where the Attempt object is stored
   *
   */
  public static final class AttemptLocation
  {
    /**
     * The private constructor limits values to the three constants, so comparing by identity (==)
     * is correct.
     */
    private AttemptLocation()
    {
    }

    /**
     * This enumeration specifies that the Attempt object is stored in its originating resource.
     */
    public static final AttemptLocation EXTERNAL = new AttemptLocation();

    /**
     * This enumeration specifies that the Attempt object is stored internally to Gradebook.
     */
    public static final AttemptLocation INTERNAL = new AttemptLocation();

    /**
     * This enumeration indicates that the attempt id has not yet been set
     */
    public static final AttemptLocation UNSET = new AttemptLocation();
  }
}
