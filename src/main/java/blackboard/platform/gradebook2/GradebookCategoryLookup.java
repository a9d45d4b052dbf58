package blackboard.platform.gradebook2;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.security.authentication.BbSecurityException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Utility class for reading Gradebook Categories.
 *
 * This class reads the gradebook categories at course context and caches into an internal map.
 * Once GradebookCategoryLookup object is constructed, it can be used to get all categories associated with the
 * course.
 *
 */
public class GradebookCategoryLookup
{
  private Id _courseId;

  private Map<Id, GradebookType> _categoryIdToCategoryMap;

  /**
   * This is a context attributed key, when stored into context, be prefixed with course Id so that
   *  all categories under one course can be retrieved with a given course Id.
   */
  private static final String GRADEBOOK_CATEGORY_CONTEXT_KEY = "GradebookCategoryContextKey";

  /**
   * Constructor, this internally retrieves all categories under the specified course.
   *
   * @param courseId
   * @throws KeyNotFoundException if course id is not valid
   * @throws PersistenceException unable to get category
   * @throws PersistenceRuntimeException unable to get category
   * @throws BbSecurityException
   */
  public GradebookCategoryLookup(Id courseId) throws KeyNotFoundException, PersistenceException, PersistenceRuntimeException,
      BbSecurityException
  {
    _courseId = courseId;
    initGradebookCategories();
  }

  /**
   * Get a category object by category Id.
   *
   * @param id
   * @return return category object
   */
  public GradebookType getGradebookCategoryById(Id id)
  {
    return _categoryIdToCategoryMap.get(id);
  }

  /**
   * Get all categories of course with given Id.
   *
   * Once read from database, the categories are cached into context.
   *
   * @throws PersistenceRuntimeException
   * @throws BbSecurityException
   * @throws KeyNotFoundException
   */
  @SuppressWarnings("unchecked")
  private void initGradebookCategories() throws PersistenceRuntimeException, BbSecurityException, KeyNotFoundException
  {
    Context context = ContextManagerFactory.getInstance().getContext();

    // The key embeds the course id, so each course gets its own cached map within the same
    // context.
    String contextKey = GRADEBOOK_CATEGORY_CONTEXT_KEY + _courseId.toExternalString();

    // The attribute holds a map shared by every lookup for this course in the context, so changes
    // to it are visible to all of them.
    _categoryIdToCategoryMap = (Map<Id, GradebookType>) context.getAttribute(contextKey);

    if (_categoryIdToCategoryMap == null)
    {
      _categoryIdToCategoryMap = new HashMap<Id, GradebookType>();

      // Categories are read without the security check, so building a lookup does not depend on
      // the current user's gradebook rights.
      List<GradebookType> gradebookCategories = GradebookManagerFactory.getInstanceWithoutSecurityCheck()
          .getGradebookTypeForCourse(_courseId);
      // If two categories share an id, the later one replaces the earlier in the map.
      for (GradebookType gradebookCategory : gradebookCategories)
      {
        _categoryIdToCategoryMap.put(gradebookCategory.getId(), gradebookCategory);
      }
      // An empty course still caches an empty map, so the database is not queried again within
      // this context.
      context.setAttribute(contextKey, _categoryIdToCategoryMap);
    }

  }
}
