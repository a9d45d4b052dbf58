/*
 * Declares lookups of attempt files, either by file id on a given connection or by attempt id,
 * narrowed by file type and then by file name.
 */
package blackboard.persist.gradebook.ext;

import blackboard.data.gradebook.impl.AttemptFile;
import blackboard.persist.DbLoaderFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;

import java.sql.Connection;
import java.util.List;

/**
 * Loader of the files attached to attempts (the files rows joined through attempt_files).
 */
public interface AttemptFileDbLoader extends Loader
{
  public static final String TYPE = "AttemptFileDbLoader";

  public static final DbLoaderFactory<AttemptFileDbLoader> Default = DbLoaderFactory.newInstance(AttemptFileDbLoader.class, TYPE);

  /**
   * The only lookup that takes a Connection; the others take none.
   */
  public AttemptFile loadById(Id id, Connection con) throws KeyNotFoundException, PersistenceException;

  public List<AttemptFile> loadByAttemptId(Id attemptId) throws PersistenceException;

  public List<AttemptFile> loadByAttemptIdAndFileType(Id attemptId, AttemptFile.FileType fileType) throws PersistenceException;

  /**
   * Each lookup adds one condition to the one before it: attempt, then file type, then file name.
   */
  public List<AttemptFile> loadByAttemptIdFileTypeAndFileName(Id attemptId, AttemptFile.FileType fileType, String fileName) throws PersistenceException;
}
