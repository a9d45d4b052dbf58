/*
 * Saves and deletes CourseToc rows through NewBaseDbPersister, using CourseTocDbMap.MAP. Before a
 * save, an entry that targets content is checked to point at a folder. Deletes check the delete
 * permission that init sets up, so init must run before any delete.
 */
package blackboard.persist.navigation.impl;

import blackboard.base.AppVersion;
import blackboard.data.ValidationException;
import blackboard.data.content.Content;
import blackboard.data.navigation.CourseToc;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.content.ContentDbLoader;
import blackboard.persist.impl.DeleteProcedureQuery;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.persist.navigation.CourseTocDbPersister;
import blackboard.platform.security.SecurityUtil;

import java.sql.Connection;

/**
 * Persists a CourseToc into the database.
 *
 */
public class CourseTocDbPersisterImpl
    extends NewBaseDbPersister<CourseToc>
    implements CourseTocDbPersister
{
  public void init(BbPersistenceManager pm, AppVersion appVersion)
  {
    super.init(pm, appVersion);
    // Sets up the permissions under the "CourseToc" name, including the _deletePermission checked
    // by both delete methods.
    initPermissions("CourseToc");
  }

  public void persist(CourseToc target) throws ValidationException, PersistenceException
  {
    persist(target, null);
  }

  public void persist(CourseToc target, Connection con) throws ValidationException, PersistenceException
  {
    // Only CONTENT and CONTENT_ITEM entries are checked; every other target type is written
    // without a content lookup.
    if(target.getTargetType() == CourseToc.Target.CONTENT ||
        target.getTargetType() == CourseToc.Target.CONTENT_ITEM)
    {
      Id contentId = target.getContentId();
      // A null or unset content id skips the check, so such an entry is saved with no linked
      // content.
      if(null != contentId && contentId.isSet())
      {
        // This lookup does not use the caller's connection. If the content is found and is not a
        // folder, a ValidationException is thrown before anything is written.
        Content content = ContentDbLoader.Default.getInstance().loadById(contentId);
        //if the content is not a folder, throw an exception
        if (null != content && !content.getIsFolder())
          throw new ValidationException("The content type TOC must link to a folder type content.");
      }
    }
    // Runs only after the folder check passes, so a rejected entry is never written.
    super.doPersist(CourseTocDbMap.MAP, target, con);
  }

  public void deleteById(Id id) throws KeyNotFoundException, PersistenceException
  {
    deleteById(id, null);
  }

  public void deleteById(Id id, Connection con) throws KeyNotFoundException, PersistenceException
  {
    // The permission is checked before the query is built, so a caller without it never reaches
    // the database.
    SecurityUtil.checkPermission(_deletePermission);
    // Deletes through the map's delete procedure, which is given the row id.
    DeleteProcedureQuery query = new DeleteProcedureQuery(CourseTocDbMap.MAP);
    query.addParameter("id", id);
    super.runQuery(query, con);
  }

  public void deleteByCourseId(Id courseId) throws KeyNotFoundException, PersistenceException
  {
    deleteByCourseId(courseId, null);
  }

  public void deleteByCourseId(Id courseId, Connection con) throws KeyNotFoundException, PersistenceException
  {
    SecurityUtil.checkPermission(_deletePermission);
    DeleteProcedureQuery query = new DeleteProcedureQuery(CourseTocDbMap.MAP);
    // Passes the course id instead of a row id, so the delete procedure works on the course's
    // entries.
    query.addParameter("CourseId", courseId);
    super.runQuery(query, con);
  }
}
