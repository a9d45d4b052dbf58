/*
 * Saves course content items and per-user review records, deletes items, and moves items to a new
 * position. The persist overloads that take no connection open a DatabaseTransaction. They all end
 * in the four-argument persist, which writes the row, links the item's files to it, clears the
 * course map cache, registers links found in the body and, when asked, fires lifecycle events.
 * Deletion loads the item first so the before-remove and after-remove events can carry it.
 * Repositioning without a connection runs privileged inside its own transaction, then calls back
 * with a connection to run a stored procedure.
 */
package blackboard.persist.content.impl;

import blackboard.base.AppVersion;
import blackboard.data.Identifiable;
import blackboard.data.ValidationException;
import blackboard.data.content.Content;
import blackboard.data.content.ContentFile;
import blackboard.data.content.ContentStatus;
import blackboard.db.ConnectionManager;
import blackboard.db.DatabaseTransaction;
import blackboard.db.DbUtil;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistUtil;
import blackboard.persist.PersistenceException;
import blackboard.persist.content.ContentDbLoader;
import blackboard.persist.content.ContentDbPersister;
import blackboard.persist.content.ContentDbPersisterEx;
import blackboard.persist.content.ContentFileDbLoader;
import blackboard.persist.content.ContentFileDbPersister;
import blackboard.persist.impl.Bb5Util;
import blackboard.persist.impl.DeleteProcedureQuery;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.persist.impl.SimpleDeleteQuery;
import blackboard.persist.impl.StoredProcedureQuery;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.PositionMapping;
import blackboard.platform.content.event.ContentLifecycleEventManager;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.coursemap.CourseMapManagerFactory;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.security.SecurityUtil;
import blackboard.util.CompareUtil;
import blackboard.util.StringUtil;

import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.List;

public class ContentDbPersisterImpl extends NewBaseDbPersister<Identifiable> implements ContentDbPersister, ContentDbPersisterEx
{
  /*
   * DbPersisterInfo methods
   */
  @Override
  public void init(BbPersistenceManager pm, AppVersion appVersion)
  {
    // always invoke super's init first
    super.init(pm, appVersion);

    // set permissions
    initPermissions("Content");

    // get Persister for ContentFile
    try
    {
      // Looked up once here and reused by every persist call; a failed lookup leaves the field
      // null instead of failing init.
      _filePersister = (ContentFileDbPersister)getPersister("ContentFileDbPersister");
    }
    catch (PersistenceException pe)
    {
      _filePersister = null;
    }
  }

  /*
   * ContentDbPersister interface methods
   */

  public void persist(Content target) throws ValidationException, PersistenceException
  {
    persist(target, (Content)null);
  }

  public void persist(final Content target, final Content original) throws ValidationException, PersistenceException
  {
    try
    {
      ConnectionManager connMgr = ConnectionManager.getDefaultInstance();

      // The whole write, including file and link work, runs on the one connection this transaction
      // supplies.
      DatabaseTransaction trans = new DatabaseTransaction("ContentDbPersisterImpl.persist")
      {
        @Override
        public void run(Connection con) throws PersistenceException, ValidationException
        {
          // Goes through the two-argument overload, so events fire and, for updates, the stored
          // copy is loaded as the original.
          persist(target, con);
        }
      };
      connMgr.performTransaction(trans);
    }
    catch (ValidationException ve)
    {
      // Validation failures reach the caller unchanged; every other exception is wrapped with the
      // localized message from the "content" bundle.
      throw ve;
    }
    catch (Exception e)
    {
      BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("content");
      throw new PersistenceException(bundle.getString("content.error.persist"), e);
    }
  }

  public void persist(Content target, Connection con, boolean fireEvents)
    throws ValidationException, PersistenceException
  {
    persist(target, null, con, fireEvents);
  }

  public void persist(Content target, Connection con) throws ValidationException, PersistenceException
  {
    persist(target, null, con, true);
  }

