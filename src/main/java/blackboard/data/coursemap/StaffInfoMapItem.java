/*
 * Builds a map tree item for a staff info entry, showing a folder icon for folders and a user icon
 * otherwise. The view and edit URLs are built from the entry id and the course id, and the item is
 * never a lesson.
 */
package blackboard.data.coursemap;

import blackboard.data.content.Link;
import blackboard.data.content.StaffInfo;
import blackboard.data.coursemap.impl.MapItemUtil;
import blackboard.persist.Id;
import blackboard.util.CdnUtil;

/**
 * Map tree MapItem implementation for Staff Info.
 */
public class StaffInfoMapItem extends MapItem
{
  private final StaffInfo _staffInfo;

  public StaffInfoMapItem(final StaffInfo stfInfo, final boolean isAvailable, final Id courseId)
  {
    super(MapItemUtil.getStaffInfoTitle(stfInfo),
        CdnUtil.getCdnURL(stfInfo.getIsFolder() ? "/images/ci/icons/folderopen_ti.gif" : "/images/ci/icons/user_ti.gif"), MapItemUtil
            .getStaffInfoViewUrl(stfInfo.getId(), courseId), MapItemUtil.getStaffInfoEditUrl(stfInfo.getId(), courseId), isAvailable, false);

    _staffInfo = stfInfo;
    // Records a STAFF_INFO link to this entry, which CourseNavigationUtil.getTreeIconForLink maps
    // to the staff info tool icon.
    setLinkInfo(Link.ReferredToType.STAFF_INFO, _staffInfo.getId());
  }

  /**
   * @return staff info object
   */
  public StaffInfo getStaffInfo()
  {
    return _staffInfo;
  }

}
