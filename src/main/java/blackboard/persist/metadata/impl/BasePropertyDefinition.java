/*
 * Describes one attribute of a persisted entity type and reads or writes that attribute's value on
 * a data object. Setters fill in the descriptive settings: name, label, value type, flags and up
 * to three column names. getValue and setValue choose a path from the definition type. Non-custom
 * definitions try a JavaBean getter or setter found by the attribute name and fall back to the
 * object's BbAttributes bag. Custom definitions go straight to the bag, and the value type then
 * picks which typed BbAttributes accessor is used. Equality, hashing and toString are computed
 * reflectively over the declared fields.
 */
package blackboard.persist.metadata.impl;

import blackboard.base.FormattedText;
import blackboard.data.BbAttributes;
import blackboard.data.IBbObject;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.metadata.AttributeDefinition;
import blackboard.persist.metadata.PropertyAttributeDefinition;
import blackboard.persist.metadata.service.EntityTypeRegistryFactory;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.intl.LocalizationUtil;
import blackboard.util.ReflectionUtil;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Calendar;

public class BasePropertyDefinition implements PropertyAttributeDefinition {

  // Declaration order matters: equals, hashCode and toString walk the declared fields in order.
  private String                                     _tableName;
  private String                                     _name;
  private String                                     _description;
  private String                                     _entityDataTypeKey;
  private DataType                                   _dataType;
  private boolean                                    _multiValue;
  private boolean                                    _enumerated;
  private boolean                                    _writable;
  private boolean                                    _systemRequired;
  private boolean                                    _secure;
  private boolean                                    _securable;
  private boolean                                    _userVisible;
  private ValueType                                  _valueType;
  private boolean                                    _external;
  private Status                                     _status = Status.Defined;
  /**
   * Fixed at three slots, for the first, second and third column name; the array reference never
   * changes, only its elements are replaced.
   */
  private final String                               _columnNames[];
  private Calendar                                   _modifiedDate;
  private Id                                         _id;
  private Calendar                                   _createdDate;
  private String                                     _label;
  private DefinitionType                             _definitionType;
  private EnumeratedAttributeType                    _enumeratedAttributeType;

  /**
   * Although static, it is returned by getDeclaredFields, so equals, hashCode and toString read it
   * too; it is the same for every instance, so it never changes an equality result.
   */
  public static final DataType                       DATA_TYPE = new DataType(BasePropertyDefinition.class);

  /**
   * The Boolean constants are auto-unboxed into the primitive flags. A new definition starts
   * writable, securable and user-visible with status Defined. Multi-value and external keep the
   * primitive default false, and the value and definition types start null.
   */
  public BasePropertyDefinition() {
    _enumerated = Boolean.FALSE;
    _secure = Boolean.FALSE;
    _securable = Boolean.TRUE;
    _systemRequired = Boolean.FALSE;
    _writable = Boolean.TRUE;
    _userVisible = Boolean.TRUE;
    _columnNames = new String[3];
  }

  public String getTableName() {
    return _tableName;
  }

  @Override
  public String getColumnName() {
    return _columnNames[0];
  }

  public void setColumnNames(String[] columnNames) {
    // Copies at most three names. A five-element array fills all slots and its last two entries
    // are ignored. A one-element array replaces only the first column and leaves the second and
    // third as they were. A null array throws NullPointerException.
    for (int i = 0; i < Math.min(columnNames.length, _columnNames.length); i++)
      _columnNames[i] = columnNames[i];
  }

  @Override
  public String[] getColumnNames() {
    // Returns the internal array itself, so a caller writing into it changes this definition and
    // its equality and hash.
    return _columnNames;
  }

  public String getName() {
    return _name;
  }

  public String getPersistentDescription() {
    return _description;
  }

  public String getDescription() {
    // The stored description serves as a key into the attribute_definition bundle;
    // getPersistentDescription gives the raw stored value.
    return LocalizationUtil.getBundleString("attribute_definition", getPersistentDescription());
  }

  public String getPersistentLabel() {
    return _label;
  }

  public String getLabel() {
    return LocalizationUtil.getBundleString("attribute_definition", getPersistentLabel());
  }

