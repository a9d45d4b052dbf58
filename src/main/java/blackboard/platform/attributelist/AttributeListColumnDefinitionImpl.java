/*
 * Holds the stored settings of one attribute list column and resolves them lazily into platform
 * metadata. The entity type registry turns entity keys into DataTypes, and the attribute
 * definition manager turns the attribute name plus attribute entity into a
 * PropertyAttributeDefinition. Each resolved value is cached in a field on first use, so the key
 * and name setters should be called before the first lookup. Reference columns take their name
 * from the list entity's reference attribute that points at the attribute's entity, and labels go
 * through two resource bundles before falling back to the stored label. Identity, equality and
 * hashing all rest on the Id field.
 */
package blackboard.platform.attributelist;

import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.metadata.PropertyAttributeDefinition;
import blackboard.persist.metadata.ReferenceAttribute;
import blackboard.persist.metadata.service.AttributeDefinitionManager;
import blackboard.persist.metadata.service.AttributeDefinitionManagerFactory;
import blackboard.persist.metadata.service.EntityTypeRegistry;
import blackboard.persist.metadata.service.EntityTypeRegistryFactory;
import blackboard.platform.intl.LocalizationUtil;

/**
 * An implementation of the <code>AttributeColumnDefinition</code> interface
 */
public class AttributeListColumnDefinitionImpl implements AttributeColumnDefinition {

  public static final DataType DATA_TYPE = new DataType(AttributeListColumnDefinitionImpl.class);

  private static final String COLUMN_BUNDLE_NAME = "attribute_list_column";
  private static final String ATTRIBUTE_BUNDLE_NAME = "attribute_definition";

  /**
   * Each new instance, including one made by copy, starts with the Id that Id.newId returns at
   * construction; setId replaces it, and equals and hashCode follow whichever is current.
   */
  private Id _id = Id.newId(DATA_TYPE);
  private DataType _entityDataType;
  private String _entityKey;
  private AttributeListTypes.ColumnType _columnType = null;
  private int _position;
  private AttributeListTypes.LockType _lockType;
  private boolean _isPermanent;
  private boolean _isSortable;
  private boolean _initialSort;
  private String _customLabel;
  private Id _parentCollectionId = null;
  private String _attributeName;
  private String _attributeEntityKey;

  /**
   * Filled by getAttributeEntityDataType from the attribute entity key; setAttributeEntityKey does
   * not clear it, nor the cached _attribute built from it.
   */
  private DataType _attributeEntityDataType; //Cache only
  private boolean _reference;
  private PropertyAttributeDefinition _attribute;

  /**
   * Both services are fetched once when the class loads and shared by every instance.
   */
  private static final AttributeDefinitionManager _attributeManager = AttributeDefinitionManagerFactory.getInstance();
  private static final EntityTypeRegistry _entityRegistry = EntityTypeRegistryFactory.getInstance();

  public AttributeListColumnDefinitionImpl() {
  }

  /**
   * Every value goes through its setter; column type and id are not parameters, so the column type
   * stays null and the id stays the one generated at construction.
   */
  public AttributeListColumnDefinitionImpl(String listEntityType, String attributeName, String attributeEntityKey, boolean isReference, boolean isSortable, boolean isPermanent, boolean isInitialSort, int position, AttributeListTypes.LockType lockType, String label, Id parentListId) {

    setParentColumnSetId(parentListId);
    setEntityKey(listEntityType);
    setAttributeName(attributeName);
    setAttributeEntityKey(attributeEntityKey);
    setReference(isReference);
    setSortable(isSortable);
    setPermanent(isPermanent);
    setPosition(position);
    setLockType(lockType);
    setCustomLabel(label);
    setInitialSort(isInitialSort);
  }

  public String getEntityKey() {
    return _entityKey;
  }

  /**
   * @see blackboard.platform.attributelist.ColumnDefinition#getListDataType()
   */
  @Override
  public DataType getListDataType() {
    // Resolved once from the entity key and kept; setEntityKey does not reset it, so a key changed
    // after the first call is not reflected here or in getColumnName.
    if (_entityDataType == null) {
      _entityDataType = _entityRegistry.getDataType(getEntityKey());
    }
    return _entityDataType;
  }

  public Id getParentColumnSetId() {
    return _parentCollectionId;
  }

  public void setParentColumnSetId(Id parentId) {
    _parentCollectionId = parentId;
  }

  public void setEntityKey(String key) {
    _entityKey = key;
  }

  /**
   * @see blackboard.platform.attributelist.ColumnDefinition#isPermanent()
   */
  @Override
  public boolean isPermanent() {
    return _isPermanent;
  }

  public void setPermanent(boolean permanent) {
    _isPermanent = permanent;
  }

  /**
   * @see blackboard.platform.attributelist.ColumnDefinition#isSortable()
   */
  @Override
  public boolean isSortable() {
    return _isSortable;
  }

  public void setSortable(boolean sortable) {
    _isSortable = sortable;
  }

  public void setInitialSort(boolean initial) {
    _initialSort = initial;
  }

  /**
   * @see blackboard.platform.attributelist.ColumnDefinition#isInitialSort()
   */
  @Override
  public boolean isInitialSort() {
    return _initialSort;
  }


  /**
   * @see blackboard.platform.attributelist.ColumnDefinition#getLockType()
   */
  @Override
  public AttributeListTypes.LockType getLockType() {
    return _lockType;
  }

  public void setLockType(AttributeListTypes.LockType type) {
    _lockType = type;
  }

  /**
   * @see blackboard.platform.attributelist.ColumnDefinition#getPosition()
   */
  @Override
  public int getPosition() {
    return _position;
  }

