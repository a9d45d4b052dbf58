/*
 * Wraps GroupDAO lookups so they fit the GroupDbLoader interface, which declares checked
 * exceptions. Each one-argument method calls its two-argument form with a null connection, and
 * those forms never use the connection: every query runs through a new GroupDAO. A
 * PersistenceRuntimeException is caught and handed to convertToCheckedPE. Results are returned as
 * the DAO gives them, except loadByCourseId, which wraps its list in a BbList.
 */
package blackboard.persist.course.impl;

import blackboard.base.BbList;
import blackboard.data.course.Group;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.course.GroupDbLoader;
import blackboard.persist.impl.NewBaseDbLoader;

import java.sql.Connection;
import java.util.List;

/**
 * Implementation of GroupDbLoader.
 */
public class GroupDbLoaderImpl extends NewBaseDbLoader<Group> implements GroupDbLoader
{

  /*
   * (non-Javadoc)
   * 
   * @see blackboard.persist.course.GroupDbLoader#loadById(blackboard.persist.Id)
   */
  @Override
  public final Group loadById(Id id) throws KeyNotFoundException, PersistenceException
  {
    return loadById(id, null);
  }

  /*
   * (non-Javadoc)
   * 
   * @see blackboard.persist.course.GroupDbLoader#loadById(blackboard.persist.Id,
   * java.sql.Connection)
   */
  @Override
  public final Group loadById(Id id, Connection con) throws KeyNotFoundException, PersistenceException
  {
    Group group = null;
    try
    {
      // A KeyNotFoundException from the DAO is not caught here and reaches the caller unchanged;
      // only the runtime persistence exception is handled.
      group = GroupDAO.get().loadById(id);
    }
    catch (PersistenceRuntimeException pre)
    {
      // If convertToCheckedPE returns instead of throwing, group is still null, so null is
      // returned.
      pre.convertToCheckedPE();
    }
    return group;
  }

  /*
   * (non-Javadoc)
   * 
   * @see blackboard.persist.course.GroupDbLoader#loadByCourseId(blackboard.persist.Id)
   */
  @Override
  public final BbList<Group> loadByCourseId(Id courseId) throws KeyNotFoundException, PersistenceException
  {
    return loadByCourseId(courseId, null);
  }

  /*
   * (non-Javadoc)
   * 
   * @see blackboard.persist.course.GroupDbLoader#loadByCourseId(blackboard.persist.Id,
   * java.sql.Connection)
   */
  @Override
  public final BbList<Group> loadByCourseId(Id courseId, Connection con) throws KeyNotFoundException,
      PersistenceException
  {
    BbList<Group> result = null;
    try
    {
      // This overload filters on isGroupSet being false, so group sets are left out; rows come
      // back ordered by title.
      List<Group> groups = GroupDAO.get().loadByCourseId(courseId);
      // A null list from the DAO leaves result null, so the caller gets null, not an empty BbList.
      if (null != groups)
      {
        result = new BbList<Group>(groups);
      }
    }
    catch (PersistenceRuntimeException pre)
    {
      pre.convertToCheckedPE();
    }
    return result;
  }

  /*
   * (non-Javadoc)
   * 
   * @see blackboard.persist.course.GroupDbLoader#loadGroupsAndSetsByCourseId(blackboard.persist.Id)
   */
  @Override
  public final List<Group> loadGroupsAndSetsByCourseId(Id courseId) throws PersistenceException
  {
    return loadGroupsAndSetsByCourseId(courseId, null);
  }

  /*
   * (non-Javadoc)
   * 
   * @see blackboard.persist.course.GroupDbLoader#loadGroupsAndSetsByCourseId(blackboard.persist.Id,
   * java.sql.Connection)
   */
  @Override
  public final List<Group> loadGroupsAndSetsByCourseId(Id courseId, Connection con) throws PersistenceException
  {
    List<Group> result = null;
    try
    {
      // Passing true drops the isGroupSet filter, so groups and group sets are both returned,
      // ordered by title.
      result = GroupDAO.get().loadByCourseId(courseId, true);
    }
    catch (PersistenceRuntimeException pre)
    {
      pre.convertToCheckedPE();
    }
    return result;
  }

  /**
   * @return Returns the available groups list.
   */
  @Override
  public final List<Group> loadAvailableByCourseId(Id courseId) throws KeyNotFoundException, PersistenceException
  {
    return loadAvailableByCourseId(courseId, null);
  }

  /**
   * @return Returns the available groups list.
   */
  @Override
  public final List<Group> loadAvailableByCourseId(Id courseId, Connection con) throws KeyNotFoundException,
      PersistenceException
  {
    List<Group> groups = null;
    try
    {
      // Only groups in the course that are available and are not group sets are returned, ordered
      // by title.
      groups = GroupDAO.get().loadAvailableByCourseId(courseId);
    }
    catch (PersistenceRuntimeException pre)
    {
      pre.convertToCheckedPE();
    }
    return groups;
  }

  
  @Override
  public Group loadbyBatchUid(String batchUid) throws KeyNotFoundException, PersistenceException
  {
    Group group = null;
    try
    {
      // The lookup filters on the batchUid column alone; the load call is expected to yield a
      // single Group.
      group = GroupDAO.get().loadByBatchUid(batchUid);
    }
    catch(PersistenceRuntimeException pre)
    {
      pre.convertToCheckedPE();
    }
    return group;
  }
}
