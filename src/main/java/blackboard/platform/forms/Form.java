package blackboard.platform.forms;

import blackboard.base.FormattedText;
import blackboard.base.GenericFieldComparator;
import blackboard.data.BbObject;
import blackboard.data.ValidationException;
import blackboard.data.ValidationWarning;
import blackboard.persist.DataType;
import blackboard.persist.PersistenceException;
import blackboard.persist.metadata.AttributeDefinition;
import blackboard.persist.metadata.service.EntityTypeRegistryFactory;
import blackboard.platform.forms.service.StepDbLoader;
import blackboard.platform.forms.service.impl.FormUtil;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.intl.LocalizationUtil;
import blackboard.util.StringUtil;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.set.ListOrderedSet;

/**
 * A Form is used to represent a collection of Steps.
 *
 * - This object is a "wrapper" around its children. The steps are loaded lazily on first access.
 */
public class Form extends BbObject
{
  private static final long serialVersionUID = -8677718932472778064L;
  
  public static final String RESOURCE_BUNDLE = "field";
  
  /**
   * The number of children this Form has.
   */
  private int _numberChildren = -1;

  /**
   * Is the Form instance light/heavyweight?
   */
  private boolean _isHeavy = false;

  /**
   * The list of available attributes which reside on the steps within the form.
   */
  private Set<AttributeDefinition> _attributes = null;

  /**
   * The related attributes which reside on the steps within the form.
   */
  private Set<AttributeDefinition> _relatedAttributes = null;

  /**
   * Create a new, blank form.
   */
  public Form()
  {
    _bbAttributes.setString("description", null);
    _bbAttributes.setString("entityKey", null);
    _bbAttributes.setString("integrationKey", null);
    _bbAttributes.setBoolean("isDefault", false);
    _bbAttributes.setBoolean("isSystemAvailable", false);
    _bbAttributes.setBoolean("isHidden", false);
    _bbAttributes.setFormattedText("instructions", null);
    _bbAttributes.setString("pageHeader", null);
    _bbAttributes.setString("title", null);
    _bbAttributes.setBoolean("unitRestricted", false);
    _bbAttributes.setBoolean("includeChildUnits", false);
  }

  /**
   * The list of steps that make up this form.
   * This is loaded lazily.
   */
  private List<Step> _steps = null;

  /**
   * The persistent data type for Form.
   */
  public static final DataType DATA_TYPE = new DataType(Form.class);

  public boolean getIsDefault()
  {
    return _bbAttributes.getSafeBoolean("isDefault");
  }
  
  public void setIsDefault(boolean isDefault)
  {
    _bbAttributes.setBoolean("isDefault", isDefault);
  }

  /**
   * Get if this form contains fields that are secured.
   * @return are there secured fields
   */
  public boolean getHasSecuredFields() throws PersistenceException
  {
    boolean hasSecuredFields = false;
    List<Step> steps = this.getSteps();
    // The break leaves only the inner loop; later steps are still scanned though the result cannot
    // change.
    for (Step step : steps)
    {
      // Iterate steps
      List<StepElement> els = step.getChildren();
      for (StepElement el : els)
      {
        if (el instanceof Field)
        {
          Field f = (Field) el;
          // getIsSecured loads the field's attribute when it is not cached yet.
          if (f.getIsSecured())
          {
            hasSecuredFields = true;
            break;
          }
        }
      }
    }
    return hasSecuredFields;
  }

  /**
   * Returns the instructions that appear at the top of the first step in the form
   * @return the FormattedText for the instructions in the database
   */
  public FormattedText getPersistentInstructions()
  {
    return _bbAttributes.getSafeFormattedText("instructions");
  }

  /**
   * Returns the instructions that appear at the top of the first step in the form
   * @return the FormattedText for the instructions (localized if applicable)
   */
  public FormattedText getInstructions()
  {
    FormattedText value = getPersistentInstructions();
    // Localization
    String localizedText = LocalizationUtil.getBundleString(Form.RESOURCE_BUNDLE, value.getText());
    FormattedText localized = new FormattedText(localizedText, value.getType());
    return localized;
  }

  /**
   * Sets the instructions that appear at the top of the first step in the form
   * @param instructions the instructions to be set
   */
  public void setInstructions(FormattedText instructions)
  {
    FormattedText current = getInstructions();
    // Instructions equal to the localized current value keep the stored bundle key text.
    if (current != null && current.equals(instructions))
      _bbAttributes.setFormattedText("instructions", getPersistentInstructions());
    else
      _bbAttributes.setFormattedText("instructions", instructions);
  }

