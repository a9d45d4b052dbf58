package blackboard.data.gradebook;

import blackboard.base.BbList;
import blackboard.data.Available;
import blackboard.data.BbObject;
import blackboard.data.ValidationException;
import blackboard.data.ValidationWarning;
import blackboard.data.gradebook.impl.Outcome;
import blackboard.data.gradebook.impl.OutcomeDefinition;
import blackboard.data.gradebook.impl.OutcomeDefinitionCategory;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.gradebook.ext.OutcomeDefinitionCategoryDbLoader;
import blackboard.persist.gradebook.ext.OutcomeDefinitionCategoryDbPersister;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManager;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.log.LogServiceFactory;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Public API view over an OutcomeDefinition. Almost every property reads from or writes to that
 * object directly.
 */
@PublicAPI
public class Lineitem extends BbObject implements Available
{

  private static final long serialVersionUID = -5317379932853995044L;

  private OutcomeDefinition _outcomeDefinition = null;

  private static final BundleManager _bundleManager = BundleManagerFactory.getInstance();

  public final static DataType LINEITEM_DATA_TYPE = new DataType(Lineitem.class);

  private AssessmentLocation _assessmentLocation = AssessmentLocation.UNSET;

  @Override
  public Id getId()
  {
    // The id comes from the outcome definition, so a new Lineitem has whatever id a fresh
    // OutcomeDefinition holds.
    return _outcomeDefinition.getId();
  }

  /**
   * Default constructor for a Lineitem object.
   */
  public Lineitem()
  {
    this._outcomeDefinition = new OutcomeDefinition();
  }

  /**
   * Constructor for a Lineitem object, populating the object with the info contained in the passed in OutcomeDefinition object.
   * @param outcomeDefinition An OutcomeDefinition object populated with the info to be contained within this Lineitem object.
   */
  public Lineitem(OutcomeDefinition outcomeDefinition)
  {
    this._outcomeDefinition = outcomeDefinition;

    // The location is inferred from which id is present. An internal id wins even if a link id is
    // also set.
    if (null != _outcomeDefinition.getAsiDataId())
    {
      setAssessmentLocation(AssessmentLocation.INTERNAL);
    }
    else if (null != _outcomeDefinition.getLinkId() && null == _outcomeDefinition.getAsiDataId())
    {
      setAssessmentLocation(AssessmentLocation.EXTERNAL);
    }
    else
    {
      setAssessmentLocation(AssessmentLocation.UNSET);
    }
  }

  public OutcomeDefinition getOutcomeDefinition()
  {
    return _outcomeDefinition;
  }

  /**
   * Returns the ID of the course the Lineitem is associated with.
   * @return Course ID of the Lineitem.
   */
  public Id getCourseId()
  {
    return this._outcomeDefinition.getCourseId();
  }

  /**
   * Sets the Lineitem's course ID for the Lineitem.
   * @param id ID of the course the Lineitem is associated with.
   */
  public void setCourseId(Id id)
  {
    this._outcomeDefinition.setCourseId(id);
  }

  /**
   * Gets the internal or external ID of the assessment for a given Lineitem, based on the assessment location flag set for this
   * Lineitem. For an EXTERNAL location the link ID string is returned; for an INTERNAL location the external string form of the
   * internal Id is returned. If this Lineitem is not associated with an internal or external object a null will be returned.
   * @return String ID of the assessment for this Lineitem, null if the assessment location is unset.
   */
  public Object getAssessmentId()
  {
    Object obId = null;

    // Uses the cached location flag, which may be stale if the definition's ids were changed
    // directly. getAssessmentLocation() resyncs the flag.
    if (_assessmentLocation == AssessmentLocation.EXTERNAL)
    {
      obId = _outcomeDefinition.getLinkId();
    }
    else if (_assessmentLocation == AssessmentLocation.INTERNAL)
    {
      // Returns a String for both locations. For INTERNAL the Id is converted to its external
      // string form.
      obId = _outcomeDefinition.getAsiDataId().toExternalString();
    }
    else
    {
      obId = null;
    }

    return obId;
  }

