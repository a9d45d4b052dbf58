/*
 * Writes and deletes Course rows, adding course-specific steps around the generic persister.
 * persist stores the optional node id in _nodeId, because doInsert has a fixed signature and is
 * called later from within super.doPersist. Before writing, persist loads the stored course.
 * Afterward it compares the old and new RowStatus values (0 means enabled) to decide whether to
 * register an availability event and which course_users stored procedure to call. The course cache
 * is flushed after each write and delete, and constraint violations are translated into more
 * specific exceptions.
 */
package blackboard.persist.course.impl;

import blackboard.base.AppVersion;
import blackboard.data.UniversallyIdentifiableUtil;
import blackboard.data.ValidationException;
import blackboard.data.course.Course;
import blackboard.data.course.CourseManagerExFactory;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.DuplicateBatchUidException;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceConstraintException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.course.CourseDbLoader;
import blackboard.persist.course.CourseDbLoaderEx;
import blackboard.persist.course.CourseDbPersister;
import blackboard.persist.course.CourseDbPersisterEx;
import blackboard.persist.course.CourseInsertProcedureQuery;
import blackboard.persist.impl.DeleteProcedureQuery;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.ModifyingUserIdMapping;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.security.SecurityUtil;
import blackboard.util.ExceptionUtil;
import blackboard.util.StringUtil;

import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.sql.Connection;

/**
 * All four persist overloads funnel into the one taking a node id and a connection; a null
 * connection is passed through as-is.
 */
public class CourseDbPersisterImpl extends NewBaseDbPersister<Course> implements CourseDbPersister, CourseDbPersisterEx
{
  /**
   * Names of the unique-key constraints whose violation is reported as DuplicateBatchUidException.
   */
  private static final String[] DUPLICATE_COURSE_CONSTRAINTS = { "course_main_ak1", "course_main_ak2", "course_main_ak3" };
  /**
   * Name of the foreign-key constraint on data_src_pk1, which is reported as
   * PersistenceConstraintException.
   */
  private static final String DATASOURCE_CONSTRAINT = "course_main_fk4";

  /**
   * Set on each persist call and read by doInsert during the same call.
   */
  private Id _nodeId = null;
  
  @Override
  public void init(BbPersistenceManager pm, AppVersion appVersion) {
    super.init(pm, appVersion);   
    // Permissions used by NewBaseDbPersister
    initPermissions("Course");
  }
    

  @Override
  public void persist(Course target) throws PersistenceException, ValidationException
  {
    persist(target, (Id)null);
  }

  @Override
  public void persist(Course target, Connection con) throws PersistenceException, ValidationException
  {
    persist(target, (Id)null, con);
  }

  @Override
  public void persist(Course target, Id nodeId) throws PersistenceException, ValidationException
  {
    persist(target, nodeId, null);
  }