  public void persist(Content target, Content original, Connection con, boolean fireEvents)
    throws ValidationException, PersistenceException
  {
    // Decided from the id as passed in, so a new item gets no before-update event and no loaded
    // original.
    boolean isInsert = PersistUtil.willRequireInsert(target.getId());

    if (fireEvents && !isInsert)
    {
      ContentLifecycleEventManager.Factory.getInstance().fireBeforeUpdate(target);

      // Loaded on the caller's connection so it reads within the same transaction; a
      // caller-supplied original is kept.
      if (original == null)
        original = ContentDbLoader.Default.getInstance().loadById(target.getId(), con);
    }

    // Set sub-chapter view mode

    if (target.getParentId().isSet() &&
        target.getIsFolder() &&
        !_pm.getContainer().isValidId(target.getId()))
    {
      // A folder with a parent whose own id is not yet valid inherits the parent's view mode; the
      // parent is loaded without the caller's connection.
      target.setViewMode(ContentDbLoader.Default.getInstance().loadById(target.getParentId()).getViewMode());
    }

    // The file loop below reads target.getId() after this write, so files receive whatever id the
    // write leaves on the target.
    super.doPersist(ContentDbMap.MAP, target, con);

    // delegate to appropriate Persisters, e.g. ContentFile
    List<ContentFile> fileList = target.getContentFiles();
    for (int i = 0; i < fileList.size(); i++)
    {
      ContentFile file = fileList.get(i);
      Id contentId = target.getId();
      // Only files pointing at a different content id are re-pointed and saved. A file whose
      // content id already equals the item's id is skipped.
      if (!contentId.equals(file.getContentId()))
      {
        file.setContentId(target.getId());
        _filePersister.persist(file, con);
      }
    }

    // invalidate the course map cache
    if (Id.isValid(target.getCourseId()))
    {
      // Skipped when the course id is not valid, so content outside a course leaves the cache
      // alone.
      CourseMapManagerFactory.getInstance().invalidateCache(target.getCourseId());
    }

    // Links are registered only for a non-empty body that is new or changed. If an update keeps
    // the same body, nothing is registered; if there is no original, as with inserts, any
    // non-empty body is registered.
    if (StringUtil.notEmpty(target.getBody()) && (null == original || !CompareUtil.isEqual(target.getBody(), original.getBody())))
    {
      ContentSystemServiceExFactory.getInstance().getResourceLinkManager().registerEmbeddedResourceLinks(target.getCourseId(), target.getId(), target.getBody());
    }

    // The original passed here is null for inserts unless the caller supplied one.
    if (fireEvents)
      ContentLifecycleEventManager.Factory.getInstance().fireAfterPersist(original, target);
  }

  public void markReviewed(Id contentId, 
                           Id userId, 
                           Calendar reviewDate) throws PersistenceException, ValidationException
  {
    // A null connection and, in the shorter overloads, a null review date are passed straight to
    // the four-argument version.
    markReviewed(contentId, userId, reviewDate, null);
  }
  
  public void markReviewed(Id contentId, 
                            Id userId, 
                            Calendar reviewDate, 
                            Connection con) throws PersistenceException, ValidationException
  {
    ContentStatus cntStatus = new ContentStatus();
    cntStatus.setUserId(userId);
    cntStatus.setContentId(contentId);
    cntStatus.setReviewedDate(reviewDate);
    try
    {
      // Inserts a status row linking user, content and date through ContentStatusDbMap.
      super.doPersist(ContentStatusDbMap.MAP, cntStatus, con);
    }
    catch (PersistenceException e)
    {
      // If we already reviewed this item, that's fine and it is not an error
      if (!e.getMessage().toLowerCase().contains("course_contents_reviewed_ak1"))
      {
        // A failure whose message names the review uniqueness constraint is swallowed, so marking
        // an item reviewed twice is a no-op; every other failure propagates.
        throw e;
      }
    }
  }
  
  public void markReviewed(Id contentId, Id userId) throws PersistenceException, ValidationException
  {
    markReviewed(contentId, userId, null, null);
  }
  
  public void markReviewed(Id contentId, Id userId, Connection con) throws PersistenceException, ValidationException
  {
    markReviewed(contentId, userId, null, con);
  }

  public void markUnreviewed(Id contentId, Id userId) throws PersistenceException
  {
    markUnreviewed(contentId, userId, null);
  }
  
  public void markUnreviewed(Id contentId, Id userId, Connection con) throws PersistenceException
  {
    // Removes each status row matching both the content and the user; if no row matches, nothing
    // changes.
    SimpleDeleteQuery sdq = new SimpleDeleteQuery(ContentStatusDbMap.MAP);
    sdq.addWhere("ContentId", contentId);
    sdq.addWhere("UserId", userId);
    super.runQuery(sdq, con);
  }

  public void deleteById(Id id) throws KeyNotFoundException, PersistenceException
  {
    deleteById(id, null);
  }
  
  public void deleteById(Id contentId, Connection con) throws KeyNotFoundException, PersistenceException
  {
    // Permission is checked before any lookup or event, so a denied caller triggers no side
    // effects.
    SecurityUtil.checkPermission(_deletePermission);
    //need to fire the before event, requires a Content object, so look that up first
    Content content = null;
    try
    {
      // Loaded without the caller's connection, and needed first because the before-remove event
      // takes a Content object.
      content = ContentDbLoader.Default.getInstance().loadById(contentId);
      ContentLifecycleEventManager.Factory.getInstance().fireBeforeRemove(content);
      
      // Cache, link and file cleanup run only for content tied to a valid course.
      if (Id.isValid(content.getCourseId()))
      {
          // invalidate course map
          CourseMapManagerFactory.getInstance().invalidateCache(content.getCourseId());
          
          // Remove resource links attached to this content item
          ContentSystemServiceExFactory.getInstance().getResourceLinkManager().unregisterResourceLinks(content.getCourseId(), content.getId());
          
          List<ContentFile> contentFiles = ContentFileDbLoader.Default.getInstance().loadByContentId(contentId, con);
          for (ContentFile contentFile : contentFiles)
          {
              // Each file is deleted on the caller's connection, ahead of the content row itself.
              ContentFileDbPersister.Default.getInstance().deleteById(contentFile.getId(), con);
          }
      }
    }
    catch (KeyNotFoundException e)
    {
      //we don't need the event to fire when it doesn't exist
    }
 
    // Runs even when the item was not found, in which case content is still null.
    DeleteProcedureQuery query = new DeleteProcedureQuery(ContentDbMap.MAP);
    query.addParameter("id", contentId);
    
    super.runQuery(query, con);

    // Receives null if the earlier load threw KeyNotFoundException.
    ContentLifecycleEventManager.Factory.getInstance().fireAfterRemove(content);
    
  }

