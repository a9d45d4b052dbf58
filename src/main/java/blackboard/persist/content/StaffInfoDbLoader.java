package blackboard.persist.content;

import blackboard.data.content.StaffInfo;
import blackboard.data.content.StaffInfoFolder;
import blackboard.persist.DbLoaderFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;

import java.sql.Connection;
import java.util.List;

/**
 * Loads the staff information (contacts) of courses.
 */
public interface StaffInfoDbLoader extends Loader
{
  public static final String TYPE = "StaffInfoDbLoader";

  /**
   * Typed factory over TYPE, so callers get a StaffInfoDbLoader without casting.
   */
  public static final DbLoaderFactory<StaffInfoDbLoader> Default = DbLoaderFactory.newInstance(StaffInfoDbLoader.class, TYPE);

  public StaffInfo loadById(Id id) throws KeyNotFoundException, PersistenceException;

  public StaffInfo loadById(Id id, Connection con) throws KeyNotFoundException, PersistenceException;

  /**
   * The direct children of one folder.
   */
  public List<StaffInfo> loadByParentId(Id parentId) throws PersistenceException;

  public List<StaffInfo> loadByParentId(Id parentId, Connection con) throws PersistenceException;

  /**
   * Every staff information entry in the course, whatever folder it sits in.
   */
  public List<StaffInfo> loadByCourseId(Id courseId) throws PersistenceException;

  /**
   * The top folder of the course's staff information.
   */
  public StaffInfoFolder loadFolderByCourseId(Id courseId, Connection con) throws KeyNotFoundException, PersistenceException;

  /**
   * The top folder of the course's staff information, or null when the course has none.
   *
   * @param heavy whether the folder's children are loaded too
   */
  public StaffInfo loadFolderByCourseId(Id courseId, Connection con, boolean heavy) throws PersistenceException;

  /**
   * Only the top folder's id. It declares KeyNotFoundException, while the heavy
   * loadFolderByCourseId returns null instead.
   */
  public Id lookupTopFolderId(Id courseId, Connection con) throws KeyNotFoundException, PersistenceException;
}