  @Override
  public void persist(Course target, Id nodeId, Connection con) throws PersistenceException, ValidationException
  {
      // Both branches amount to assigning nodeId, so a call without a node id clears whatever the
      // previous call left behind.
      if (nodeId == null)
        _nodeId = null;
      else
        _nodeId = nodeId;
      Course oldCourse = null;
      try
      {
        // Loads the stored row regardless of row status, so a disabled course is still found. Any
        // exception leaves oldCourse null, and every later step then treats the target as a new
        // course.
        oldCourse = ((CourseDbLoaderEx)CourseDbLoader.Default.getInstance()).loadByIdIgnoreRowStatus(target.getId(),null,true);
      }
      catch (Exception e)
      {
        // if exception occurs, new course, so no need to register course available
      }
      try
      {
        //now we do mapping stuff
          DbObjectMap map = CourseDbMap.MAP;
          Id targetId = target.getId();
          // Only new objects, whose id is not yet a valid key, get the extra
          // ModifyingUserIdMapping. The shared static MAP is cloned first so the extra mapping
          // never leaks into later reads or updates.
          if(!Id.isValidPkId(targetId)){
            map = (DbObjectMap) map.clone();
            ModifyingUserIdMapping am = new ModifyingUserIdMapping();
            map.addMapping(am);
          }
        UniversallyIdentifiableUtil.prePersist(target, Course.UUID_PERSISTER);
        super.doPersist(map, target, con);
        // Runs after the main row is written, on the same connection, so the extension rows can
        // use the course's id.
        CourseExtensionPostProcessing.persist(target, _pm.getContainer(), con);
      }
      catch (PersistenceException e)
      {
        // Handle a duplicate course key
        if (ExceptionUtil.isSqlConstraintViolation(e, DUPLICATE_COURSE_CONSTRAINTS))
        {
          // A violation of any of the three course_main unique keys surfaces as a duplicate batch
          // uid, whichever key was actually hit.
          throw new DuplicateBatchUidException(e);
        }
        // For a bad data source id
        else if (ExceptionUtil.isSqlConstraintViolation(e, DATASOURCE_CONSTRAINT))
        {
          // Passes on the cause's message and the cause itself, so the underlying SQL error is
          // kept.
          Throwable sqlException = e.getCause();
          throw new PersistenceConstraintException(DATASOURCE_CONSTRAINT, sqlException.getMessage(), sqlException);
        }
        else
        {
          throw e;
        }
      }

      // Runs after doPersist, so it fills the batch uid only on the in-memory object, falling back
      // to the course id when the batch uid is empty.
      if (StringUtil.isEmpty(target.getBatchUid()))
      {
        target.setBatchUid(target.getCourseId());
      }

      // Flush the course cache
      try
      {
        CourseCache courseCache = CourseCache.getInstance();
        courseCache.flushCourseById(target.getId().toExternalString());
      }
      catch (Exception exc)
      {
        // A failed flush is logged at debug level and does not fail the persist.
        LogServiceFactory.getInstance().logDebug("Course flush failed", exc);
      }
      
      // Register a CourseAvailableEvent for an existing course that is now enabled
      if((oldCourse != null) && (target.getBbAttributes().getInteger("RowStatus").intValue() == 0) )
      {   
        // Fires for any existing course whose new RowStatus is 0, including one that was already
        // enabled. For example, old 0 and new 0 still registers the event.
        try
        {
          // Copies oldCourse into a final local because oldCourse is reassigned above and so
          // cannot be captured by the anonymous class.
          final Course course = oldCourse;
          AccessController.doPrivileged(new PrivilegedExceptionAction<Object>()
              {
            @Override
            public Object run() throws Exception
            {
              CourseAvailableEventManager.Factory.getInstance().registerCourseAvailable(target, course);
              return null;
            }
              });
        }
        catch (PrivilegedActionException e)
        {
          // Wraps the checked exception from the privileged action as an unchecked
          // PersistenceRuntimeException, so persist's signature stays unchanged.
          throw new PersistenceRuntimeException(e);
        }
      }

      //  on a NEW course that is not enabled, or an EXISTING course toggled from enabled to disabled, course_users needs to cache that.      
      if (((oldCourse == null) && (target.getBbAttributes().getInteger("RowStatus").intValue() != 0)) || 
          ((oldCourse != null) && (oldCourse.getBbAttributes().getInteger("RowStatus").intValue() == 0) 
              && (target.getBbAttributes().getInteger("RowStatus").intValue() != 0)))
      {
          // Example: a new course saved with RowStatus 2, or an existing one going from 0 to 2,
          // calls course_users_crs_disabled. Going from 2 to 0 calls the enabled procedure. A new
          // course saved with 0, or a change from 2 to 3, calls neither.
          cacheUsersForDisabled(target, con);
      } 
     else  // on an EXISTING course to toggle from disabled to enabled, course_users needs to clean up the cache 
       if ((oldCourse != null) && (oldCourse.getBbAttributes().getInteger("RowStatus").intValue() != 0) && 
              ( target.getBbAttributes().getInteger("RowStatus").intValue() == 0) )
      {
        cacheUsersForEnabled(target, con); 
      }
      
  }

