/*
 * Works out once, at construction, whether the course content behind a gradable item is
 * restricted, and exposes the two answers as nullable Booleans. A user allowed to edit the
 * course's content gets potentially restricted when the content is missing or unavailable, but
 * never restricted. Other users are restricted exactly when potentially restricted. Both answers
 * stay null when there is no item or content id, or when loading throws KeyNotFoundException.
 */
package blackboard.platform.gradebook2;

import blackboard.data.content.Content;
import blackboard.data.content.ContentManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.content.ContentDbLoader;
import blackboard.platform.coursecontent.CourseContentManagerFactory;

/**
 * Return the restricted flags for our passed in column
 */
public class ColumnContentRestrictedFlags
{
  /**
   * Null means the answer was not determined, which is distinct from false.
   */
  private Boolean _restricted = null;
  private Boolean _potentiallyRestricted = null;

  public ColumnContentRestrictedFlags(GradableItem gradableItem) throws PersistenceException
  {
    if (null != gradableItem)
    {
      Id contentId = gradableItem.getCourseContentId();

      if (null != contentId)
      {
        try
        {
          ContentDbLoader contentDbLoader = ContentDbLoader.Default.getInstance();

          if (CourseContentManagerFactory.getInstance().isAllowedToEditContentOrCourseAreas(gradableItem.getCourseId()))
          {
            // Editors load through loadByIdWithNoARRule, while other users load through
            // loadByIdAndAvailability with true.
            Content content = contentDbLoader.loadByIdWithNoARRule(contentId);

            // null or unavailable content is treated as potentially restricted

            _potentiallyRestricted = (null == content || !ContentManager.checkAvailability(content, true));
            _restricted = false;
          }
          else
          {
            Content content = contentDbLoader.loadByIdAndAvailability(contentId, true);

            // null or unavailable content is treated as restricted

            _potentiallyRestricted = (null == content || !ContentManager.checkAvailability(content, true));
            // For users without edit rights, the two flags always carry the same value.
            _restricted = _potentiallyRestricted;
          }
        }
        catch (KeyNotFoundException e)
        {
          // content wasn't found, couldn't be restricted
        }
      }
    }
  }
  
  public Boolean getRestricted()
  {
    return _restricted;
  }
  
  public Boolean getPotentiallyRestricted()
  {
    return _potentiallyRestricted;
  }
}