  public void setPosition(int position) {
    _position = position;
  }

  public String getCustomLabel() {
    return _customLabel;
  }

  public void setCustomLabel(String label) {
    _customLabel = label;
  }

  /**
   * @see blackboard.platform.attributelist.ColumnDefinition#getLabel()
   */
  @Override
  public String getLabel() {
    // Lookup order: the custom label as a key in the column bundle; if that yields null or the key
    // itself, the same key in the attribute bundle; any exception drops to null; a null result
    // falls back to the raw custom label. For example, if both lookups fail, the custom label
    // itself is returned.
    String label = null;
    try {
      label = LocalizationUtil.getBundleString(COLUMN_BUNDLE_NAME, getCustomLabel());
      if (label == null || label.equals(getCustomLabel())) {
        label = LocalizationUtil.getBundleString(ATTRIBUTE_BUNDLE_NAME, getCustomLabel());
      }
    }
    catch (Exception e) {
      label = null;
    }

    if (label == null) {
      label = getCustomLabel();
    }

    return label;
  }

  public String getAttributeName() {
    return _attributeName;
  }

  public void setAttributeName(String name) {
    _attributeName = name;
  }

  /**
   * @see blackboard.platform.attributelist.ColumnDefinition#getAttribute()
   */
  @Override
  public PropertyAttributeDefinition getAttribute() {
    // The definition is looked up by attribute entity DataType and attribute name on the first
    // call and cached; later changes to the name or key are not picked up.
    if (_attribute == null) {
      _attribute = _attributeManager.getPropertyDefinition(getAttributeEntityDataType(), _attributeName);
    }
    return _attribute;
  }

  public String getAttributeEntityKey() {
    return _attributeEntityKey;
  }

  public void setAttributeEntityKey(String key) {
    _attributeEntityKey = key;
  }

  public DataType getAttributeEntityDataType() {
    if (_attributeEntityDataType == null) {
      _attributeEntityDataType = _entityRegistry.getDataType(getAttributeEntityKey());
    }
    return _attributeEntityDataType;
  }

  /**
   * @see blackboard.platform.attributelist.ColumnDefinition#isReference()
   */
  @Override
  public boolean isReference() {
    return _reference;
  }

  public void setReference(boolean reference) {
    _reference = reference;
  }

  @Override
  public String getColumnName() {
    // Plain columns use the attribute name directly. Reference columns scan the list entity's
    // reference attributes for the first whose type is the attribute entity's class and prefix its
    // name, e.g. a reference named user of that type and attribute lastName give user.lastName,
    // the dotted form AttributeListItemImpl treats as a reference value.
    if (!isReference()) {
      return getAttributeName();
    }
    else {
      for (ReferenceAttribute refAtt : _attributeManager.getReferenceAttributes(getListDataType())) {
        if (refAtt.type().equals(getAttributeEntityDataType().getTypeClass())) {
          return refAtt.name() + "." + getAttributeName();
        }
      }
      // Reached when no reference attribute of the list entity points at the attribute's entity;
      // toString calls getColumnName and so throws in this case too.
      throw new RuntimeException("Unable to find reference attribute");
    }
  }

  public Id getId() {
    return _id;
  }

  public void setId(Id id) {
    _id = id;
  }



  /**
   * @see blackboard.platform.attributelist.AttributeColumnDefinition#getColumnType()
   */
  @Override
  public AttributeListTypes.ColumnType getColumnType() {
    return _columnType;
  }



  public void setColumnType(AttributeListTypes.ColumnType type) {
    _columnType = type;
  }



  public String getStringImage() {
    return "";
  }

  @Override
  public String toString() {
    StringBuilder buf = new StringBuilder();
    buf.append("[AttributeListColumnDefinitionImpl [");
    buf.append("id: " + getId() + "; ");
    buf.append("entityKey: " + getEntityKey() + "; ");
    buf.append("attributeName: " + getAttributeName() + "; ");
    buf.append("attributeEntityKey: " + getAttributeEntityKey() + "; ");
    buf.append("isReference: " + isReference() + "; ");
    buf.append("columnName: " + getColumnName() + "; ");
    buf.append("columnType: " + getColumnType() + "; ");
    buf.append("position: " + getPosition() + "; ");
    buf.append("lockType: " + getLockType() + "; ");
    buf.append("isPermanent: " + isPermanent() + "; ");
    buf.append("isSortable: " + isSortable() + "; ");
    buf.append("isInitialSort: " + isInitialSort() + "; ");
    buf.append("label: " + getLabel() + "; ");
    buf.append("]");
    return buf.toString();
  }

  /**
   * Returns a copy of this <code>AttributeListColumnDefinitionImpl</code>
   * @return copy of this
   */
  public AttributeListColumnDefinitionImpl copy() {
    // The copy carries the stored settings but not the id, column type or cached lookups; it gets
    // its own newly generated Id and so does not equal this instance.
    return new AttributeListColumnDefinitionImpl(_entityKey, _attributeName, _attributeEntityKey, _reference, _isSortable, _isPermanent , _initialSort, _position, _lockType, _customLabel, _parentCollectionId);
  }

  @Override
  public boolean equals(Object obj) {
    // Equality is by Id only, and only against this concrete class, so two columns with identical
    // settings but different ids are not equal.
    if (obj instanceof AttributeListColumnDefinitionImpl) {
      return ((AttributeListColumnDefinitionImpl)obj).getId().equals(getId());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Derived from the Id alone to stay consistent with equals.
    return 37 * getId().hashCode();
  }
}