  public void updatePosition(Content target) throws ValidationException, PersistenceException
  {
    updatePosition(target, null);
  }

  public void updatePosition(Content target, Connection con) throws PersistenceException
  {
    // The map holds only position and pk1, so the update changes just the position column of the
    // matching course_contents row.
    DbBbObjectMap map = new DbBbObjectMap(Content.class, "course_contents");
    map.addMapping(new PositionMapping("Position", "position", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    map.addMapping(new IdMapping("id", Content.DATA_TYPE, "pk1", Mapping.Use.OUTPUT, Mapping.Use.NONE, true));
    super.doUpdate(map, target, con);
  }

  /**
   * Intentionally empty; notifications have no effect here.
   */
  public void handleContentNotification(Content content)
  {
  }

  /**
   * This is a privileged action that runs with full Blackboard application
   * privileges without respect to the current thread's context.
   */
  public void reposition(final Id id, final int newPosition) throws KeyNotFoundException, PersistenceException
  {
    try
    {
      // Runs with the application's privileges regardless of the calling thread's permissions.
      AccessController.doPrivileged(new PrivilegedExceptionAction<Object>()
      {
        public Object run() throws KeyNotFoundException, PersistenceException
        {
          try
          {
            DatabaseTransaction ts = new DatabaseTransaction("OutcomeDefinitionDbPersisterImpl.reposition")
            {
              @Override
              public void run(Connection con) throws PersistenceException
              {
                // Calls the connection overload with a real connection, so it goes straight to the
                // stored procedure and does not recurse again.
                reposition(id, newPosition, con);
              }
            };
            // Uses the connection manager from _bbDatabase rather than the default instance used
            // by persist.
            _bbDatabase.getConnectionManager().performTransaction(ts);

            return null;
          }
          catch (ValidationException e)
          {
            // Shouldn't happen
            throw new PersistenceException(e);
          }            
        }
      });
    }
    catch (PrivilegedActionException e)
    {
      // The exception thrown inside the privileged block arrives as the cause and is rethrown as
      // its own type where possible.
      Throwable rootCause = e.getCause();
      
      if (rootCause instanceof KeyNotFoundException)
      {
        throw (KeyNotFoundException)rootCause;
      }
      else if (rootCause instanceof PersistenceException)
      {
        throw (PersistenceException)rootCause;
      }
      else
      {
        // programmer error
        throw new PersistenceException(e.getCause());
      }        
    }
  }

  public void reposition(Id id, int newPosition, Connection con) throws KeyNotFoundException, PersistenceException
  {
    if (con == null)
    {
      // With no connection, the call goes through the privileged transactional path, which calls
      // back here with one.
      reposition(id, newPosition);
    }
    else
    {
      RepositionContentQuery query = new RepositionContentQuery(id, newPosition);
      runQuery(query, con);
    }    
  }

  /**
   * Wraps the reposition_course_contents stored procedure, which takes the content pk1 and the new
   * position as its two inputs.
   */
  private static class RepositionContentQuery extends StoredProcedureQuery
  {
    // Input parameters
    private static final String CONTENT_ID_PARAMETER = "course_contents_pk1";
    private static final String NEW_POSITION_PARAMETER = "new_position";
    
    private final Id _contentId;
    private final int _newPosition;
    
    public RepositionContentQuery(Id contentId, int newPosition)
    {
      super("reposition_course_contents");
    
      // The registration order fixes the parameter positions that marshallParams looks up.
      addInputParameter(CONTENT_ID_PARAMETER);
      addInputParameter(NEW_POSITION_PARAMETER);
    
      _contentId = contentId;
      _newPosition = newPosition;
    }
    
    @Override
    protected void marshallParams(CallableStatement stmt) throws SQLException
    {
      // Binds each value at the position recorded for its parameter name in the constructor.
      Bb5Util.setId(stmt, getColumnPosition(CONTENT_ID_PARAMETER), _contentId);
      DbUtil.setInteger(stmt, getColumnPosition(NEW_POSITION_PARAMETER), _newPosition);
    }            
  }

  /**
   * Used by persist to save files re-pointed to the content item.
   */
  private ContentFileDbPersister _filePersister;
}
