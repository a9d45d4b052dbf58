/*
 * Delegates staff information records to the staff info database loader and persister, passing the
 * caller's connection through. Saving a record also registers the embedded resource links found in
 * its biography. The top-folder methods load the course's staff folder and return either its
 * children or its id. reposition moves a record among its siblings, then rewrites and saves the
 * position of every sibling.
 */
package blackboard.platform.coursecontent.impl;

import blackboard.data.ValidationException;
import blackboard.data.content.StaffInfo;
import blackboard.data.content.StaffInfoFolder;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.content.StaffInfoDbLoader;
import blackboard.persist.content.StaffInfoDbPersister;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.coursecontent.StaffInfoManager;

import java.sql.Connection;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Implementation class for the StaffInfoManager
 * 
 */
public class StaffInfoManagerImpl implements StaffInfoManager
{
  public static final String STAFF_INFO_DIR = "staffinformation";
  public static final String EMBED_DIR = "embedded";

  /*
   * (non-Javadoc)
   * 
   * @see blackboard.platform.coursecontent.StaffInfoManager#loadById(blackboard.persist.Id)
   */
  @Override
  public StaffInfo loadById(Id id, Connection con) throws KeyNotFoundException,
                                                           PersistenceException
  {
    return StaffInfoDbLoader.Default.getInstance().loadById(id, con);
  }

  /*
   * (non-Javadoc)
   * 
   * @see blackboard.platform.coursecontent.StaffInfoManager#persist(blackboard.data.content.StaffInfo)
   */
  @Override
  public void persist(StaffInfo staffInfo, Connection con) throws ValidationException,
                                                             PersistenceException
  {
    // The record is persisted first, so it already has its stored id when its links are
    // registered. Registration errors are not caught here and reach the caller after the record is
    // already saved.
    StaffInfoDbPersister.Default.getInstance().persist(staffInfo, con);

    // Register embedded resource links for use in content export.
    ContentSystemServiceExFactory.getInstance().getResourceLinkManager()
        .registerEmbeddedResourceLinks(staffInfo.getCourseId(), staffInfo.getId(),
                                       staffInfo.getBiography());
  }

  /*
   * (non-Javadoc)
   * 
   * @see blackboard.platform.coursecontent.StaffInfoManager#loadByParentId(blackboard.persist.Id)
   */
  @Override
  public List<StaffInfo> loadByParentId(Id parentId, Connection con) throws KeyNotFoundException,
                                                           PersistenceException
  {
    return StaffInfoDbLoader.Default.getInstance().loadByParentId(parentId, con);
  }


  /*
   * (non-Javadoc)
   * 
   * @see blackboard.platform.coursecontent.StaffInfoManager#loadTopFolder(blackboard.persist.Id)
   */
  @Override
  public List<StaffInfo> loadTopFolder(Id courseId, Connection con) throws KeyNotFoundException,
                                                                   PersistenceException
  {
    // Both top-folder methods look up the same folder by course id; this one returns the folder's
    // child records.
    StaffInfoFolder folder = StaffInfoDbLoader.Default.getInstance().loadFolderByCourseId(courseId, con);

    return folder.getChildren();
  }

  /*
   * (non-Javadoc)
   * 
   * @see blackboard.platform.coursecontent.StaffInfoManager#loadTopFolderId(blackboard.persist.Id)
   */
  @Override
  public Id loadTopFolderId(Id courseId, Connection con) throws KeyNotFoundException,
                                                          PersistenceException
  {
    StaffInfoFolder folder = StaffInfoDbLoader.Default.getInstance().loadFolderByCourseId(courseId, con);

    return folder.getId();
  }

  /*
   * (non-Javadoc)
   * 
   * @see blackboard.platform.coursecontent.StaffInfoManager#remove(blackboard.persist.Id)
   */
  @Override
  public void remove(Id staffInfoId, Connection con) throws PersistenceException
  {
    StaffInfoDbPersister.Default.getInstance().deleteById(staffInfoId, con);
  }

  /*
   * (non-Javadoc)
   * 
   * @see blackboard.platform.coursecontent.StaffInfoManager#reposition(blackboard.persist.Id, int)
   */
  @Override
  public void reposition(Id staffInfoId, int newPosition, Connection con) throws ConcurrentModificationException,
                                                                         Exception
  {
    // The record is reloaded to learn its parent and stored position. This loaded instance, not
    // the copy in the sibling list, is the one reinserted below.
    StaffInfo staff = StaffInfoDbLoader.Default.getInstance().loadById(staffInfoId, con);

    List<StaffInfo> list = StaffInfoDbLoader.Default.getInstance().loadByParentId(
        staff.getParentId());

    // The list index of this entry is found by id; the stored position is used only if the entry is
    // not in the list, and a negative position is treated as index 0.
    int position = staff.getPosition();
    for (int j = 0; j < list.size(); j++)
      if (list.get(j).getId().equals(staff.getId()))
        position = j;
    if (position < 0)
      position = 0;

    LinkedList<StaffInfo> linkedList = new LinkedList<StaffInfo>();
    linkedList.addAll(list);
    // Removal is by the entry's index in the sibling list.
    linkedList.remove(position);
    // newPosition is an index into the list after the removal, so it must lie from 0 to the
    // sibling count minus one; any other value throws IndexOutOfBoundsException. Example: with
    // siblings A, B, C, D and B moved to 3, the list is A, C, D after the removal and A, C, D, B
    // after the insert.
    linkedList.add(newPosition, staff);

    Iterator<StaffInfo> listIterator = linkedList.iterator();
    // Positions are renumbered from 0 in list order, which clears any gaps or duplicates in the
    // stored positions. In the example, A, C, D and B get 0, 1, 2 and 3.
    int i = 0;

    while (listIterator.hasNext())
    {
      StaffInfo contact = listIterator.next();
      // the List iterator starts at zero so adjust the position
      // for the zero index
      contact.setPosition(i);
      // Every sibling is saved, including those whose position did not change, and each save uses
      // the same connection.
      StaffInfoDbPersister.Default.getInstance().persist(contact, con);
      i++;
    }
  }
}