  /**
   * Sets the assessment ID for the Lineitem object along with its assessment location. An EXTERNAL location expects a String ID,
   * an INTERNAL location expects an Id.
   * @param id String ID for an external assessment or Id for an internal one.
   * @param location Location of the assessment the ID refers to.
   * @throws IllegalArgumentException if the ID type does not match the location; the assessment ID is cleared in that case.
   */
  public void setAssessmentId(Object id, AssessmentLocation location)
  {
    // check for a correct match first
    if (location == AssessmentLocation.EXTERNAL && id instanceof String)
    {
      setExternalAssessmentId((String) id);
    }
    else if (location == AssessmentLocation.INTERNAL && id instanceof Id)
    {
      setInternalAssessmentId((Id) id);
    }
    else
    {
      // A mismatched type or location clears both ids before throwing, so an earlier association
      // is lost even though the call fails.
      this.clearAssessmentId();
      throw new IllegalArgumentException("The ID passed in does not conform to the standard required for the assessment location supplied.");
    }
  }

  protected void setInternalAssessmentId(Id id)
  {
    // clear out the external assessment ID first
    this._outcomeDefinition.setLinkId(null);

    this._outcomeDefinition.setAsiDataId(id);
    setAssessmentLocation(AssessmentLocation.INTERNAL);
  }

  protected void setExternalAssessmentId(String id)
  {
    // clear out the internal assessment ID first
    this._outcomeDefinition.setAsiDataId(null);

    this._outcomeDefinition.setLinkId(id);
    setAssessmentLocation(AssessmentLocation.EXTERNAL);
  }

  protected void clearAssessmentId()
  {
    // for internal associations
    this._outcomeDefinition.setAsiDataId(null);
    // for external associations
    this._outcomeDefinition.setLinkId(null);

    // reset this flag to signify that there is no association
    setAssessmentLocation(AssessmentLocation.UNSET);
  }

  /**
   * Determines the assessment location from the IDs currently held by the outcome definition.
   * @return Location of the assessment for this Lineitem.
   */
  public AssessmentLocation getAssessmentLocation()
  {
    // Recomputes and overwrites the cached flag on every call, so a value set earlier through
    // setAssessmentLocation can be replaced here.
    if (null != _outcomeDefinition.getAsiDataId())
    {
      setAssessmentLocation(AssessmentLocation.INTERNAL);
    }
    else if (null != _outcomeDefinition.getLinkId())
    {
      setAssessmentLocation(AssessmentLocation.EXTERNAL);
    }
    else
    {
      setAssessmentLocation(AssessmentLocation.UNSET);
    }
    return this._assessmentLocation;
  }

  /**
   * Sets the assessment location for the Lineitem associated with the ID.
   * @param assessmentLocation Location of the assessment for this Lineitem within the system.
   */
  public void setAssessmentLocation(AssessmentLocation assessmentLocation)
  {
    this._assessmentLocation = assessmentLocation;
  }

  /**
   * Retrieves the name of the Lineitem.
   * @return Name of the Lineitem.
   */
  public String getName()
  {
    return this._outcomeDefinition.getTitle();
  }

  /**
   * Sets the name of the Lineitem.
   * @param strName Name of the Lineitem.
   */
  public void setName(String strName)
  {
    this._outcomeDefinition.setTitle(strName);
  }

  /**
   * Retrieves the type of the Lineitem.
   * @return Type of the Lineitem.
   */
  public String getType()
  {
    // With no category this returns "" rather than null, so the null check on the type in
    // validate() never fires.
    if (_outcomeDefinition.getCategory() == null)
    {
      return "";
    }
    else
    {
      return this._outcomeDefinition.getCategory().getTitle();
    }
  }

