/*
 * Before a content item is removed, deletes its group assignments and group attempts when it is
 * group content whose handler is the assignment handler. Any other content is left alone.
 */
package blackboard.platform.coursecontent.impl;

import blackboard.data.content.Content;
import blackboard.data.gradebook.ScoreProviderStrings;
import blackboard.platform.content.event.AbstractContentLifecycleEventListener;
import blackboard.platform.coursecontent.GroupAssignmentManager;
import blackboard.platform.coursecontent.GroupAssignmentManagerFactory;

public class GroupAssignmentContentLifecycleListener extends AbstractContentLifecycleEventListener
{
  /*
   * (non-Javadoc)
   *
   * @see blackboard.platform.content.event.AbstractContentLifecycleEventListener#beforeRemove(blackboard.data.content.Content)
   */
  @Override
  public void beforeRemove(Content content) throws Exception
  {
    // Both checks must hold, and because equals is called on the constant, a null content handler
    // just fails the test instead of throwing.
    if (content.getIsGroupContent() && ScoreProviderStrings.ASSIGNMENT.equals(content.getContentHandler()))
    {
      GroupAssignmentManager gaMgr = GroupAssignmentManagerFactory.getInstance();
      gaMgr.removeGroupAssignmentsAndGroupAttempts(content.getId());
    }
  }
}
