/*
 * Loader contract for the GroupUpload records of one course, with and without a caller-supplied
 * JDBC Connection.
 */
package blackboard.persist.content;

import blackboard.data.content.GroupUpload;
import blackboard.persist.DbLoaderFactory;
import blackboard.persist.Id;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;

import java.sql.Connection;
import java.util.List;

/**
 * Loads the files uploaded to course groups.
 */
public interface GroupUploadDbLoader extends Loader
{
  public static final String TYPE = "GroupUploadDbLoader";

  /**
   * Default is a DbLoaderFactory built from this interface and TYPE, in place of the nested
   * Default class that other loaders in this package declare.
   */
  public static final DbLoaderFactory<GroupUploadDbLoader> Default = DbLoaderFactory.newInstance(GroupUploadDbLoader.class, TYPE);

  public List<GroupUpload> loadByCourseId(Id courseId) throws PersistenceException;

  public List<GroupUpload> loadByCourseId(Id courseId, Connection con) throws PersistenceException;
}
