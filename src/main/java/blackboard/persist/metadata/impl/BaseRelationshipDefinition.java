/*
 * Describes an attribute that links an entity type to other entities through a Relationship, not
 * through a stored column value. It carries the same flags, label, description and status as a
 * property definition. Its definition type is fixed as System, so the custom, core and system
 * checks return constants. Labels and descriptions are resolved through localization bundles.
 * Equality and hashing are computed reflectively over the declared fields, leaving out the cached
 * bundle.
 */
package blackboard.persist.metadata.impl;

import blackboard.persist.DataType;
import blackboard.persist.metadata.AttributeDefinition;
import blackboard.persist.metadata.FileRelationship;
import blackboard.persist.metadata.Relationship;
import blackboard.persist.metadata.RelationshipAttributeDefinition;
import blackboard.persist.metadata.service.EntityTypeRegistryFactory;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.intl.LocalizationUtil;

import java.lang.reflect.Field;
import java.util.Arrays;

public class BaseRelationshipDefinition implements RelationshipAttributeDefinition {

  private String                                     _name;
  private String                                     _description;
  private String                                     _entityDataTypeKey;
  private DataType                                   _dataType;
  private boolean                                    _multiValue;
  private boolean                                    _enumerated;
  private boolean                                    _writable;
  private boolean                                    _userVisible;
  private boolean                                    _systemRequired;
  private boolean                                    _secure;
  private boolean                                    _securable;
  private boolean                                    _external;
  private Status                                     _status;
  private String                                     _label;
  private Relationship<?, ?, ?>                      _relationship;
  /**
   * Holds the clp_forms bundle once getValueTypeLabel first loads it. It is package-private, and
   * equals and hashCode leave it out because it is a cache, not definition data.
   */
  BbResourceBundle                                   _bundle        = null;

  public BaseRelationshipDefinition() {
    // Starts in status Defined, writable, securable and user-visible. Multi-value and external
    // default to false, and no relationship is set.
    _status = Status.Defined;
    _enumerated = Boolean.FALSE;
    _secure = Boolean.FALSE;
    _securable = Boolean.TRUE;
    _systemRequired = Boolean.FALSE;
    _userVisible = Boolean.TRUE;
    _writable = Boolean.TRUE;
  }

  public Relationship<?, ?, ?> getRelationship() {
    return _relationship;
  }

  public void setRelationship(Relationship<?, ?, ?> relationship) {
    _relationship = relationship;
  }

  public String getName() {
    return _name;
  }

  public String getPersistentDescription() {
    return _description;
  }

  public String getDescription() {
    return LocalizationUtil.getBundleString("attribute_definition", getPersistentDescription());
  }

  public String getPersistentLabel() {
    return _label;
  }

  public String getLabel() {
    return LocalizationUtil.getBundleString("attribute_definition", getPersistentLabel());
  }

  /**
   * 
   * @return the relationship type as an internationalized string
   */
  public String getValueTypeLabel() {
    // The bundle is fetched on the first call and reused by later calls on the same instance.
    if (null == _bundle) {
      _bundle = BundleManagerFactory.getInstance().getBundle("clp_forms");
    }
    // File relationships are labelled as attachments. Every other relationship is labelled as a
    // selector, including an unset one, since instanceof is false for null.
    if (_relationship instanceof FileRelationship) {
      return _bundle.getString("listattributes.valuetype.attachment");
    } else {
      return _bundle.getString("listattributes.valuetype.selector");
    }
  }

  public String getTypeString() {
    // getDefinitionType here always returns System, so unless a subclass overrides it this yields
    // "system" and the enumerated flag is never consulted.
    if (getDefinitionType() == DefinitionType.System) {
      return "system";
    } else {
      return isEnumerated() ? "selection" : "simple";
    }
  }

  public void setEntityDataTypeKey(String entityTypeKey) {
    _entityDataTypeKey = entityTypeKey;
    // Key and data type are resolved from each other through the entity type registry; setDataType
    // changes only the data type.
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
    // Only Deprecated makes the definition unavailable. A null status, possible after
    // setStatus(null), throws NullPointerException.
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

  public boolean isExternal() {
    return _external;
  }

  public Status getStatus() {
    return _status;
  }

  public boolean isCustom() {
    // Relationship definitions always report as System, never Custom or Core, matching
    // getDefinitionType.
    return false;
  }

  public boolean isSystem() {
    return true;
  }

  public boolean isCore() {
    return false;
  }

  public DefinitionType getDefinitionType() {
    return DefinitionType.System;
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

  public void setWritable(boolean writable) {
    _writable = writable;
  }

  /**
   * Compares every declared field except the cached _bundle, including _relationship.
   */
  public boolean equals(Object obj) {
    boolean equal = true;
    if (obj != null && obj instanceof BaseRelationshipDefinition) {
      BaseRelationshipDefinition def = (BaseRelationshipDefinition) obj;
      // Field.get reads the private fields without setAccessible because the caller is the
      // declaring class; fields added by a subclass are not included.
      Field[] fields = BaseRelationshipDefinition.class.getDeclaredFields();
      try {
        for (Field field : fields) {
          if ("_bundle".equals(field.getName())) {
            continue;
          }
          Object o = field.get(this);
          Object e = field.get(def);
          // No field here is an array, so each field, the relationship included, is compared with
          // its own equals.
          boolean isArray = (o instanceof Object[] && e instanceof Object[]);
          equal = equal
              && ((o == null) ? (e == null) : (isArray ? Arrays.equals((Object[]) o, (Object[]) e) : o.equals(e)));
        }
      } catch (IllegalArgumentException e) {
        // We really should never get here.
      } catch (IllegalAccessException e) {
        // We really should never get here.
      }
      return equal;
    }
    // null and objects that are not BaseRelationshipDefinition instances are never equal.
    return false;
  }

  /**
   * Combines every declared field except the cached _bundle as 37 * previous + fieldHash, seeded
   * with 23, with null counting
   * as 0.
   */
  public int hashCode() {
    int hashcode = 23;
    try {
      Field[] fields = BaseRelationshipDefinition.class.getDeclaredFields();
      for (Field field : fields) {
        if ("_bundle".equals(field.getName())) {
          continue;
        }
        Object o = field.get(this);
        // A first field hashing 7 gives 23 * 37 + 7 = 858, which is then multiplied by 37 before
        // the next field is added; int overflow wraps.
        hashcode = (37 * hashcode) + ((o == null) ? 0 : o.hashCode());
      }
    } catch (IllegalArgumentException e) {
      // We really should never get here
    } catch (IllegalAccessException e) {
      // We really should never get here
    }
    return hashcode;
  }

  /**
   * @return the userVisible
   */
  public boolean isUserVisible() {
    return _userVisible;
  }

  /**
   * @param userVisible the userVisible to set
   */
  public void setUserVisible(boolean userVisible) {
    _userVisible = userVisible;
  }

}
