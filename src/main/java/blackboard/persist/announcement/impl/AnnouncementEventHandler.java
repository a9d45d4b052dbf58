/*
 * Callback contract for handlers registered under EXTENSION_POINT, told when an announcement is
 * added, updated or removed. Removal passes only the id.
 */
package blackboard.persist.announcement.impl;

import blackboard.data.announcement.Announcement;
import blackboard.persist.Id;
import blackboard.platform.events.EventHandler;

public interface AnnouncementEventHandler extends EventHandler
{
  public static final String EXTENSION_POINT = "blackboard.platform.announcementEventHandler";

  void announcementUpdated(Announcement updatedAnnouncement);

  void announcementAdded(Announcement newAnnouncement);

  void announcementRemoved(Id removedAnnouncementId);
}
