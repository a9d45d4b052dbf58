/*
 * Holds the course id, optional group id and link reference that identify a collaboration object,
 * and lazily loads its gradable item; a non-null group id marks a group collaboration.
 */
package blackboard.platform.collab;

import blackboard.persist.Id;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.impl.GradableItemDAO;
import blackboard.util.StringUtil;

public class CollabObject
{
    private Id courseId;
    private Id groupId;
    private String linkRefId;
    private GradableItem _gradableItem; 

    public CollabObject(final Id courseId, final Id groupId, final String linkRefId)
    {
        this.courseId = courseId;
        this.groupId = groupId;
        this.linkRefId = linkRefId;
    }
    
    public Id getCourseId()
    {
        return courseId;
    }
    public Id getGroupId()
    {
        return groupId;
    }
    public String getLinkRefId()
    {
        return linkRefId;
    }
    public boolean isGroup()
    {
        return (null != getGroupId());
    }
    
    public GradableItem loadGradableItem()
    {
        // Caches only a found item: a null lookup result leaves the field null, so the next call
        // queries again, and an empty linkRefId skips the lookup entirely.
        if ((null == _gradableItem) && StringUtil.notEmpty(linkRefId))
        {
            _gradableItem = GradableItemDAO.get().getGradableItemByCourseIdAndLinkRefId(courseId, linkRefId);
        }
        
        return  _gradableItem;
    }

}
