package blackboard.platform.forms;

import blackboard.persist.DataType;
import blackboard.persist.impl.mapping.EnumValueMapping;
import blackboard.persist.impl.mapping.EnumValueMappingHelper;
import blackboard.persist.metadata.AttributeDefinition;
import blackboard.persist.metadata.EnumeratedAttributeDefinition;
import blackboard.persist.metadata.service.AttributeDefinitionManagerFactory;
import blackboard.persist.metadata.service.EntityTypeRegistryFactory;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.intl.LocalizationUtil;
import blackboard.util.StringUtil;

/**
 * Object used to hold information about a field used in the Form system.
 */
public abstract class Field extends StepElement
{
  private static final long serialVersionUID = 5508912309919023808L;

  /**
   * Shared by every subclass; getDataType returns this rather than a per-subclass type, so all
   * field kinds persist as one entity.
   */
  public static final DataType DATA_TYPE = new DataType(Field.class);
  public static final String TYPE = "FIELD";
  
  public static final String RESOURCE_BUNDLE = "field";

  private static final int DEFAULT_WIDTH = 30;
  private static final int DEFAULT_HEIGHT = 1;

  public static final int TINY_STRING_MAX = 50;
  public static final int SHORT_STRING_MAX = 100;
  public static final int UNIQUE_ID_MAX = 256;
  public static final int MEDIUM_STRING_MAX = 255;
  public static final int LONG_STRING_MAX = 1000;
  
  /**
   * The attribute definition object on which this field is based.
   */
  private AttributeDefinition _attribute;

  /**
   * Create a new field
   */
  public Field()
  {
    super();
    
    // Every key is seeded here so later getters find an entry, including null strings that the
    // safe getters read back.
    _bbAttributes.setString("AttributeEntityType", null);
    _bbAttributes.setString("AttributeName", null);
    _bbAttributes.setInteger("Cols", Field.DEFAULT_WIDTH);
    _bbAttributes.setString("Help", null);
    _bbAttributes.setBoolean("IsBbRequired", false);
    _bbAttributes.setBoolean("IsHidden", false);
    _bbAttributes.setBoolean("IsRequired", false);
    _bbAttributes.setBoolean("IsWritable", false);
    _bbAttributes.setString("Label", null);
    _bbAttributes.setString("defaultValue", null);
    _bbAttributes.setInteger("Rows", DEFAULT_HEIGHT);
  
    // Calls the abstract getFieldType from the constructor; overrides run before subclass
    // initialisers, so they must return a constant.
    _bbAttributes.setObject("fieldType", getFieldType());

  }

  /**
   * Retrieve the attribute name this field uses.
   * @return the attribute name this field uses.
   */
  public String getAttributeName()
  {
    return _bbAttributes.getSafeString("AttributeName");
  }

  /**
   * Set the attribute name for this field.
   * 
   * @param attrName the attribute name for this field.
   */
  public void setAttributeName(String attrName)
  {
    _bbAttributes.setString("AttributeName", attrName);
  }
  
  /**
   * Get the default value associated with this field.
   * 
   * @return The default value.
   */
  public String getDefaultValue()
  {
    String def = _bbAttributes.getSafeString("defaultValue");
    // A default value is only returned for enumerated attributes; for any other attribute, or an
    // empty stored value, the result is null.
    if (StringUtil.notEmpty(def) && getAttribute() instanceof EnumeratedAttributeDefinition)
    {
      EnumeratedAttributeDefinition.EnumeratedValue enumValue = ((EnumeratedAttributeDefinition)getAttribute()).fromEnumValue(def);
      // An enum entry that is missing or not available yields null rather than the stored raw
      // value.
      if (null != enumValue && enumValue.isAvailable())
        return enumValue.getExternalString();
    }
    return null;
  }
  
  /**
   * Sets the default value for this field
   * @param defaultVal the default value for this field
   */
  public void setDefaultValue(String defaultVal)
  {
    _bbAttributes.setString("defaultValue", defaultVal);
  }

  /**
   * Get the attribute entity type this field uses.
   * @return the attribute entity type this field uses.
   */
  public String getAttributeEntityType()
  {
    return _bbAttributes.getSafeString("AttributeEntityType");
  }

  /**
   * Set the attribute entity type for this field.
   * 
   * @param attrEntityType the attribute entity type for this field.
   */
  public void setAttributeEntityType(String attrEntityType)
  {
    _bbAttributes.setString("AttributeEntityType", attrEntityType);
  }

  /**
   * Get whether this field is secured
   * @return whether this field is secure or not.
   */
  public boolean getIsSecured()
  {
    // Resolves the attribute through getAttribute, loading it lazily when needed.
    return getAttribute().isSecure();
  }

