package blackboard.platform.spring.web.json;

import com.google.common.base.MoreObjects;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Contains a response model fields for a particular data object. A filter field has its class
 * and the set of fields. These fields are some model for members in data object class. For example,
 * there can be such models "name", "description" etc. and these filters are used for creating a
 * json view.
 */
public class ResponseFilterField
{
  private final Class<?> _filter;
  private final Set<String> _fields;

  public ResponseFilterField(Class<?> filter)
  {
    _fields = new HashSet<String>();
    _filter = filter;
  }

  /**
   * Copy constructor; the field set is copied, so changes to the copy leave the source unchanged.
   */
  public ResponseFilterField(ResponseFilterField sourceField)
  {
    _fields = new HashSet<String>();
    _filter = sourceField.getFilter();
    _fields.addAll(sourceField.getFields());
  }

  public Class<?> getFilter()
  {
    return _filter;
  }

  public String getFilterId()
  {
    return getFilterId(_filter);
  }

  /**
   * Returns the live set, so callers can change this filter's fields through it.
   */
  public Set<String> getFields()
  {
    return _fields;
  }

  public void addField(String field)
  {
    _fields.add(field);
  }

  public void addFields(Collection<String> fields)
  {
    _fields.addAll(fields);
  }

  public void removeField(String field)
  {
    _fields.remove(field);
  }

  /**
   * Equality and hash use only the filter class's canonical name; two instances for one class with
   * different fields count as equal.
   */
  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
    {
      return true;
    }

    if (obj instanceof ResponseFilterField)
    {
      return ((ResponseFilterField)obj).getFilterId().equals(getFilterId());
    }

    return false;
  }

  @Override
  public int hashCode()
  {
    return getFilterId().hashCode();
  }

  @Override
  public String toString()
  {
    return MoreObjects.toStringHelper(this).add("filter", _filter).add("fields", _fields).toString();
  }

  /**
   * Canonical name is null for anonymous or local classes, so equals and hashCode would throw a
   * NullPointerException for them.
   */
  public static String getFilterId(Class<?> filter)
  {
    return filter.getCanonicalName();
  }
}