  public void setEntityDataTypeKey(String entityTypeKey) {
    _entityDataTypeKey = entityTypeKey;
    // Key and data type are kept in step by resolving one from the other through the entity type
    // registry. setDataType, by contrast, changes only the data type and leaves the key as it was.
    _dataType = EntityTypeRegistryFactory.getInstance().getDataType(entityTypeKey);
  }

  public String getEntityDataTypeKey() {
    return _entityDataTypeKey;
  }

  public void setEntityDataType(DataType dataType) {
    _entityDataTypeKey = EntityTypeRegistryFactory.getInstance().getKey(dataType);
    _dataType = dataType;
  }

  @Override
  public DataType getEntityDataType() {
    return _dataType;
  }

  public boolean isMultiValue() {
    return _multiValue;
  }

  public boolean isEnumerated() {
    return _enumerated;
  }

  public boolean isWritable() {
    return _writable;
  }

  public boolean isAvailable() {
    // Only Deprecated makes a definition unavailable, because compareTo on an enum is zero just
    // for the same constant. A null status throws NullPointerException.
    if (_status.compareTo(Status.Deprecated) == 0) {
      return false;
    }

    return true;
  }

  public boolean isSecure() {
    return _secure;
  }

  public boolean isSecurable() {
    return _securable;
  }

  public boolean isSystemRequired() {
    return _systemRequired;
  }

  public ValueType getValueType() {
    return _valueType;
  }

  public String getTypeString() {
    // System takes precedence over the enumerated flag. Core, Custom and an unset definition type
    // fall through to selection or simple.
    if (getDefinitionType() == DefinitionType.System) {
      return "system";
    } else {
      return isEnumerated() ? "selection" : "simple";
    }
  }

  public boolean isExternal() {
    return _external;
  }

  public DataType getDataType() {
    return DATA_TYPE;
  }

  /**
   * 
   * @return the ValueType as an internationalized string
   */
  public String getValueTypeLabel() {
    // The key is the value type's name in lower case, looked up in the clp_forms bundle;
    // ShortString gives listattributes.valuetype.shortstring. A null value type throws
    // NullPointerException here.
    final String bundleKey = "listattributes.valuetype." + getValueType().toString().toLowerCase();
    BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("clp_forms");
    final String localizedStr = bundle.getString(bundleKey);
    return localizedStr;
  }

  public Status getStatus() {
    return _status;
  }

  public String getColumnName2() {
    return _columnNames[1];
  }

  public String getColumnName3() {
    return _columnNames[2];
  }

  public boolean isCustom() {
    return (_definitionType == DefinitionType.Custom);
  }

  public boolean isCore() {
    return (_definitionType == DefinitionType.Core);
  }

  public boolean isSystem() {
    return (_definitionType == DefinitionType.System);
  }

  public void setDefinitionType(DefinitionType definitionType) {
    this._definitionType = definitionType;
  }

  public DefinitionType getDefinitionType() {
    return this._definitionType;
  }

  public void setColumnName(String columnName) {
    _columnNames[0] = columnName;
  }

  public void setColumnName2(String columnName2) {
    _columnNames[1] = columnName2;
  }

  public void setColumnName3(String columnName3) {
    _columnNames[2] = columnName3;
  }

  public void setDataType(DataType dataType) {
    _dataType = dataType;
  }

  public void setDescription(String description) {
    _description = description;
  }

  public void setEnumerated(boolean enumerated) {
    _enumerated = enumerated;
  }

  public void setExternal(boolean external) {
    _external = external;
  }

  public void setMultiValue(boolean multiValue) {
    _multiValue = multiValue;
  }

  public void setName(String name) {
    _name = name;
  }

  public void setLabel(String label) {
    _label = label;
  }

  public void setSecure(boolean secure) {
    _secure = secure;
  }

  public void setSecurable(boolean securable) {
    _securable = securable;
  }

  public void setSystemRequired(boolean systemRequired) {
    _systemRequired = systemRequired;
  }

  public void setStatus(Status status) {
    _status = status;
  }

  public void setTableName(String tableName) {
    _tableName = tableName;
  }

  public void setValueType(ValueType valueType) {
    _valueType = valueType;
  }

  public void setWritable(boolean writable) {
    _writable = writable;
  }