  /**
   * Get whether this field can be written.
   * @return whether this field can be written.
   */
  public boolean getIsWritable()
  {
    // writable only if allowed here and the attribute itself is internal and writable
    return _bbAttributes.getSafeBoolean("IsWritable") && !getAttribute().isExternal() && getAttribute().isWritable();
  }

  /**
   * This provides the writability based on the bb attribute, without
   * any additional external or readonly attribute checks.
   *
   * @return the stored writable flag
   */
  public boolean getIsWritableOverride()
  {
    // Reads the stored flag alone; getIsWritable also requires an internal, writable attribute.
    return _bbAttributes.getSafeBoolean("IsWritable");
  }


  public void setIsWritableOverride(boolean writable)
  {
    _bbAttributes.setBoolean("IsWritable", writable);
  }


  /**
   * Get whether this field is bb required.
   * @return whether this field is bb required.
   */
  public boolean getIsBbRequired()
  {
    return _bbAttributes.getSafeBoolean("IsBbRequired");
  }
  
  /**
   * Set whether this field is BbRequired
   * @param isBbRequired is the field required
   */
  public void setIsBbRequired(boolean isBbRequired)
  {
    _bbAttributes.setBoolean("IsBbRequired", isBbRequired);
  }

  /**
   * Get the label associated with this field.
   * @return the label associated with this field.
   */
  public String getLabel()
  {
    return LocalizationUtil.getBundleString(Field.RESOURCE_BUNDLE, getPersistentLabel());
  }
  
  /**
   * Get the persistent field label.
   * @return the persistent label value.
   */
  public String getPersistentLabel()
  {
    return _bbAttributes.getSafeString("Label");
  }

  /**
   * Set the label for this field.
   * 
   * @param strLabel the label for this field.
   */
  public void setLabel(String strLabel)
  {
    // If the new text equals what the current label resolves to, the stored key is kept instead of
    // the resolved text, so a localized label stays a bundle key.
    String current = getLabel();
    if (current != null && current.equals(strLabel))
      _bbAttributes.setString("Label", getPersistentLabel());
    else
      _bbAttributes.setString("Label", strLabel);
  }

  /**
   * Get whether his field in required.
   * @return whether his field in required.
   */
  public boolean getIsRequired()
  {
    return _bbAttributes.getSafeBoolean("IsRequired");
  }

  /**
   * Gets whether the field is hidden or not
   * @return is the field hidden
   */
  public boolean getIsHidden()
  {
    return _bbAttributes.getSafeBoolean("IsHidden");
  }


  public void setIsHidden(boolean isHidden)
  {
    _bbAttributes.setBoolean("IsHidden", isHidden);
  }
  
  
  /**
   * Sets whether this field is required.
   * 
   * @param isRequired is this field required.
   */
  public void setIsRequired(boolean isRequired)
  {
    _bbAttributes.setBoolean("IsRequired", isRequired);
  }

  /**
   * Retrieve the help string for this field.
   * @return the help string for this field.
   */
  public String getHelp()
  {
    return LocalizationUtil.getBundleString(Field.RESOURCE_BUNDLE, getPersistentHelp());
  }
  
  /**
   * Retrieve the help string for this field DB representation.
   * @return the help string for this field DB representation.
   */
  public String getPersistentHelp()
  {
    String help = _bbAttributes.getSafeString("Help");
    return help;
  }
  
  /**
   * Set the help text for this field.
   * 
   * @param strHelp the help text for this field.
   */
  public void setHelp(String strHelp)
  {
    // Same rule as setLabel: text equal to the resolved help keeps the stored bundle key.
    String current = getHelp();
    if (current != null && current.equals(strHelp))
      _bbAttributes.setString("Help", getPersistentHelp());
    else
      _bbAttributes.setString("Help", strHelp);
  }

  /**
   * Retrieve the number of columns this field can take up.
   * 
   * @return the number of columns this field can take up.
   */
  public int getCols()
  {
    // Uses getInteger, not a safe getter; the constructor seeds 30 columns and 1 row so a new
    // field has values.
    return _bbAttributes.getInteger("Cols");
  }

  /**
   * Set the maximum number of columns this field can take up.
   * 
   * @param cols the maximum number of columns this field can take up.
   */
  public void setCols(int cols)
  {
    _bbAttributes.setInteger("Cols", cols);
  }

  /**
   * Get the number of rows this field can take up.
   * 
   * @return the number of rows this field can take up.
   */
  public int getRows()
  {
    return _bbAttributes.getInteger("Rows");
  }

  /**
   * Set the maximum number of rows this field can take up.
   * 
   * @param rows the maximum number of rows this field can take up.
   */
  public void setRows(int rows)
  {
    _bbAttributes.setInteger("Rows", rows);
  }

