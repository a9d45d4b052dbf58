/*
 * Declares the operations on staff information items: loading one by id, by parent or from the top
 * folder of a course, then saving, removing and repositioning. Each method takes a
 * java.sql.Connection from the caller, so the work runs on a connection the caller owns and can
 * run within the caller's transaction.
 */
package blackboard.platform.coursecontent;

import blackboard.data.ValidationException;
import blackboard.data.content.StaffInfo;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;

import java.sql.Connection;
import java.util.ConcurrentModificationException;
import java.util.List;

/**
 * Contract of {@link blackboard.platform.coursecontent.impl.StaffInfoManagerImpl}.
 */
public interface StaffInfoManager
{
  public StaffInfo loadById(Id id, Connection con) throws KeyNotFoundException, PersistenceException;

  public void persist(StaffInfo staffInfo, Connection con) throws ValidationException, PersistenceException;

  public List<StaffInfo> loadByParentId(Id parentId, Connection con) throws KeyNotFoundException, PersistenceException;

  /**
   * The top folder can be loaded as a list of StaffInfo or as just its Id.
   */
  public List<StaffInfo> loadTopFolder(Id courseId, Connection con) throws KeyNotFoundException, PersistenceException;

  public Id loadTopFolderId(Id courseId, Connection con) throws KeyNotFoundException, PersistenceException;

  public void remove(Id staffInfoId, Connection con) throws PersistenceException;

  /**
   * Like repositionCourseContent, this declares ConcurrentModificationException together with a
   * bare Exception.
   */
  public void reposition(Id staffInfoId, int newPosition, Connection con) throws ConcurrentModificationException, Exception;
}
