/*
 * Extends the course loader with loads by an Id list, by search and filter criteria, and with row
 * status ignored, plus per-user loads by service level (one ordered by last access date) and a
 * query for Ids to upgrade. Unlike the base interface, it is not marked @PublicAPI. Instances come
 * from the Default_2 factory, which is bound to the same registry key as the base loader, so the
 * object registered under that key is expected to implement this interface as well.
 */
package blackboard.persist.course;

import blackboard.data.course.Course;
import blackboard.persist.DbLoaderFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.impl.CourseDbLoaderImpl;

import java.sql.Connection;
import java.util.List;

public abstract interface CourseDbLoaderEx
  extends CourseDbLoader
{
  /**
   * Interface fields are implicitly static and final, so this factory is created once when the
   * interface is initialised. Its key text must match the base loader's TYPE.
   */
  public static final DbLoaderFactory<CourseDbLoaderEx> Default_2 = DbLoaderFactory.newInstance(CourseDbLoaderEx.class, "CourseDbLoader");
  
  /**
   * The trailing varargs may be empty; a caller can pass no strings at all.
   */
  public abstract List<Course> loadByServiceLevelAndIdList(Course.ServiceLevel paramServiceLevel, List<Id> paramList, String... paramVarArgs)
    throws PersistenceException;
  
  /**
   * Takes the SearchCriteria and FilterCriteria types nested in CourseDbLoaderImpl, so this
   * interface compiles against that implementation class.
   */
  public abstract List<Course> loadBySearchAndFilterCriteria(Course.ServiceLevel paramServiceLevel, CourseDbLoaderImpl.SearchCriteria paramSearchCriteria, CourseDbLoaderImpl.FilterCriteria paramFilterCriteria, String paramString, Id paramId)
    throws KeyNotFoundException, PersistenceException;
  
  public abstract Course loadByIdIgnoreRowStatus(Id paramId)
    throws KeyNotFoundException, PersistenceException;
  
  public abstract Course loadByIdIgnoreRowStatus(Id paramId, Connection paramConnection, boolean paramBoolean)
    throws KeyNotFoundException, PersistenceException;
  
  public abstract Course loadByCourseIdIgnoreRowStatus(String paramString)
    throws KeyNotFoundException, PersistenceException;
  
  public abstract List<Course> loadByUserIdAndServiceLevel(Id paramId, Course.ServiceLevel paramServiceLevel)
    throws PersistenceException;
  
  public abstract List<Course> loadByUserIdAndServiceLevel(Id paramId, Course.ServiceLevel paramServiceLevel, boolean paramBoolean)
    throws KeyNotFoundException, PersistenceException;
  
  public abstract List<Course> loadByUserIdAndServiceLevel(Id paramId, Course.ServiceLevel paramServiceLevel, Connection paramConnection)
    throws PersistenceException;
  
  public abstract List<Course> loadByUserIdAndServiceLevel(Id paramId, Course.ServiceLevel paramServiceLevel, Connection paramConnection, boolean paramBoolean)
    throws KeyNotFoundException, PersistenceException;
  
  public abstract List<Course> loadByUserIdAndServiceLevelOrderbyLastAccessDate(Id paramId, Course.ServiceLevel paramServiceLevel, boolean paramBoolean, int paramInt)
    throws PersistenceException;
  
  public abstract List<Course> loadByUserIdAndServiceLevelOrderbyLastAccessDate(Id paramId, Course.ServiceLevel paramServiceLevel, boolean paramBoolean, int paramInt, Connection paramConnection)
    throws PersistenceException;
  
  /**
   * Declares no checked exceptions, unlike every other load in this interface.
   */
  public abstract List<Id> loadIdsNeedingAssessmentUpgrading(long paramLong, int paramInt);
}