  /**
   * Sets the Type of the Lineitem. The Type can be any custom type desired by the Blackboard Learn user.
   * A category with that title is created for the course if it does not exist yet; failures are logged as warnings.
   * @param strType
   */
  public void setType(String strType) throws IllegalArgumentException
  {
    // Looks up the category by course and title, and creates it if it is missing. Errors are only
    // logged as warnings, so the category id may stay unchanged without the caller knowing.
    try
    {
      // if the Line item category type name doesn't exist, then add it to the database
      OutcomeDefinitionCategory category = null;
      try
      {
        OutcomeDefinitionCategoryDbLoader odcLoader = OutcomeDefinitionCategoryDbLoader.Default.getInstance();
        // getCourseId() should be set before this call, because the lookup and any new category
        // are scoped to that course.
        category = odcLoader.loadByCourseIdAndTitle(getCourseId(), strType);
      }
      catch (KeyNotFoundException knfe)
      {
        category = new OutcomeDefinitionCategory(strType);
        category.setUserDefined(true);
        category.setCourseId(getCourseId());
  
        OutcomeDefinitionCategoryDbPersister odcPersister = OutcomeDefinitionCategoryDbPersister.Default.getInstance();
        odcPersister.persist(category);
      }
  
      // regardless if the category record exists or not, set the ID of the category 
      // record for the database.
     _outcomeDefinition.setCategoryId(category.getId());   
    }
    catch (ValidationException ve )
    {
      LogServiceFactory
      .getInstance()
      .logWarning(
        "Validation failed for the Line item value passed in : "
            + strType, ve);
    }
    catch (KeyNotFoundException knfe )
    {
      LogServiceFactory
      .getInstance()
      .logWarning(
        "The Line item value passed is not found : "
            + strType, knfe);
    }
    catch (PersistenceException pe )
    {
      LogServiceFactory
      .getInstance()
      .logWarning(
        "Unable to persist the Line item value passed in : "
            + strType, pe);
    }
  }

  /* (non-Javadoc)
   * @see blackboard.data.Available#getIsAvailable()
   */
  public boolean getIsAvailable()
  {
    return this._outcomeDefinition.isVisible();
  }

  /* (non-Javadoc)
   * @see blackboard.data.Available#setIsAvailable(boolean)
   */
  public void setIsAvailable(boolean bIsAvailable)
  {
    this._outcomeDefinition.setVisible(bIsAvailable);
  }

  /**
   * Retrieves the column order number for the Lineitem.
   * @return Column Order number of Lineitem.
   */
  public int getColumnOrder()
  {
    return this._outcomeDefinition.getPosition();
  }

  /**
   * Sets the column order number for the Lineitem.
   * @param iColumnOrder Column Order number of the Lineitem.
   */
  public void setColumnOrder(int iColumnOrder)
  {
    this._outcomeDefinition.setPosition(iColumnOrder);
  }

  /**
   * Retrieves the points possible for the Lineitem.
   * @return Points possible for the Lineitem.
   */
  public float getPointsPossible()
  {
    return this._outcomeDefinition.getPossible();
  }

  /**
   * Sets the points possible for the Lineitem.
   * @param fPointsPossible Points possible for the Lineitem.
   */
  public void setPointsPossible(float fPointsPossible)
  {
    this._outcomeDefinition.setPossible(fPointsPossible);
  }

  /**
   * Retrieves the weight for the Lineitem.
   * @return Weight for the Lineitem.
   */
  public float getWeight()
  {
    return this._outcomeDefinition.getWeight();
  }

  /**
   * Sets the weight for the Lineitem.
   * @param fWeight Weight for the Lineitem.
   */
  public void setWeight(float fWeight)
  {
    this._outcomeDefinition.setWeight(fWeight);
  }

  /**
   * Retrieves the Attempt Handler Url for the Lineitem.
   * @return Attempt Handler Url for the Lineitem.
   */
  public String getAttemptHandlerUrl()
  {
    return this._outcomeDefinition.getHandlerUrl();
  }

  /**
   * Sets the Attempt Handler Url for the Lineitem.
   * @param attemptHandlerUrl Attempt Handler Url for the Lineitem.
   */
  public void setAttemptHandlerUrl(String attemptHandlerUrl)
  {
    this._outcomeDefinition.setHandlerUrl(attemptHandlerUrl);
  }

  /**
   * Retrieves the Analysis Handler Url for the Lineitem.
   * @return Analysis Handler Url for the Lineitem.
   */
  public String getAnalysisHandlerUrl()
  {
    return this._outcomeDefinition.getAnalysisUrl();
  }

  /**
   * Sets the Analysis Handler Url for the Lineitem.
   * @param analysisHandlerUrl Analysis Handler Url for the Lineitem.
   */
  public void setAnalysisHandlerUrl(String analysisHandlerUrl)
  {
    this._outcomeDefinition.setAnalysisUrl(analysisHandlerUrl);
  }

  /**
   * Retrieves the Date Added for the Lineitem, (date the column was "created" and thus added to
   * the grade center).
   * @return Date Added for the Lineitem.
   */
  public Calendar getDateAdded()
  {
    return this._outcomeDefinition.getDateAdded();
  }

  /**
   * Sets the Date Added for the Lineitem to the current date, (date the column was "created" and thus added to
   * the grade center).
   */
  public void setDateAdded()
  {
    this._outcomeDefinition.setDateAdded(Calendar.getInstance());
  }

