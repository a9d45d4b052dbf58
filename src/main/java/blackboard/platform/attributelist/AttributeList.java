package blackboard.platform.attributelist;

import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.metadata.AttributeDefinition;
import blackboard.persist.metadata.service.EntityTypeRegistryFactory;

import java.io.Serializable;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * AttributeList is used to store definitions for an attribute list
 */
public class AttributeList {
  public static final DataType DATA_TYPE = new DataType(AttributeList.class);

  private ListId _listId = null;
  private Id _id = null;
  private String _entityKey = null;
  private String _handle = null;
  private AttributeListTypes.ColumnType _type = AttributeListTypes.ColumnType.Customized;
  private final SortedSet<AttributeColumnDefinition> _columns;
  private final HashSet<PermanentColumnDefinition> _hiddenColumns;
  private boolean _customizable = true;

  public AttributeList() {
    this(null, (String) null, null);
  }

  /**
   * Creates a new ColumnSet
   * @param listId id of the containing list
   * @param entityKey entity key of the items displayed by the list
   * @param type type of columns stored in this list
   */
  protected AttributeList(ListId listId, String entityKey, AttributeListTypes.ColumnType type) {
    _entityKey = entityKey;
    _type = type;
    _listId = listId;
    // The handle is only taken from the list id at construction. A later setListId does not change
    // it.
    if (_listId != null) {
      _handle = _listId.getHandle();
    }

    _id = Id.UNSET_ID;
    // Columns are ordered and deduplicated by position alone, so a column whose position equals an
    // existing one is not added and add returns false.
    _columns = new TreeSet<AttributeColumnDefinition>(new ColumnIndexComparator());
    _hiddenColumns = new HashSet<PermanentColumnDefinition>();
  }

  /**
   * Creates a new ColumnSet
   * @param listId id of the containing list
   * @param entityType entityType of the items displayed by the list
   * @param type type of columns stored in this list
   */
  public AttributeList(ListId listId, DataType entityType, AttributeListTypes.ColumnType type) {
    // The entity type is turned into its registry key here, so only the key is stored.
    // getEntityDataType looks the type up again from that key.
    this(listId, EntityTypeRegistryFactory.getInstance().getKey(entityType), type);

  }

  /**
   * Adds a column that cannot be removed from the list
   */
  public void addPermanentColumn(PermanentColumnDefinition column) {
    _hiddenColumns.add(column);
  }

  public boolean addAllPermanentColumns(Collection<? extends PermanentColumnDefinition> c) {
    return _hiddenColumns.addAll(c);
  }

  /**
   * Returns the set of permanent columns
   */
  public Set<PermanentColumnDefinition> getPermanentColumns() {
    // The live set is returned, so changes made by callers affect this list.
    return _hiddenColumns;
  }

  /**
   * Returns the sorted list of attribute columns
   */
  public SortedSet<AttributeColumnDefinition> getColumns() {
    // The live sorted set is returned. Changing a column's position after it is added leaves the
    // set ordered by the old value.
    return _columns;
  }

  public boolean add(AttributeColumnDefinition o) {
    return _columns.add(o);
  }

  public boolean addAll(Collection<? extends AttributeColumnDefinition> c) {
    return _columns.addAll(c);
  }

  /**
   * Only the ordinary columns are cleared. Permanent columns stay.
   */
  public void clear() {
    _columns.clear();
  }

  /**
   * Returns the DataType of the item being listed
   */
  public DataType getEntityDataType() {
    return EntityTypeRegistryFactory.getInstance().getDataType(getEntityKey());
  }

  // getters and setters

  public String getEntityKey() {
    return _entityKey;
  }

  public void setEntityKey(String key) {
    _entityKey = key;
  }

  public AttributeListTypes.ColumnType getType() {
    return _type;
  }

  public void setType(AttributeListTypes.ColumnType type) {
    _type = type;
  }

  public ListId getListId() {
    return _listId;
  }

  public void setListId(ListId id) {
    _listId = id;
  }

  public Id getId() {
    return _id;
  }

  public void setId(Id id) {
    _id = id;
  }

  public void setHandle(String handle) {
    _handle = handle;
  }

  public String getHandle() {
    return _handle;
  }

  /**
   * Returns true if this list can be customized by the user.
   */
  public boolean isCustomizable() {
    return _customizable;
  }

  public void setCustomizable(boolean customizable) {
    _customizable = customizable;
  }


  @Override public String toString() {
    StringBuilder buf = new StringBuilder();
    buf.append("ListColumnSet[");
    buf.append("listId: " + getListId() + "; ");
    buf.append("id: " + getId() + "; ");
    buf.append("entityKey: " + getEntityKey() + "; ");
    buf.append("customizable: " + isCustomizable() + "; ");
    buf.append("type: " + getType() + "; ");
    // This prints each column's toString, which for reference columns resolves the column name and
    // can throw.
    buf.append("columns: " + getColumns() + "; ");
    buf.append("hiddenColumns: " + getPermanentColumns());
    buf.append("]");
    return buf.toString();
  }

  /**
   * Orders nulls before any column, then by ascending position. For positions 3 and 1, the column
   * at 1 sorts first.
   */
  private static final class ColumnIndexComparator implements Comparator<AttributeColumnDefinition>, Serializable {
    private static final long serialVersionUID = -8382363973328438960L;

    @Override public int compare(AttributeColumnDefinition o1, AttributeColumnDefinition o2) {
      if (null == o1) {
        if (null == o2) {
          return 0;
        }
        return -1;
      }
      if (null == o2) {
        return 1;
      }

      // Positions are boxed only to use Integer.compareTo, which avoids the overflow that
      // subtracting two ints could cause.
      Integer o1pos = o1.getPosition();
      Integer o2pos = o2.getPosition();
      return o1pos.compareTo(o2pos);
    }
  }

  /**
   * Returns the set of displayed attributes which do not represent a reference
   */
  public Set<AttributeDefinition> getDisplayedPrimaryAttributes() {
    return getDisplayedAttributes(false);
  }

  /**
   * Returns the set of displayed attributes which represent references
   */
  public Set<AttributeDefinition> getDisplayedReferenceAttributes() {
    return getDisplayedAttributes(true);
  }

  /**
   * A column is chosen when its reference flag equals the argument. Columns that share an
   * attribute definition appear once in the result.
   */
  private Set<AttributeDefinition> getDisplayedAttributes(boolean isReference) {
    HashSet<AttributeDefinition> atts = new HashSet<AttributeDefinition>();
    for (AttributeColumnDefinition column : _columns) {
      if (column.isReference() == isReference) {
        atts.add(column.getAttribute());
      }
    }
    return atts;
  }
}