  /**
   * Returns the DB value of the title
   * @return The value of the title
   */
  public String getPersistentTitle()
  {
    return _bbAttributes.getSafeString("title");
  }
  
  /**
   * Returns the title of the form
   * @return the name of the form
   */
  public String getTitle()
  {
    return LocalizationUtil.getBundleString(Form.RESOURCE_BUNDLE, getPersistentTitle());
  }

  /**
   * Sets the name of the form
   * @param name the name of the form
   */
  public void setTitle(String name)
  {
    String current = getTitle();
    if (current != null && current.equals(name))
      _bbAttributes.setString("title", getPersistentTitle());
    else
      _bbAttributes.setString("title", name);
  }

  
  /**
   * Returns the DB value of the presentation title
   * @return The value of the presentation title
   */
  public String getPersistentPageHeader()
  {
    return _bbAttributes.getSafeString("pageHeader");
  }

  /**
   * Returns the presentation title of the form
   * @return the presentation title of the form (localized if applicable)
   */
  public String getPageHeader()
  {
    return LocalizationUtil.getBundleString(Form.RESOURCE_BUNDLE, getPersistentPageHeader());
  }

  /**
   * Sets the presentation title of the form
   * @param header the presentation title of the form
   */
  public void setPageHeader(String header)
  {
    String current = getPageHeader();
    if (current != null && current.equals(header))
      _bbAttributes.setString("pageHeader", getPersistentPageHeader());
    else
      _bbAttributes.setString("pageHeader", header);
  }

  /**
   * Returns if the form is hidden
   * @return the isHidden
   */
  public boolean getIsHidden()
  {
    return _bbAttributes.getSafeBoolean("isHidden");
  }

  /**
   * Sets if the form is hidden
   * @param isHidden the isHidden to set
   */
  public void setIsHidden(boolean isHidden)
  {
    _bbAttributes.setBoolean("isHidden", isHidden);
  }

  /**
   * Get the steps contained in this form.
   * Loads the Steps if it is not currently.
   * @return the steps.
   */
  public List<Step> getSteps() throws PersistenceException
  {
    if (null == _steps)
    {
      // Steps load once by form id and are sorted by getOrder; a form not yet saved loads by an
      // unset id.
      _steps = StepDbLoader.Default.getInstance().loadByFormId(this.getId());
      _isHeavy = true;
      Comparator<Step> sCmp = new GenericFieldComparator<Step>("getOrder", Step.class);
      Collections.sort(_steps, sCmp);
    }
    return _steps;
  }

  
  /**
   * Set an entire list of Step objects on this Form.
   * This method does not check to see what kind of Step is used 
   * or if the right attributes are set on the Step before 
   * setting it into the Form.
   * 
   * @param steps the steps of this form
   */
  public void setSteps(List<Step> steps) {
    // The list is stored as given, without sorting by order or checking the steps.
    _steps = steps;
    _isHeavy = true;
  }

  /**
   * Adds a step to the form and associates it to this form
   * @param step the step to be added
   */
  public void addStep(Step step) throws PersistenceException
  {
    // The order is the index after appending, so it assumes the list is kept in order; a duplicate
    // step gets the index of its first occurrence.
    getSteps().add(step);
    step.setFormId(getId());
    step.setOrder(getSteps().indexOf(step));
  }

  /**
   * Get the data type associated with this form
   * @return the data type
   */
  public DataType getEntityDataType()
  {
    return EntityTypeRegistryFactory.getInstance().getDataType(_bbAttributes.getString("entityKey"));
  }

  /**
   * Sets the entity type for this form.
   * 
   * This should be set to something from the EntityTypeRegistryFactory
   * @param key key for the entity type
   */
  public void setEntityKey(String key)
  {
    _bbAttributes.setString("entityKey", key);
  }

  /**
   * Gets the key of the entity type this form is associated with.
   * 
   * @return the key for the entity type.
   */
  public String getEntityKey()
  {
    return _bbAttributes.getSafeString("entityKey");
  }

  /**
   * Answers whether or not this form is restricted to a specific unit.
   * 
   * @return whether this form is restricted to a specific unit
   */
  public boolean isUnitRestricted()
  {
    // Uses getBoolean rather than the safe getter; the constructor seeds false.
    return _bbAttributes.getBoolean("unitRestricted");
  }