  /**
   * Retrieve the attribute definition for this field.
   * @return an attribute definition.
   */
  public AttributeDefinition getAttribute()
  {
    // Lazily resolved from the stored entity type key and attribute name, then cached; later
    // changes to those names do not refresh it.
    if (null == _attribute)
    {
      DataType dt = EntityTypeRegistryFactory.getInstance().getDataType(getAttributeEntityType());
      _attribute = AttributeDefinitionManagerFactory.getInstance().getDefinition(dt, getAttributeName());
    } 
    return _attribute;
  }

  /**
   * Set the attribute definition this field will use.
   * @param attribute an attribute definition.
   */
  public void setAttribute(AttributeDefinition attribute)
  {
    // The argument must be non-null: its name and entity type key are copied into the persisted
    // attributes.
    _attribute = attribute;
    setAttributeName(_attribute.getName());
    setAttributeEntityType(EntityTypeRegistryFactory.getInstance().getKey(
        _attribute.getEntityDataType()));
  }

  /**
   * Check if this field is related
   * @return true if this field is a DisplayField, false otherwise
   */
  public boolean isRelated()
  {
    // Related means exactly a DisplayField; Form uses DisplayField elements to collect related
    // attributes.
    return getFieldType().equals(FieldType.DisplayField);
  }

  /**
   * Retrieve the title used in the interface when adding fields to a form step
   * @return the title used in the interface when adding fields to a form step.
   */
  public String getAttributeEntityLabel()
  {
    BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("clp_forms");
    if (isRelated())
    {
      // The entity type key doubles as the bundle key for the type label, e.g. the label and
      // attribute name fill "fieldprop.field.attrlabel".
      String typeLabel = bundle.getString(getAttributeEntityType());
      return bundle.getString("fieldprop.field.attrlabel", typeLabel, getAttributeName());
    } else
    {
      return getAttributeName();
    }
  }


  /**
   * Returns the persistent datatype for the Field class.
   */
  @Override
  public DataType getDataType()
  {
    return Field.DATA_TYPE;
  }

  /**
   * Retrieves the field type. This is overriden in the individual instances and tells
   * exactly what type of object the field is.
   * @return the type of this field
   */
  public abstract FieldType getFieldType();


  /**
   * A type safe enumerated type that defines the type of field this is
   *
   */
  @EnumValueMapping(values = {"InputText", "Select", "SelectBox", "SpellcheckedText", "TextArea", "InputHidden", "Date", "Boolean", "Integer", "Float", "Long", "DisplayField", "RadioGroup", "Picker", "MultiTypedPicker", "Time", "FilePicker", "DateTime", "SelectCourse", "SelectUser", "StringPicker"})
  public enum FieldType
  {
    InputText("blackboard.platform.forms.InputText"),
    Select("blackboard.platform.forms.Select"),
    SelectBox("blackboard.platform.forms.SelectBox"),
    SpellcheckedText("blackboard.platform.forms.SpellcheckedText"),
    TextArea("blackboard.platform.forms.TextArea"),
    InputHidden("blackboard.platform.forms.InputHidden"),
    Date("blackboard.platform.forms.InputDate"),
    Boolean("blackboard.platform.forms.InputBoolean"),
    Integer("blackboard.platform.forms.InputInteger"),
    Float("blackboard.platform.forms.InputFloat"),
    Long("blackboard.platform.forms.InputLong"),
    DisplayField("blackboard.platform.forms.DisplayField"),
    RadioGroup("blackboard.platform.forms.RadioGroup"),
    Picker("blackboard.platform.forms.Picker"),
    MultiTypedPicker("blackboard.platform.forms.MultiTypedPicker"),

    Time("blackboard.platform.forms.InputTime"),
    FilePicker("blackboard.platform.forms.FilePicker"),
    DateTime("blackboard.platform.forms.InputDateTime"),

    SelectCourse("blackboard.platform.forms.SelectCourse"),
    SelectUser("blackboard.platform.forms.SelectUser"),
    StringPicker("blackboard.platform.forms.StringPicker"),
    ;

    private String _fieldClass;

    private FieldType(String className)
    {
      _fieldClass = className;

    }

    public String getFieldClass()
    {
      return _fieldClass;
    }

    public String getTypeString()
    {
      return EnumValueMappingHelper.getMapping(this);
    }

  }

  /**
   * Override the clone operation
   */
  @Override
  public Object clone()
  {

    // A cached attribute is re-applied, which also rewrites the name and entity type from it;
    // otherwise the copied name and entity type are kept for lazy resolution.
    Field obj = (Field)super.clone();
    if (null != _attribute)
      obj.setAttribute(_attribute);
    return obj;
  }


  /**
   * @see blackboard.platform.forms.StepElement#getType()
   */
  @Override
  public String getType()
  {
    return Field.TYPE;
  }



}
