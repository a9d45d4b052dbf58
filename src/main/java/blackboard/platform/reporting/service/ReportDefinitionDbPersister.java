/*
 * Declares how ReportDefinition records are written and deleted. Each operation has a plain form
 * and a form that takes the caller's JDBC Connection. Callers get the persister through the
 * Default factory keyed by TYPE.
 */
package blackboard.platform.reporting.service;

import blackboard.data.ValidationException;
import blackboard.persist.DbPersisterFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.platform.reporting.ReportDefinition;

import java.sql.Connection;

/**
 * Persister of ReportDefinition objects.
 */
public interface ReportDefinitionDbPersister extends Persister
{
  public static final String TYPE = "ReportDefinitionDbPersister";

  /**
   * Keyed by TYPE, so that string must match the registered implementation.
   */
  public static final DbPersisterFactory<ReportDefinitionDbPersister> Default = DbPersisterFactory.newInstance(ReportDefinitionDbPersister.class, TYPE);

  public void persist(ReportDefinition obj) throws ValidationException, PersistenceException;

  /**
   * Lets the write share a transaction with other calls on the same connection.
   */
  public void persist(ReportDefinition obj, Connection con) throws ValidationException, PersistenceException;

  public void deleteById(Id id) throws KeyNotFoundException, PersistenceException;

  public void deleteById(Id id, Connection con) throws KeyNotFoundException, PersistenceException;
}
