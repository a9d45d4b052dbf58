/*
 * Maps a content item to its gradable item and back. getGradableItem looks the item up by content
 * id through GradableItemDAO, and getContent loads the content named by the item's course content
 * id.
 */
package blackboard.platform.coursecontent.impl;

import blackboard.data.content.Content;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.content.ContentDbLoader;
import blackboard.platform.coursecontent.AssignmentManager;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.impl.GradableItemDAO;

public class AssignmentManagerImpl implements AssignmentManager
{
  @Override
  public GradableItem getGradableItem(Id contentId)
  {
    return GradableItemDAO.get().loadByContentId(contentId);
  }

  @Override
  public Content getContent(GradableItem gradableItem)
  {
    try
    {
      return ContentDbLoader.Default.getInstance().loadById(gradableItem.getCourseContentId());
    }
    catch (PersistenceException e)
    {
      // getContent declares no checked exception, so a failed load leaves as
      // PersistenceRuntimeException.
      throw new PersistenceRuntimeException(e);
    }
  }
}
