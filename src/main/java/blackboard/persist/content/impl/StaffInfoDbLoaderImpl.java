/*
 * Loads staff information items of a course, and finds the course's top folder.
 * loadFolderByCourseId with the heavy flag returns null when no folder is found, the two-argument
 * form turns that null into KeyNotFoundException, and lookupTopFolderId builds on the latter. The
 * heavy flag adds the folder's direct children, loaded by parent id on the same connection.
 */
package blackboard.persist.content.impl;

import blackboard.data.content.StaffInfo;
import blackboard.data.content.StaffInfoFolder;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.content.StaffInfoDbLoader;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SimpleSelectQuery;

import java.sql.Connection;
import java.util.List;

public class StaffInfoDbLoaderImpl extends NewBaseDbLoader<StaffInfo> implements StaffInfoDbLoader
{
  @Override
  public StaffInfo loadById(Id id) throws KeyNotFoundException, PersistenceException
  {
    return loadById(id, null);
  }

  @Override
  public StaffInfo loadById(Id id, Connection con) throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(StaffInfoDbMap.MAP);
    query.addWhere("id", id);
    return loadObject(query, con);
  }

  @Override
  public List<StaffInfo> loadByParentId(Id parentId) throws PersistenceException
  {
    return loadByParentId(parentId, null);
  }

  @Override
  public List<StaffInfo> loadByParentId(Id parentId, Connection con) throws PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(StaffInfoDbMap.MAP);
    query.addWhere("ParentId", parentId);
    return loadList(query, con);
  }

  @Override
  public List<StaffInfo> loadByCourseId(Id courseId) throws PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(StaffInfoDbMap.MAP);
    query.addWhere("CourseId", courseId);
    // Returns every item of the course, folders and plain items alike, on a null connection.
    return loadList(query, null);
  }

  @Override
  public StaffInfoFolder loadFolderByCourseId(Id courseId, Connection con) throws KeyNotFoundException, PersistenceException
  {
    StaffInfo folder = loadFolderByCourseId(courseId, con, true);
    if (folder == null)
    {
      // Converts the null result of the heavy lookup into an exception, so callers never receive
      // null here.
      throw new KeyNotFoundException("No staff information folder for course " + courseId);
    }
    // The cast assumes the found item is a StaffInfoFolder.
    return (StaffInfoFolder) folder;
  }

  @Override
  public StaffInfo loadFolderByCourseId(Id courseId, Connection con, boolean heavy) throws PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(StaffInfoDbMap.MAP);
    query.addWhere("CourseId", courseId);
    // Only folder rows are read, so top-level plain items never qualify.
    query.addWhere("IsFolder", true);
    for (StaffInfo info : loadList(query, con))
    {
      // The first folder without a valid parent id is taken as the top folder; for example, rows
      // for a top folder and a subfolder give the top one regardless of row order.
      if (!Id.isValid(info.getParentId()))
      {
        // Children are added one level deep, each through loadByParentId on the same connection.
        if (heavy && info instanceof StaffInfoFolder)
        {
          for (StaffInfo child : loadByParentId(info.getId(), con))
          {
            ((StaffInfoFolder) info).getChildren().add(child);
          }
        }
        return info;
      }
    }
    // Reached when the course has no folder, or only folders that have a valid parent.
    return null;
  }

  @Override
  public Id lookupTopFolderId(Id courseId, Connection con) throws KeyNotFoundException, PersistenceException
  {
    // Goes through the throwing form, so a course without a top folder raises KeyNotFoundException
    // rather than a NullPointerException.
    return loadFolderByCourseId(courseId, con).getId();
  }
}
