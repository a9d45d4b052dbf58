/*
 * Persister contract that saves and deletes UploadedFile records; both operations require the
 * caller's JDBC Connection, with no form without one, and only the TYPE constant serves lookup.
 */
package blackboard.persist.content;

import blackboard.data.ValidationException;
import blackboard.data.content.UploadedFile;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;

import java.sql.Connection;

/**
 * Contract of {@link blackboard.persist.content.impl.UploadedFileDbPersisterImpl}.
 */
public interface UploadedFileDbPersister extends Persister
{
  public static final String TYPE = "UploadedFileDbPersister";

  public void persist(UploadedFile uploadedFile, Connection con) throws PersistenceException, ValidationException;

  public void deleteById(Id id, Connection con) throws KeyNotFoundException, PersistenceException;
}