  public Object getValue(Object dataObject) {

    // Every definition that is not Custom takes the reflective path, including Core, System and
    // one whose type was never set. Custom values live only in BbAttributes, so they need an
    // IBbObject, and any other object is rejected.
    if (!isCustom()) {
      return getCoreAttributeValue(dataObject);
    } else if (dataObject instanceof IBbObject) {
      IBbObject bbObject = (IBbObject) dataObject;
      return getValueUsingBbAttributes(bbObject);
    } else {
      throw new RuntimeException("Error retrieving object value, object of unknown type.");
    }
  }

  private Object getCoreAttributeValue(Object dataObject) throws RuntimeException {
    try {
      // Looks up a JavaBean property named exactly like the attribute. When no readable getter
      // exists, an IBbObject falls back to its BbAttributes bag.
      PropertyDescriptor desc = ReflectionUtil.getPropertyDescriptor(dataObject, getName());
      if (null == desc || desc.getReadMethod() == null) {
        if (dataObject instanceof IBbObject) {
          IBbObject bbObject = (IBbObject) dataObject;
          return getValueUsingBbAttributes(bbObject);
        } else {
          throw new RuntimeException("Unable to reflect or get attribute values for attribute: " + getName());
        }
      } else {
        return desc.getReadMethod().invoke(dataObject);
      }
    } catch (Exception e) {
      // Every failure is rewrapped with the attribute name and entity type, keeping the original
      // as cause. This includes the exception thrown just above and anything thrown by the invoked
      // getter.
      throw new RuntimeException("Error Retrieving object value. For attribute " + getName() + " on entity "
          + this.getEntityDataType(), e);
    }

  }

  private void setCoreAttributeValue(Object dataObject, Object value) throws RuntimeException {
    try {
      PropertyDescriptor desc = ReflectionUtil.getPropertyDescriptor(dataObject, getName());

      if (null == desc || desc.getWriteMethod() == null) {
        if (dataObject instanceof IBbObject) {
          IBbObject bbObject = (IBbObject) dataObject;
          setValueUsingBbAttributes(value, bbObject);
        } else {
          throw new RuntimeException("Unable to reflect or get attribute values for attribute: " + getName());
        }
      } else {
        // Method.invoke throws IllegalArgumentException when a primitive setter receives null, so
        // getSafePrimitiveValue supplies a substitute. For object-typed properties that substitute
        // is still null.
        if (null == value) {
          Object guardedValue = getSafePrimitiveValue(desc);
          desc.getWriteMethod().invoke(dataObject, guardedValue);
        } else {
          desc.getWriteMethod().invoke(dataObject, value);
        }
      }
    } catch (Exception e) {
      throw new RuntimeException("Error Retrieving object value. For attribute " + getName() + " on entity "
          + this.getEntityDataType(), e);
    }

  }

  //Guards against setting a primitive type with null
  private final Object getSafePrimitiveValue(PropertyDescriptor desc) {
    // A substitute comes back only when the value type matches the property's primitive type.
    // ValueType.Integer with an int setter gives BbAttributes.SAFE_INTEGER. ValueType.Integer with
    // a java.lang.Integer setter, or any other value type, leaves null. A null value type throws
    // NullPointerException from the switch.
    Object guardedValue = null;

    switch (getValueType()) {
    case Boolean:
      if (desc.getPropertyType().equals(Boolean.TYPE)) {
        guardedValue = BbAttributes.SAFE_BOOLEAN;
      }
      break;
    case Integer:
      if (desc.getPropertyType().equals(Integer.TYPE)) {
        guardedValue = BbAttributes.SAFE_INTEGER;
      }
      break;
    case Float:
      if (desc.getPropertyType().equals(Float.TYPE)) {
        guardedValue = BbAttributes.SAFE_FLOAT;
      }
      break;
    case Long:
      if (desc.getPropertyType().equals(Long.TYPE)) {
        guardedValue = BbAttributes.SAFE_LONG;
      }
      break;
    default:
      break;
    }

    return guardedValue;

  }

  public void setValue(Object dataObject, Object value) {

    // Routes the same way as getValue: reflection with a BbAttributes fallback for non-custom
    // definitions, BbAttributes directly for Custom ones on an IBbObject.
    if (!isCustom()) {
      setCoreAttributeValue(dataObject, value);
    } else if (dataObject instanceof IBbObject) {
      IBbObject bbObject = (IBbObject) dataObject;
      setValueUsingBbAttributes(value, bbObject);
    } else {
      throw new RuntimeException("Error retrieving object value, object of unknown type.");
    }

  }

