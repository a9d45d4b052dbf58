/*
 * Holds one row of an attribute list as a map from column name to value, tagged with the DataType
 * of the listed entity. Values are added with addValue and read back through an unmodifiable view,
 * with the row's id taken from the id key. The two getValuesAsObject methods rebuild entity
 * instances from the map by reflection: plain keys fill a new instance of the base type, and keys
 * of the form referenceName.attribute fill a new instance of the referenced type.
 */
package blackboard.platform.attributelist;

import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.metadata.PropertyAttributeDefinition;
import blackboard.persist.metadata.ReferenceAttribute;
import blackboard.persist.metadata.service.AttributeDefinitionManager;
import blackboard.persist.metadata.service.AttributeDefinitionManagerFactory;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class AttributeListItemImpl implements AttributeListItem {
  private final Map<String, Object> _valueMap;
  private final DataType _dataType;

  public AttributeListItemImpl(DataType dataType) {
    _valueMap = new HashMap<String, Object>();
    _dataType = dataType;
  }

  @Override
  public Id getBaseObjectId() {
    // Returns null when no id key was added; a value of another type under that key fails the
    // cast.
    return (Id) _valueMap.get("id");
  }

  @Override
  public String toString() {
    StringBuilder buf = new StringBuilder();
    buf.append("AttributeListItemImpl[");
    for (final Map.Entry<String, Object> entry : _valueMap.entrySet()) {
      final String colName = entry.getKey();
      buf.append(colName + ": " + entry.getValue() + ", ");
    }
    buf.append("]");
    return buf.toString();
  }

  /**
   * Returns list of values contained in this item
   * @return Map of string,object where string is an attribute name and object is the corresponding value
   */
  @Override
  public Map<String, Object> getValues() {
    // The view is read-only but live, so values added later with addValue show up in it and in
    // getAttributeNames.
    return Collections.unmodifiableMap(_valueMap);
  }

  @Override
  public Set<String> getAttributeNames() {
    return getValues().keySet();
  }

  public void addValue(String key, Object value) {
    _valueMap.put(key, value);
  }

  @Override
  public DataType getBaseDataType() {
    return _dataType;
  }

  @Override
  public Object getValuesAsObject() {
    try {
      final AttributeDefinitionManager adm = AttributeDefinitionManagerFactory.getInstance();
      // Requires the base type to have an accessible no-argument constructor; the reflective
      // failures are rethrown unchecked.
      final Object instance = _dataType.getTypeClass().newInstance();
      for (Map.Entry<String, Object>  entry : _valueMap.entrySet()) {
        final String key = entry.getKey();
        // Keys containing a dot or hash are skipped, which leaves out reference columns of the
        // form name.attribute; null values are skipped too, so those properties keep the
        // instance's defaults.
        if (!key.contains(".") && !key.contains("#")) {
          final PropertyAttributeDefinition definition = adm.getPropertyDefinition(_dataType, key);
          final Object value = entry.getValue();
          if (value != null) {
            definition.setValue(instance, value);
          }
        }
      }
      return instance;
    }
    catch (InstantiationException e) {
      throw new RuntimeException("Unable to instanciate object", e);
    }
    catch (IllegalAccessException e) {
      throw new RuntimeException("Unable to instanciate object", e);
    }
  }

  @Override
  public Object getValuesAsObject(String referenceIdAttributeName) {
    try {
      final AttributeDefinitionManager adm = AttributeDefinitionManagerFactory.getInstance();
      DataType dataType = null;
      // Finds the reference attribute of the base type by name; its type becomes the class to
      // instantiate, and an unknown name throws.
      for (ReferenceAttribute refAtt : adm.getReferenceAttributes(_dataType)) {
        if (refAtt.name().equals(referenceIdAttributeName)) {
          dataType = new DataType(refAtt.type());
          break;
        }
      }
      if (dataType == null) {
        throw new RuntimeException("Unknown reference attribute: " + referenceIdAttributeName);
      }
      final Object instance = dataType.getTypeClass().newInstance();
      for (Map.Entry<String, Object>  entry : _valueMap.entrySet()) {
        final String key = entry.getKey();
        if (key.startsWith(referenceIdAttributeName + ".")) {
          // Strips the reference prefix at the first dot, so user.lastName sets lastName on the
          // referenced instance.
          final String attName = key.substring(key.indexOf('.') + 1);
          final PropertyAttributeDefinition definition = adm.getPropertyDefinition(dataType, attName);
          final Object value = entry.getValue();
          if (value != null) {
            definition.setValue(instance, value);
          }
        }
      }
      return instance;
    }
    catch (InstantiationException e) {
      throw new RuntimeException("Unable to instanciate object", e);
    }
    catch (IllegalAccessException e) {
      throw new RuntimeException("Unable to instanciate object", e);
    }
  }
}
