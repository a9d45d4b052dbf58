package blackboard.platform.contentsystem.manager;

import blackboard.persist.Id;
import blackboard.platform.contentsystem.data.CSResourceLink;
import blackboard.platform.contentsystem.data.Resource;

/**
 * Encapsulates the search criteria for loading all the linked resources for a course.
 * <p>
 * It will not include any resources that have private store type.
 *
 */
public class CourseLinkedResourceSearch
{
  private final Id _courseId;
  private Resource.Type _type;

  /**
   * Constructor. Default type is null, which means all resource types.
   * @param courseId
   */
  public CourseLinkedResourceSearch(Id courseId)
  {
    _courseId = courseId;
    // Null type means all resource types; the link search built below does not use it.
    _type = null;
  }

  /**
   * @return the course id.
   */
  public Id getCourseId()
  {
    return _courseId;
  }

  /**
   * @return the resource type.
   */
  public Resource.Type getType()
  {
    return _type;
  }

  /**
   * @param type the resource type, defaults to null,  which means all resource types.
   */
  public void setType(Resource.Type type)
  {
    _type = type;
  }

  /**
   * Builds a {@link ResourceLinkSearch} for the public resource links of the course, ordered by resource id and
   * then by version, newest first.
   *
   * @return the search criteria.
   */
  public ResourceLinkSearch buildResourceLinkSearch()
  {
    ResourceLinkSearch linkSearch = new ResourceLinkSearch(_courseId);
    // Public storage only, matching the class contract that private links are excluded.
    linkSearch.setStorageType(CSResourceLink.StorageType.PUBLIC);
    linkSearch.addOrderBy(new ResourceLinkSearch.OrderBy(ResourceLinkSearch.OrderByField.ResourceId, true));
    // Newest version first within each resource id; the third argument is passed as the nulls-last
    // flag to the query ordering.
    linkSearch.addOrderBy(new ResourceLinkSearch.OrderBy(ResourceLinkSearch.OrderByField.Version, false, false));
    return linkSearch;
  }
}