  private Object getValueUsingBbAttributes(IBbObject bbObject) {

    BbAttributes atts = bbObject.getBbAttributes();
    // An attribute absent from the bag yields null before any type dispatch, so missing values
    // never reach the typed getters.
    if (atts.getBbAttribute(this.getName()) == null) {
      return null;
    }
    String name = this.getName();
    Object toRet = null;

    // Id, LoadableUserId and LoadableCourseId are read as an Id and never reach the switch below.
    if (isIdValueType()) {
      toRet = atts.getId(name);
    } else {
      switch (getValueType()) {
      case Boolean:
        toRet = atts.getBoolean(name);
        break;
      case Integer:
        toRet = atts.getInteger(name);
        break;
      case Float:
        toRet = atts.getFloat(name);
        break;
      case Long:
        toRet = atts.getLong(name);
        break;
      // UniqueId and every string size share the plain string accessor; no length limit is checked
      // here.
      case UniqueId:
      case TinyString:
      case ShortString:
      case MediumString:
      case LongString:
      case UnlimitedString:
        toRet = atts.getString(name);
        break;
      case FormattedText:
        toRet = atts.getFormattedText(name);
        break;
      // Date, DateTime and Time are all held as a Calendar.
      case Date:
      case DateTime:
      case Time:
        toRet = atts.getCalendar(name);
        break;
      case Enum:
        toRet = atts.getJavaEnum(name);
        break;
      // Any other value type throws IllegalStateException with a message from the clp_forms
      // bundle.
      default:
        throw new IllegalStateException(BundleManagerFactory.getInstance().getBundle("clp_forms")
            .getString("error.valuetype.undefined"));
      }
    }

    return toRet;

  }

  private void setValueUsingBbAttributes(Object value, IBbObject bbObject) {

    BbAttributes atts = bbObject.getBbAttributes();
    String name = this.getName();
    // Unlike the getter, there is no presence check. The value is cast to the Java type that
    // matches the value type, so a value of another class throws ClassCastException. null passes
    // every cast and reaches the typed setter.
    if (isIdValueType()) {
      atts.setId(name, (Id) value);
    } else {
      switch (getValueType()) {
      case Boolean:
        atts.setBoolean(name, (Boolean) value);
        break;
      case Integer:
        atts.setInteger(name, (Integer) value);
        break;
      case Float:
        atts.setFloat(name, (Float) value);
        break;
      case Long:
        atts.setLong(name, (Long) value);
        break;
      case UniqueId:
      case TinyString:
      case ShortString:
      case MediumString:
      case LongString:
      case UnlimitedString:
        atts.setString(name, (String) value);
        break;
      case FormattedText:
        atts.setFormattedText(name, (FormattedText) value);
        break;
      case Date:
      case DateTime:
      case Time:
        atts.setCalendar(name, (Calendar) value);
        break;
      case Enum:
        atts.setJavaEnum(name, (Enum) value);
        break;
      default:
        throw new IllegalStateException(BundleManagerFactory.getInstance().getBundle("clp_forms")
            .getString("error.valuetype.undefined"));
      }
    }

  }

  public boolean equals(Object obj) {
    boolean equal = true;
    if (obj != null && obj instanceof BasePropertyDefinition) {
      BasePropertyDefinition def = (BasePropertyDefinition) obj;
      // Private fields are read without setAccessible because the caller is the declaring class.
      // Only this class's fields are walked, so fields added by a subclass never take part.
      Field[] fields = BasePropertyDefinition.class.getDeclaredFields();
      try {
        for (Field field : fields) {
          // The creation date, modification date and enumerated attribute type are left out, so
          // definitions differing only in these are equal; hashCode skips the same three to stay
          // consistent.
          if (!field.getName().equals("_modifiedDate") && !field.getName().equals("_createdDate")
              && !field.getName().equals("_enumeratedAttributeType")) {
            Object o = field.get(this);
            Object e = field.get(def);
            // Arrays, here the column names, are compared element by element, so two definitions
            // holding separate arrays with equal names still match.
            boolean isArray = (o instanceof Object[] && e instanceof Object[]);
            // Once one field differs, equal stays false for the rest of the loop.
            equal = equal
                && ((o == null) ? (e == null) : (isArray ? Arrays.equals((Object[]) o, (Object[]) e) : o.equals(e)));

          }
        }
      } catch (IllegalArgumentException e) {
        // We really should never get here.
      } catch (IllegalAccessException e) {
        // We really should never get here.
      }
      return equal;
    }
    // null and objects that are not BasePropertyDefinition instances are never equal; subclass
    // instances pass the instanceof test.
    return false;
  }

