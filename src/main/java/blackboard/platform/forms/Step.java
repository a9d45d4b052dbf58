package blackboard.platform.forms;

import blackboard.data.ValidationException;
import blackboard.data.ValidationWarning;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.platform.forms.service.impl.FormUtil;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.intl.LocalizationUtil;
import blackboard.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents the datapoints that are associated with a <code>Step</code> 
 * persisted object: the form it belongs to, its title and the
 * <code>StepElement</code> objects attached to it.
 */
public class Step extends OrderableElement
{
  private static final long serialVersionUID = -4262201026889110136L;
  
  public static final String RESOURCE_BUNDLE = "field";

  /**
   * Constructs an instance of a persistable <code>Step</code> object.
   */
  public Step()
  {
    // A new step is unattached to any form and has no title.
    _bbAttributes.setId("FormId", Id.UNSET_ID);
    _bbAttributes.setString("Title", null);
  }
  
  /**
   * Returns the <code>Id</code> of the <code>Form</code> record to which this step object is attached.
   * @return a <code>Id</code> object that represents the id of the associated <code>Form</code> record.
   */
  public Id getFormId()
  {
    return _bbAttributes.getSafeId("FormId");
  }
  
  /**
   * Set the <code>Id</code> for the form record to which this step object becomes attached.
   * @param formId the Id of the form to attach to
   */
  public void setFormId(Id formId)
  {
    _bbAttributes.setId("FormId", formId);
  }
  
     
  /**
   * Returns persisted incarnation of the title text for the step object.  This method 
   * does not transform it at all, and should be reviewed with that knowledge in mind.
   * @return a string representing the persistable incarnation of the title text.
   */
  public String getPersistentTitle()
  {
    return _bbAttributes.getSafeString("Title");
  }
  
  /**
   * Returns the persisted title localized through the resource bundle.
   * @return a string representing the text that will be shown in the step record
   */
  public String getTitle()
  {
    // The persisted title is used as a bundle key and resolved to localized text.
    return LocalizationUtil.getBundleString(RESOURCE_BUNDLE, getPersistentTitle());    
  }
  
  /**
   * Sets the title text datapoint for an associated <code>Step</code>
   * persisted object.  If the given title equals the current localized title,
   * the persisted title is kept; otherwise the given title is stored.
   * @param title - text with which to fill the title datapoint
   */
  public void setTitle(String title)
  {
    // Only store overrides.
    String currentTitle = getTitle();
    if (currentTitle != null && currentTitle.equals(title))
    {
      _bbAttributes.setString("Title", getPersistentTitle());
    }
    else
    {
      _bbAttributes.setString("Title", title);      
    }
  }
   
  /**
   * Returns a the full list of elements associated with the current step
   * @return - a <code>List</code> of <code>StepElement</code> objects
   * @throws PersistenceException
   */
  public List<StepElement> getChildren() throws PersistenceException
  {
    if (null == _children)
    {
      _children = FormUtil.loadStepElementsByStepId(getId());
    }
    return _children;
  }

  /**
   * Returns the total number of elements attached to the step record.
   * @return the number of attached elements
   * @throws PersistenceException
   */
  public int getNumberChildren() throws PersistenceException
  {
    return getChildren().size();
  }
  
  /**
   * Adds a <code>StepElement</code> object to the list of elements associated with
   * the current step.
   * <br><br><b>WARNING: Modifying a step element does not automatically persist the changes 
   * to the element itself to the datastore.</b>
   * @param elem - the element to be attached to the current step object.  
   * @throws PersistenceException
   */
  public void addChild (StepElement elem) throws PersistenceException
  {
    // The element's order becomes its index in the list, so an element added to a freshly loaded
    // list of 3 gets order 3. An element already in the list gets its first index.
    getChildren().add(elem);
    // The element takes this step's id, which must be set before adding for the link to be
    // meaningful.
    elem.setStepId(getId());
    elem.setOrder(_children.indexOf(elem));
  }

  /**
   * Flushes the current list of <code>StepElement</code> objects currently attached to the 
   * step record.
   */
  public void removeChildren ()
  {
    _children = new ArrayList<StepElement>();
  }
  

  public DataType getDataType()
  {
    return DATA_TYPE;
  }
  
    
  public static final DataType DATA_TYPE = new DataType(Step.class);

  /**
   * To allow attachment of children elements to the step record as they 
   * are retrieved.
   */
  private List<StepElement> _children = null;

  @Override
  public void validate() throws ValidationException
  {
    BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("clp_forms");
    ValidationException ve = new ValidationException();
    // The localized title is checked, so a bundle key is judged by its resolved text. Empty
    // titles, or titles over 255 characters, fail.
    String title= getTitle();
    if(StringUtil.isEmpty(title))
    {
      String   message = bundle.getString("step.required");
      ve.addWarning(new ValidationWarning(message));
    } else
    if(title.length() > 255)
    {
      String message = bundle.getString("step.maxlength");
      ve.addWarning(new ValidationWarning(message));
    }
    
    // Only one warning is added at most, since the length check runs only for non-empty titles.
    if(ve.getWarnings().size() > 0)
      throw ve;
  }


}