  /**
   * Denotes whether or not this form is restricted to a specific unit.
   * 
   * @param isUnitRestricted whether or not this form is restricted to a specific unit
   */
  public void setUnitRestricted(boolean isUnitRestricted)
  {
    _bbAttributes.setBoolean("unitRestricted", isUnitRestricted);
  }

  /**
   * Returns whether form restrictions include a hierarchy of units beneath the given unit
   * 
   * @return whether form restrictions include a hierarchy of units beneath the given unit
   */
  public boolean getIncludeChildUnits()
  {
    return _bbAttributes.getBoolean("includeChildUnits");
  }

  /**
   * Denotes whether or not to include a hierarchy of units beneath the given unit when implementing the form restrictions
   * 
   * @param shouldIncludeChildUnits whether or not to include a hierarchy of units beneath the given unit when implementing 
   *    the form restrictions
   */
  public void setIncludeChildUnits(boolean shouldIncludeChildUnits)
  {
    _bbAttributes.setBoolean("includeChildUnits", shouldIncludeChildUnits);
  }

  /**
   * Get the integration key for this form
   * @return the key
   */
  public String getIntegrationKey()
  {
    return _bbAttributes.getSafeString("integrationKey");
  }

  /**
   * Set the integration key for this form
   * @param key the key to be set
   */
  public void setIntegrationKey(String key)
  {
    _bbAttributes.setString("integrationKey", key);
  }

  /**
   * Get the persistent data type for this form object {@link Form#DATA_TYPE}
   * @see blackboard.data.BbObject#getDataType()
   */
  @Override
  public DataType getDataType()
  {

    return DATA_TYPE;

  }

  /**
   * Get the description of this form
   * @return the description (localized if applicable)
   */
  public String getDescription()
  {
    String value = getPersistentDescription();
    String localizedText = LocalizationUtil.getBundleString(Form.RESOURCE_BUNDLE, value);

    return localizedText;
  }
  
  /**
   * Get the persistent description of this form
   * @return the description
   */
  public String getPersistentDescription()
  {
    return _bbAttributes.getSafeString("description");
  }

  /**
   * Set the description of this form
   * @param desc the description to be set
   */
  public void setDescription(String desc)
  {
    String current = getDescription();
    if (current != null && current.equals(desc))
      _bbAttributes.setString("description", getPersistentDescription());
    else
      _bbAttributes.setString("description", desc);
  }

  /**
   * Sets flag for whether this form is system available
   * @param isAvailable whether this form is system available
   */
  public void setIsSystemAvailable(boolean isAvailable) 
  {
    _bbAttributes.setBoolean("isSystemAvailable", isAvailable);
  }
  
  /**
   * Denotes whether this form is system available
   * @return whether this form is system available
   */
  public boolean getIsSystemAvailable()
  {
    return _bbAttributes.getSafeBoolean("isSystemAvailable");
  }
  
  /**
   * Is this object being loaded in a light or heavyweight context?
   * 
   * @return @see {@link Form#_isHeavy}
   */
  public boolean getIsHeavy()
  {
    return this._isHeavy;
  }

  /**
   * Creates a copy of this form with its steps.
   */
  public Form copy(String title, String header, String integrationKey) throws PersistenceException, ValidationException
  {
    return FormUtil.copyHeavyForm(this, title, header, integrationKey);
  }

  /* (non-Javadoc)
   * @see blackboard.data.BbObject#validate()
   */
  @Override
  public void validate() throws ValidationException
  {
    // Every missing value is gathered first so one exception reports all of them at once.
    BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("clp_forms");

    ValidationException validationException = new ValidationException();
    // Checks the localized title, so a stored key resolving to an empty string also fails.
    if (StringUtil.isEmpty(getTitle()))
    {
      String message = bundle.getString("modprop.name.req");
      validationException.addWarning(new ValidationWarning(message));
    }

    if (StringUtil.isEmpty(getPageHeader()))
    {
      String message = bundle.getString("modprop.header.req");
      validationException.addWarning(new ValidationWarning(message));
    }

    if (StringUtil.isEmpty(getIntegrationKey()))
    {
      String message = bundle.getString("modprop.type.req");
      validationException.addWarning(new ValidationWarning(message));
    }

    if (validationException.getWarnings().size() > 0) { throw validationException; }
  }

  
  /* (non-Javadoc)
   * @see blackboard.data.BbObject#persist()
   */
  @Override
  public void persist() throws PersistenceException, ValidationException
  {
    FormUtil.persist(this, null);
  }
  