  public int hashCode() {
    // Starts at 23 and folds each field as 37 * previous + fieldHash, with null counted as 0. Two
    // fields hashing 5 then 0 give (23 * 37 + 5) * 37 + 0 = 856 * 37 = 31672. int overflow simply
    // wraps.
    int hashcode = 23;
    try {
      Field[] fields = BasePropertyDefinition.class.getDeclaredFields();
      for (Field field : fields) {
        Object o = field.get(this);
        if (!field.getName().equals("_modifiedDate") && !field.getName().equals("_createdDate")
            && !field.getName().equals("_enumeratedAttributeType")) {
          boolean isArray = o instanceof Object[];
          // Arrays hash by content through Arrays.hashCode, matching the element-wise comparison
          // in equals.
          hashcode = (37 * hashcode) + ((o == null) ? 0 : (isArray ? Arrays.hashCode((Object[]) o) : o.hashCode()));
        }
      }
    } catch (IllegalArgumentException e) {
      // We really should never get here
    } catch (IllegalAccessException e) {
      // We really should never get here
    }
    return hashcode;
  }

  public Calendar getCreatedDate() {
    return _createdDate;
  }

  public Id getId() {
    return _id;
  }

  public Calendar getModifiedDate() {
    return _modifiedDate;
  }

  public void setCreatedDate(Calendar cCreatedDate) {
    _createdDate = cCreatedDate;
  }

  public void setId(Id iId) {
    _id = iId;
  }

  public void setModifiedDate(Calendar cModifiedDate) {
    _modifiedDate = cModifiedDate;
  }

  public void validate() {
    // do nothing.
  }

  public String toString() {
    StringBuilder buf = new StringBuilder();
    // Begins with Object's class-name-and-hash form, then lists every declared field, including
    // the dates and enumerated attribute type that equals skips, and the static DATA_TYPE. The
    // column-name array prints as its identity, not its contents.
    buf.append(super.toString());
    buf.append("[ ");
    Field[] fields = BasePropertyDefinition.class.getDeclaredFields();
    try {
      for (int i = 0; i < fields.length; i++) {
        Object o = fields[i].get(this);
        buf.append(fields[i].getName()).append("=").append(String.valueOf(o));
        if (i < fields.length - 1) {
          buf.append(", ");
        }
      }
      buf.append("] ");
    } catch (IllegalArgumentException e) {
      // We really should never get here, this is a developer util
    } catch (IllegalAccessException e) {
      // We really should never get here, this is a developer util
    }
    return buf.toString();
  }

  /**
   * @return the enumeratedAttributeType
   */
  public EnumeratedAttributeType getEnumeratedAttributeType() {
    return _enumeratedAttributeType;
  }

  /**
   * @param enumeratedAttributeTypeId the enumeratedAttributeType to set
   */
  public void setEnumeratedAttributeType(EnumeratedAttributeType enumeratedAttributeTypeId) {
    _enumeratedAttributeType = enumeratedAttributeTypeId;
  }

  /**
   * @return if this is user visible or not
   */
  public boolean isUserVisible() {
    return _userVisible;
  }

  /**
   * @param userVisible set if the attribute is user visible
   */
  public void setUserVisible(boolean userVisible) {
    _userVisible = userVisible;
  }

  public boolean isIdValueType() {
    return isIdValueType(getValueType());
  }

  /**
   * True only for Id, LoadableUserId and LoadableCourseId, which BbAttributes reads and writes
   * through its Id accessors. A null value type throws NullPointerException from the switch.
   */
  public static boolean isIdValueType(ValueType valueType) {
    boolean isIdValue = false;
    switch (valueType) {
    case Id:
    case LoadableUserId:
    case LoadableCourseId:
      isIdValue = true;
      break;
    default:
      isIdValue = false;
      break;
    }
    return isIdValue;
  }

}