  /**
   * Sets the Date Added for the Lineitem, (date the column was "created" and thus added to
   * the grade center).
   * @param cDateAdded Date Added for the Lineitem.
   */
  public void setDateAdded(Calendar cDateAdded)
  {
    this._outcomeDefinition.setDateAdded(cDateAdded);
  }

  /**
   * Retrieves the Date Modified for the Lineitem, (date the column was last modified).
   * @return Date Modified for the Lineitem.
   */
  public Calendar getDateChanged()
  {
    return this._outcomeDefinition.getDateModified();
  }

  /**
   * Sets the Date Modified for the Lineitem to the current date, (date the column was last modified).
   */
  public void setDateChanged()
  {
    this._outcomeDefinition.setDateModified(Calendar.getInstance());
  }

  /**
   * Sets the Date Modified for the Lineitem (date the column was last modified).
   * @param cDateChanged Date Modified for the Lineitem.
   */
  public void setDateChanged(Calendar cDateChanged)
  {
    this._outcomeDefinition.setDateModified(cDateChanged);
  }

  /**
   * Retrieves the scores of the Lineitem.
   * @return List of Score object(s).
   */
  public BbList<Score> getScores()
  {
    BbList<Score> list = new BbList<Score>();

    // One Score is built per Outcome, in the same order.
    Outcome[] outcomeList = _outcomeDefinition.getOutcomes();
    for (int i = 0; i < outcomeList.length; i++)
    {
      list.add(new Score(outcomeList[i]));
    }
    
    return list;
  }

  /**
   * Sets the scores for a given Lineitem. It should be noted that the ordering of the scores matters and is established based on the order that they are
   * stored in the List. A null reference for a given Score object will signify not to change or alter the Lineitem Score for that given student. The
   * Score Object passed in must contain the matching student ID.
   * @param scores List of Score object(s).
   */
  public void setScores(List<Score> scores)
  {
    if (scores == null)
    {
      throw new IllegalArgumentException("null not allowed for input scores list");
    }

    Score score = null;

    List<Outcome> outcomeList = new ArrayList<Outcome>();
    // Null entries are skipped rather than stored. Each kept Score is stamped with this lineitem's
    // id before its Outcome is taken.
    for (int x = 0; x < scores.size(); x++)
    {
      score = scores.get(x);
      if (score != null)
      {
        score.setLineitemId(getId());
        outcomeList.add(score.getOutcome());
      }
    }
    // Replaces the whole outcome list with the non-null scores only.
    _outcomeDefinition.setOutcomes(outcomeList);
  }

  @Override
  public DataType getDataType()
  {
    return LINEITEM_DATA_TYPE;
  }
  
  public String toString()
  {
    return super.toString();
  }

  /**
   * Type-safe constants compared by reference. The trailing comments give the id type each one
   * expects.
   */
  public static final class AssessmentLocation
  {
    private AssessmentLocation()
    {}

    public static final AssessmentLocation EXTERNAL = new AssessmentLocation(); // String
    public static final AssessmentLocation INTERNAL = new AssessmentLocation(); // Id
    public static final AssessmentLocation UNSET = new AssessmentLocation(); // null
  }

  @Override
  public void validate() throws ValidationException
  {
    // Collects every failing check as a warning and throws once at the end, so the caller sees all
    // problems together.
    ValidationException ve = new ValidationException();
    BbResourceBundle bundle = _bundleManager.getBundle("gradebook");

    // If the course ID has not been set before being persisted, then add an exception
    if (!getCourseId().isSet())
    {
      ve.addWarning(new ValidationWarning(bundle.getString("Outcome.Score.validationWarning"),bundle.getString("lineItem.course.validation")));
    }

    // If the name has not been set before being persisted, then add an exception
    if (getName() == null)
    {
      ve.addWarning(new ValidationWarning(bundle.getString("Outcome.Score.validationWarning"), bundle.getString("lineItem.name.validation")));
    }

    // If the type has not been set before being persisted, then add an exception
    if (getType() == null)
    {
      ve.addWarning(new ValidationWarning(bundle.getString("Outcome.Score.validationWarning"), bundle.getString("lineItem.type.validation")));
    }

    if (ve.getWarnings().size() > 0)
    {
      throw ve;
    }
  }
}