  @Override
  protected void doInsert(DbObjectMap map, Course target, Connection con)
  throws KeyNotFoundException, PersistenceException
  {
    // When persist was given a node id, the insert runs through CourseInsertProcedureQuery with
    // that id instead of the generic insert.
    if (_nodeId != null)
    {
      CourseInsertProcedureQuery courseInsertProcedureQuery = new CourseInsertProcedureQuery(map, target, _nodeId); 
      runQuery(courseInsertProcedureQuery, con);
    }
    else
    {
      super.doInsert(map, target, con);
    }
    
    // Runs after either insert path.
    CourseManagerExFactory.getInstance().conditionallyConvertNewCourseToUltra(target);
  }

  @Override
  protected void doUpdate(DbObjectMap map, Course target, Connection con)
  throws PersistenceException
    {
     super.doUpdate(map, target, con);
  }

  @Override
  public void deleteById(Id id)
  throws KeyNotFoundException, PersistenceException
  {
    deleteById(id, null);
  }

  @Override
  public void deleteById(Id id, Connection con)
  throws KeyNotFoundException, PersistenceException
  {
    // Check the current user's permissions
    SecurityUtil.checkPermission(_deletePermission);
    // Resource links are unregistered before the course row is deleted.
    ContentSystemServiceExFactory.getInstance().getResourceLinkManager().unregisterResourceLinks(id, Id.UNSET_ID);
    
    // Loaded before the delete, because the course id and the organization flag are still needed
    // once the row is gone.
    Course course = CourseDbLoaderEx.Default_2.getInstance().loadByIdIgnoreRowStatus(id);
    String courseId = course.getCourseId();

    DeleteProcedureQuery query = new DeleteProcedureQuery(CourseDbMap.MAP);
    query.addParameter("id", id);

    super.runQuery(query, con);

    CourseCache courseCache = CourseCache.getInstance();
    try
    {
      courseCache.flushCourseById(id.toExternalString());
    }
    catch(Exception e)
    {
      // Unlike persist, a failed cache flush here fails the delete with a PersistenceException.
      throw new PersistenceException("Error flushing course from cache.", e);
    }
    
    // The membership cache is evicted as a whole after the delete.
    CourseMembershipDAO.get().evictCache();

    // Organizations and courses are marked orphaned through separate metadata calls, keyed by the
    // course id string read before the delete.
    if (course.isOrganization())
    {
      ContentSystemServiceExFactory.getInstance().getMetadataManager().setOrphanedOrgByLocationProperty(courseId);
    }
    else
    {
      ContentSystemServiceExFactory.getInstance().getMetadataManager().setOrphanedCourseByLocationProperty(courseId);
    }
  }
  
  @Override
  public void persistAssessmentUpgradeInfo(Course course)
  {
    // Updates only the two assessment upgrade columns by primary key, bypassing the mapping, the
    // permission checks and the post-persist steps in persist. Parameter order is version, flags,
    // then pk1.
    JdbcQueryHelper jq = new JdbcQueryHelper("update course_main set asmt_upgrade_version=?, asmt_upgrade_flags=? where pk1=?");
    jq.setLong(1, course.getAssessmentUpgradeVersion());
    jq.setLong(2, course.getAssessmentUpgradeFlags());
    jq.setId(3, course.getId());
    jq.executeUpdate();
    
    // Flush course from the cache since we've done update without using ORM.
    try
    {
      CourseCache courseCache = CourseCache.getInstance();
      courseCache.flushCourseById(course.getId().toExternalString());
    }
    catch (Exception exc)
    {
      LogServiceFactory.getInstance().logDebug("Course flush failed", exc);
    }
    
  }
  
  /**
   * Calls the stored procedure with the course's primary key on the caller's connection, the same
   * one used for the row write.
   */
  private void cacheUsersForDisabled(Course target, Connection con)
  {
      JdbcQueryHelper  cacheSP = new JdbcQueryHelper(con, "{call course_users_crs_disabled(?)}", true); 
      cacheSP.setId(1, target.getId());
      cacheSP.execute(); 
  }
  
  /**
   * The counterpart called when an existing course goes from disabled (non-zero RowStatus) back to
   * 0.
   */
  private void cacheUsersForEnabled(Course target, Connection con)
  {
      JdbcQueryHelper  cacheSP = new JdbcQueryHelper(con, "{call course_users_crs_enabled(?)}", true); 
      cacheSP.setId(1, target.getId());
      cacheSP.execute();
  }
  


}
