package blackboard.platform.cx;

import blackboard.data.ValidationException;
import blackboard.data.content.StaffInfoFolder;
import blackboard.data.navigation.CourseToc;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.content.ContentDbPersister;
import blackboard.persist.content.StaffInfoDbLoader;
import blackboard.persist.content.StaffInfoDbPersister;
import blackboard.persist.navigation.CourseTocDbLoader;
import blackboard.persist.navigation.CourseTocDbPersister;

import java.sql.Connection;
import java.util.List;

/**
 * Common utility routines for use in Content Exchange components.
 *
 */
public class ContentXUtil
{

  /**
   * Attempts to fetch the ID of the top-level Staff Information folder from the course.
   * If the folder does not exist and <i>bCreateIfNotFound</i> is <code>true</code>,
   * the folder will be created.
   * @param bbPm		the request's Blackboard Persistence Manager
   * @param conn    a database connection
   * @param courseId	the ID of the course for which to fetch the folder id
   * @param bCreateIfNotFound	if <code>true</code>, create the folder if it does not exist.
   * @return the ID of the top-level Staff Information folder
   * @throws KeyNotFoundException		if the course does not have a top-level folder.
   * @throws PersistenceException		if there is another persistence error.
   */
  public static final Id getStaffInfoTopFolderId(BbPersistenceManager bbPm, Connection conn, Id courseId, boolean bCreateIfNotFound)
      throws KeyNotFoundException, PersistenceException
  {
    // The lookup is tried first. Only a KeyNotFoundException leads to creating the folder.
    try {
      StaffInfoDbLoader loader =
          (StaffInfoDbLoader)bbPm.getLoader("StaffInfoDbLoader");
      return loader.lookupTopFolderId(courseId, conn);
    } catch(KeyNotFoundException knfe)	{
      // If creation is not requested, the caller receives the original not-found error.
      if(bCreateIfNotFound == false)
        throw knfe;
    }

    // Could not find it, need to create an empty top level folder.
    StaffInfoFolder folder = new StaffInfoFolder();
    folder.setCourseId(courseId);
    // The new top-level folder has no title and no parent (UNSET_ID).
    folder.setTitle(null);
    folder.setParentId(Id.UNSET_ID);

    // Persist this new item
    try {
      StaffInfoDbPersister siPersister =
          (StaffInfoDbPersister)bbPm.getPersister("StaffInfoDbPersister");
      siPersister.persist(folder, conn);
      // The id is read after persisting, on the assumption that the persister assigns it to the
      // folder.
      return folder.getId();
    } catch(ValidationException ve) {
      // Our new item is not valid? Throw exception
      throw new PersistenceException(ve);
    }
  }

  /**
   * Deletes all course TOC and content items for the indicated course.
   * @param bbPm		the request's Blackboard Persistence Manager
   * @param conn    a database connection
   * @param courseId	the course id
   * @throws PersistenceException		if there is a persistence error.
   */
  public static final void removeAllCourseTocs(BbPersistenceManager bbPm, Connection conn, Id courseId)
    throws KeyNotFoundException, PersistenceException
  {
    // Set when any TOC entry targets Staff Info, because that folder is removed through its own
    // persister.
    boolean bMustDeleteStaffInfo = false;

    CourseTocDbLoader tocLoader =
        (CourseTocDbLoader)bbPm.getLoader("CourseTocDbLoader");
    CourseTocDbPersister tocPersister =
        (CourseTocDbPersister)bbPm.getPersister("CourseTocDbPersister");
    ContentDbPersister conPersister =
        (ContentDbPersister)bbPm.getPersister("ContentDbPersister");
    List<CourseToc> tocList = tocLoader.loadByCourseId(courseId, conn);

    // Must first remove Content items.  Then remove Course TOC items.
    // Note whether the course contains 'Staff Info'.
    for(CourseToc toc : tocList)
    {
      CourseToc.Target target = toc.getTargetType();
      // Only content-type TOC entries have content to delete here. Other target types are removed
      // with the TOC rows at the end.
      if(target == CourseToc.Target.CONTENT || target == CourseToc.Target.CONTENT_ITEM)
        conPersister.deleteById(toc.getContentId(), conn);
      else if(target == CourseToc.Target.STAFF_INFO)
        bMustDeleteStaffInfo = true;
    }

    // Must delete StaffInfo folder separately.
    if(bMustDeleteStaffInfo)
    {
      StaffInfoDbPersister siPersister =
        (StaffInfoDbPersister)bbPm.getPersister("StaffInfoDbPersister");
        
      try
      {
        // The folder is not created when it is missing, because the goal is to delete it.
        Id topFolderId = ContentXUtil.getStaffInfoTopFolderId(bbPm, conn, courseId, false/*bCreateIfNotFound*/);
        
        siPersister.deleteById(topFolderId, conn);
      }
      // We are deleting, so it is okay to not find it.
      catch(KeyNotFoundException knfe)
      {
      }
    }

    // Finally, delete course TOC items.
    tocPersister.deleteByCourseId(courseId, conn);
  }
}
