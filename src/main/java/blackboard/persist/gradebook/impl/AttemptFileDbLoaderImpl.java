/*
 * Loads attempt files by reading files rows joined to attempt_files rows. Each public method
 * passes a where fragment and its bind values to the private LoadQuery. LoadQuery builds the SQL,
 * binds id, file type and file name to fixed slots, and turns each row into an AttemptFile
 * carrying the attempt id and file type taken from the join row.
 */
package blackboard.persist.gradebook.impl;

import blackboard.data.gradebook.impl.AttemptFile;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.gradebook.ext.AttemptFileDbLoader;
import blackboard.persist.impl.Bb5Util;
import blackboard.persist.impl.DbBbObjectMapUnmarshaller;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SelectQuery;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

/**
 * Loads attempt files: each files row with the attempt and file type of its attempt_files row.
 */
public class AttemptFileDbLoaderImpl extends NewBaseDbLoader<AttemptFile> implements AttemptFileDbLoader
{
  public AttemptFile loadById(Id id, Connection con) throws KeyNotFoundException, PersistenceException
  {
    // The one lookup that runs on the caller's connection; the other methods pass null to
    // loadList.
    return loadObject(new LoadQuery("f.pk1 = ?", id, null, null), con);
  }

  public List<AttemptFile> loadByAttemptId(Id attemptId) throws PersistenceException
  {
    return loadList(new LoadQuery("af.attempt_pk1 = ?", attemptId, null, null), null);
  }

  public List<AttemptFile> loadByAttemptIdAndFileType(Id attemptId, AttemptFile.FileType fileType)
      throws PersistenceException
  {
    // Builds, for example, "... where af.attempt_pk1 = ? and af.file_type = ? order by f.pk1",
    // binding the attempt id to slot 1 and the file type to slot 2.
    return loadList(new LoadQuery("af.attempt_pk1 = ? and af.file_type = ?", attemptId, fileType, null), null);
  }

  public List<AttemptFile> loadByAttemptIdFileTypeAndFileName(Id attemptId, AttemptFile.FileType fileType,
                                                              String fileName) throws PersistenceException
  {
    return loadList(new LoadQuery("af.attempt_pk1 = ? and af.file_type = ? and f.file_name = ?", attemptId,
                                  fileType, fileName), null);
  }

  /**
   * Selects files joined to attempt_files; the where clause binds the id, then the file type and
   * file name when given.
   */
  private static class LoadQuery extends SelectQuery
  {
    /**
     * Spliced into the SQL as text; every caller in this class passes a fixed literal.
     */
    private final String _where;
    private final Id _id;
    private final AttemptFile.FileType _fileType;
    private final String _fileName;
    /**
     * Both are created on the first row and reused for every later row of the same result set.
     */
    private DbBbObjectMapUnmarshaller _fileUnmarshaller;
    private DbBbObjectMapUnmarshaller _joinUnmarshaller;

    LoadQuery(String where, Id id, AttemptFile.FileType fileType, String fileName)
    {
      _where = where;
      _id = id;
      _fileType = fileType;
      _fileName = fileName;
    }

    protected Statement prepareStatement(Connection con) throws SQLException
    {
      String sql = "select " + AttemptFileDbMap.MAP.getSelectColumnListSql("f") + ", "
                   + AttemptFileDbMap.ATTEMPT_FILES_MAP.getSelectColumnListSql("af") + " from "
                   + AttemptFileDbMap.MAP.getTableName() + " f join "
                   + AttemptFileDbMap.ATTEMPT_FILES_MAP.getTableName() + " af on af.files_pk1 = f.pk1 where "
                   + _where + " order by f.pk1";
      PreparedStatement stmt = con.prepareStatement(sql);
      // Slot positions are fixed: id is 1, file type 2, file name 3. A where fragment must
      // therefore list its placeholders in that order, and a file name binds correctly only when a
      // file type comes before it.
      Bb5Util.setId(stmt, 1, _id);
      if (_fileType != null)
      {
        try
        {
          AttemptFileDbMap.FILE_TYPE_MAPPING.marshall(getContainer(), stmt, 2, _fileType);
        }
        catch (PersistenceException e)
        {
          // prepareStatement may only throw SQLException, so the mapping's PersistenceException is
          // wrapped as the cause.
          throw new SQLException(e);
        }
      }
      if (_fileName != null)
      {
        stmt.setString(3, _fileName);
      }
      return stmt;
    }

    protected void processRow(ResultSet rst) throws SQLException, PersistenceException
    {
      if (null == _fileUnmarshaller)
      {
        _fileUnmarshaller = new DbBbObjectMapUnmarshaller(AttemptFileDbMap.MAP, "f");
        _fileUnmarshaller.init(getContainer(), rst);
        _joinUnmarshaller = new DbBbObjectMapUnmarshaller(AttemptFileDbMap.ATTEMPT_FILES_MAP, "af");
        _joinUnmarshaller.init(getContainer(), rst);
      }
      // Both unmarshallers read the same row: one fills the file from the "f" columns, the other
      // builds a second AttemptFile from the "af" columns.
      AttemptFile file = (AttemptFile) _fileUnmarshaller.unmarshall();
      AttemptFile join = (AttemptFile) _joinUnmarshaller.unmarshall();
      // Only the attempt id and file type are copied from the join object, which is then dropped.
      // A file linked by several attempt_files rows yields one result per link.
      file.setAttemptId(join.getAttemptId());
      file.setFileType(join.getFileType());
      addResult(file);
    }
  }
}
