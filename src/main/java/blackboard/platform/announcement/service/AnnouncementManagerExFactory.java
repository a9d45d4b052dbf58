/*
 * Holds a single AnnouncementManagerEx, built once when the class loads by passing the
 * implementation and its interface to TransactionInterfaceFactory; every caller gets that same
 * object.
 */
package blackboard.platform.announcement.service;

import blackboard.db.TransactionInterfaceFactory;
import blackboard.platform.announcement.service.impl.AnnouncementManagerExImpl;

public class AnnouncementManagerExFactory
{
  private static final AnnouncementManagerEx INSTANCE = TransactionInterfaceFactory.getInstance(AnnouncementManagerEx.class, new AnnouncementManagerExImpl());
  
  public static AnnouncementManagerEx getInstance() 
  {
    return INSTANCE;
  }

}
