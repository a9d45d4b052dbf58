/*
 * Broadcasts announcement add, update and remove events to each handler from getHandlers. The base
 * manager finds these handlers through the extension name given by getExtensionName. Factory holds
 * one shared instance.
 */
package blackboard.persist.announcement.impl;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;
import blackboard.data.announcement.Announcement;
import blackboard.persist.Id;
import blackboard.platform.events.BaseEventManager;

public class AnnouncementEventManager extends BaseEventManager<AnnouncementEventHandler>
{
  public static final IFactory<AnnouncementEventManager> Factory = SingletonFactory.getFactory(
      new AnnouncementEventManager());

  public void registerAnnouncementAdded(Announcement newAnnouncement)
  {
    // Handlers are called one after another on the calling thread. An exception from one ends the
    // loop, so the handlers after it miss the event.
    for (AnnouncementEventHandler handler : getHandlers())
    {
      handler.announcementAdded(newAnnouncement);
    }
  }

  public void registerAnnouncementUpdated(Announcement updatedAnnouncement)
  {
    for (AnnouncementEventHandler handler : getHandlers())
    {
      handler.announcementUpdated(updatedAnnouncement);
    }
  }

  public void registerAnnouncementRemoved(Id announcementId)
  {
    for (AnnouncementEventHandler handler : getHandlers())
    {
      handler.announcementRemoved(announcementId);
    }
  }

  @Override
  protected String getExtensionName()
  {
    return AnnouncementEventHandler.EXTENSION_POINT;
  }
}