  public void persistReorder() throws PersistenceException, ValidationException
  {
    FormUtil.persistReorder(this, null);
  }
    
  /**
   * Determine the number of steps and step children on this form.
   * Computed once and cached.
   *
   * @return the number of children on this form.
   */
  public int getNumberChildren() throws PersistenceException
  {
    // Cached after the first count, so steps or children added later are not reflected. Two steps
    // with 3 and 4 children give 2 + 7 = 9.
    if (_numberChildren < 0)
    {
      _numberChildren = 0;
      List<Step> steps = getSteps();
      // Iterate steps
      for (Step s : steps)
      {
        _numberChildren++;
        int childCount = s.getChildren().size();
        _numberChildren += childCount;
      }
    }
    return _numberChildren;
  }
  
  /**
   * Get the last step from the Steps on this form.
   * @return last step on the form, null if no steps
   */
  public Step getLastStep() throws PersistenceException 
  {
    // Called only for its side effect of loading and sorting _steps.
    getSteps();
    if(_steps.size() == 0)
      return null;
    return _steps.get(_steps.size() - 1);
    
  }
  
  /**
   * Get all fields within this form.
   * @return set of attributes found in this form
   */
  @SuppressWarnings("unchecked")
  public Set<AttributeDefinition> getAttributeDefinitions() throws PersistenceException
  {
    if (null == _attributes)
    {
      // An ordered set keeps attributes in step and child order while dropping duplicates.
      _attributes = new ListOrderedSet();
      List<Step> steps = this.getSteps();
      for (Step step : steps)
      {
        // Iterate steps
        List<StepElement> els = step.getChildren();
        for (StepElement el : els)
        {
          // DisplayFields are left out here; they are gathered separately in
          // getRelatedAttributeDefinitions.
          if (el instanceof Field && !(el instanceof DisplayField))
          {
            AttributeDefinition attribute = ((Field) el).getAttribute();
            _attributes.add(attribute);
          }
        }
      }
    }
    return _attributes;
  }

  /**
   * Get the field label associated with the supplied attribute.
   * @param ad The attribute definition find.
   * @return The label or empty string if not found.
   * @throws PersistenceException
   */
  public String getFieldLabel(AttributeDefinition ad) throws PersistenceException
  {
    // Checks only non-display attributes first, though the loop below also matches display fields;
    // the first matching field in step order supplies the label.
    if (containsAttributeDefinition(ad))
    {
      List<Step> steps = this.getSteps();
      for (Step step : steps)
      {
        // Iterate steps
        List<StepElement> els = step.getChildren();
        for (StepElement el : els)
        {
          if (el instanceof Field)
          {
            AttributeDefinition attribute = ((Field) el).getAttribute();
            if (ad.equals(attribute))
            {
              Field f = (Field) el;
              return f.getLabel();
            }
          }
        }
      }
    }
    return "";
  }

  /**
   * Get all related fields within this form.
   * @return set of related attributes found in this form
   */
  public Set<AttributeDefinition> getRelatedAttributeDefinitions() throws PersistenceException
  {
    // Cached like _attributes; steps changed after the first call are not seen.
    if (null == _relatedAttributes)
    {
      _relatedAttributes = new HashSet<AttributeDefinition>();
      List<Step> steps = this.getSteps();
      for (Step step : steps)
      {
        // Iterate steps
        List<StepElement> els = step.getChildren();
        for (StepElement el : els)
        {
          if (el instanceof DisplayField)
          {
            AttributeDefinition attribute = ((DisplayField) el).getAttribute();
            _relatedAttributes.add(attribute);
          }
        }
      }
    }
    return _relatedAttributes;
  }

  /**
   * Does this form contain the specified attribute definition.
   * @param ad The def to find.
   * @return True if contains, false otherwise.
   */
  public boolean containsAttributeDefinition(AttributeDefinition ad) throws PersistenceException
  {
    Set<AttributeDefinition> ads = this.getAttributeDefinitions();
    return ads.contains(ad);
  }

  /**
   * Does this form contain the specified related attribute definition.
   * @param ad The def to find.
   * @return True if contains, false otherwise.
   */
  public boolean containsRelatedAttributeDefinition(AttributeDefinition ad) throws PersistenceException
  {
    return this.getRelatedAttributeDefinitions().contains(ad);
  }
}
