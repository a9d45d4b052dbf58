package blackboard.platform.announcement.service;

import blackboard.db.TransactionInterfaceFactory;
import blackboard.platform.announcement.service.impl.AnnouncementManagerImpl;

public class AnnouncementManagerFactory
{
  /**
   * One transactional proxy around the implementation, shared by every caller.
   */
  private static final AnnouncementManager INSTANCE = TransactionInterfaceFactory.getInstance(AnnouncementManager.class, new AnnouncementManagerImpl());

  public static AnnouncementManager getInstance()
  {
    return INSTANCE;
  }
}
