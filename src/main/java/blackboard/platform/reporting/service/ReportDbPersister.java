/*
 * Declares how Report records are written and deleted. Each operation comes as a pair, one of
 * which runs on a JDBC Connection supplied by the caller. Callers get the persister through the
 * Default factory keyed by TYPE.
 */
package blackboard.platform.reporting.service;

import blackboard.data.ValidationException;
import blackboard.persist.DbPersisterFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.platform.reporting.Report;

import java.sql.Connection;

/**
 * Persister of Report objects.
 */
public interface ReportDbPersister extends Persister
{
  public static final String TYPE = "ReportDbPersister";

  public static final DbPersisterFactory<ReportDbPersister> Default = DbPersisterFactory.newInstance(ReportDbPersister.class, TYPE);

  /**
   * Declares validation and persistence failures as separate exceptions.
   */
  public void persist(Report obj) throws ValidationException, PersistenceException;

  /**
   * Lets a report write share a transaction with other work the caller does on the same
   * connection.
   */
  public void persist(Report obj, Connection con) throws ValidationException, PersistenceException;

  public void deleteById(Id id) throws KeyNotFoundException, PersistenceException;

  public void deleteById(Id id, Connection con) throws KeyNotFoundException, PersistenceException;
}
