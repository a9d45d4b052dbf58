/*
 * Holds the criteria for a resource link search: course Id, resource id and version are fixed at
 * construction, while storage type, the course-id-not-null flag and the sort list can be set
 * afterward. Two constructors pass null for the fields they don't take to the three-argument
 * constructor, so any unset criterion reads back as null.
 */
package blackboard.platform.contentsystem.manager;

import blackboard.persist.Id;
import blackboard.platform.contentsystem.data.CSResourceLink;

import java.util.ArrayList;
import java.util.List;

public class ResourceLinkSearch
{
  /**
   * Each constant carries a field-name string that getName returns, e.g. ResourceId gives
   * "resourceId".
   */
  public enum OrderByField
  {
    CourseId("courseId"), ResourceId("resourceId"), Version("version");

    private String _name;

    private OrderByField(String name)
    {
      _name = name;
    }

    public String getName()
    {
      return _name;
    }
  }

  public static class OrderBy
  {
    private final OrderByField _orderByField;
    private final boolean _isAscending;
    /**
     * A Boolean rather than boolean so that null can mean no nulls placement was chosen; the
     * two-argument constructor leaves it null.
     */
    private final Boolean _nullsLast;

    public OrderBy(OrderByField orderByField,
        boolean isAscending)
    {
      this(orderByField, isAscending, null);
    }

    public OrderBy(OrderByField orderByField,
        boolean isAscending,
        Boolean nullsLast)
    {
      _orderByField = orderByField;
      _isAscending = isAscending;
      _nullsLast = nullsLast;
    }

    public OrderByField getOrderByField()
    {
      return _orderByField;
    }

    public boolean isAscending()
    {
      return _isAscending;
    }

    public Boolean getNullsLast()
    {
      return _nullsLast;
    }

  }

  private final Id _courseId;
  private final String _resourceId;
  private final Integer _version;
  private CSResourceLink.StorageType _storageType = null;
  /**
   * Sort entries keep the order addOrderBy was called in, and duplicates are kept.
   */
  private List<OrderBy> _orderBys = new ArrayList<>();
  /**
   * Defaults to false, so the flag applies only after setCourseIdNotNull(true).
   */
  private boolean _courseIdNotNull = false;

  public ResourceLinkSearch(String resourceId, Integer version)
  {
    this(null, resourceId, version);
  }

  /**
   * Searches by course alone; resource id and version stay null.
   */
  public ResourceLinkSearch(Id courseId)
  {
    this(courseId, null, null);
  }

  public ResourceLinkSearch(Id courseId, String resourceId, Integer version)
  {
    _courseId = courseId;
    _resourceId = resourceId;
    _version = version;
  }

  public Id getCourseId()
  {
    return _courseId;
  }

  public String getResourceId()
  {
    return _resourceId;
  }

  public Integer getVersion()
  {
    return _version;
  }

  public CSResourceLink.StorageType getStorageType()
  {
    return _storageType;
  }

  public void setStorageType(CSResourceLink.StorageType storageType)
  {
    _storageType = storageType;
  }

  public void addOrderBy(OrderBy orderBy)
  {
    _orderBys.add(orderBy);
  }

  /**
   * Returns the internal list itself, not a copy, so changes made through it alter this search's
   * ordering.
   */
  public List<OrderBy> getOrderBys()
  {
    return _orderBys;
  }

  public boolean getCourseIdNotNull()
  {
    return _courseIdNotNull;
  }
  public void setCourseIdNotNull(boolean courseIdNotNull)
  {
    _courseIdNotNull = courseIdNotNull;
  }
}
