/*
 * Presents a narrowed view of a wrapped DbObjectMap: getMappingList rebuilds the delegate's
 * mapping list on every call. It keeps only mappings whose names are in the field set, or, as an
 * exclusion filter, only those that are not, plus primary-key mappings while primary-key
 * marshalling is on. The marshaller and unmarshallers are built over this wrapper rather than over
 * the delegate.
 */
package blackboard.persist.impl.mapping;

import blackboard.persist.impl.BaseDbMarshaller;
import blackboard.persist.impl.DbBbObjectMapUnmarshaller;
import blackboard.persist.impl.DbMarshaller;
import blackboard.persist.impl.DbUnmarshaller;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class FilteredDbObjectMap extends DbObjectMapWrapper {

  private final String[] _selectFields;

  /**
   * Holds the same names as _selectFields for constant-time lookup, and duplicates in the array
   * collapse here.
   */
  private final HashSet<String> _fieldsHash;

  private boolean _marshallPks;

  private boolean _exclusionFilter;

  public FilteredDbObjectMap(DbObjectMap map, String... selectFields) {

    this(map, true, false, selectFields);
  }

  public FilteredDbObjectMap(DbObjectMap map, boolean marshallPks, String... selectFields) {

    this(map, marshallPks, false, selectFields);
  }

  public FilteredDbObjectMap(DbObjectMap map, boolean marshallPks, boolean isExcluded, String... selectFields) {

    super(map);

    _selectFields = selectFields;
    _marshallPks = marshallPks;

    _fieldsHash = new HashSet<String>();

    for (String field : _selectFields) {
      _fieldsHash.add(field);
    }

    // flag for exclusion filter instead
    _exclusionFilter = isExcluded;
  }

  public String[] getSelectFields() {

    return _selectFields;
  }

  /**
   * Takes effect on the next getMappingList call, because the list is rebuilt each time.
   */
  public void setMarshallPrimaryKeys(boolean value) {

    _marshallPks = value;
  }

  @Override
  public ArrayList<Mapping> getMappingList() {
    ArrayList<Mapping> filteredList = new ArrayList<Mapping>();

    List<Mapping> rawList = getDelegate().getMappingList();

    // we still support the original behavior of filters to be "inclusion" filters by default
    for (Mapping mapping : rawList) {
      boolean inFilter = isMappingInFilter(mapping);

      // Example: with fields {"title"} and mappings id (primary key), title and body, inclusion
      // gives id and title, and exclusion gives id and body. A primary key passes even when the
      // exclusion filter names it. With no fields, inclusion keeps only keys and exclusion keeps
      // everything.
      if ((mapping.getIsPrimaryKey() && _marshallPks) || (_exclusionFilter ? !inFilter : inFilter)) {
        filteredList.add(mapping);
      }
    }
    return filteredList;
  }

  /**
   * for subclasses to test if following filtering rules
   */
  public boolean isMappingInFilter(Mapping mapping) {

    return _fieldsHash.contains(mapping.getName());
  }

  @Override
  public DbMarshaller getMarshaller() {
    return new BaseDbMarshaller(this);
  }

  @Override
  public DbUnmarshaller getUnmarshaller() {
    return new DbBbObjectMapUnmarshaller(this);
  }

  @Override
  public DbUnmarshaller getUnmarshaller(String tableAlias) {
    return new DbBbObjectMapUnmarshaller(this, tableAlias);
  }

}
