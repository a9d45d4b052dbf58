/*
 * Declares how ReportDefinitionType records are written and deleted. Each operation has a plain
 * form and a form that takes a JDBC Connection. Callers get the persister through the Default
 * factory keyed by TYPE.
 */
package blackboard.platform.reporting.service;

import blackboard.data.ValidationException;
import blackboard.persist.DbPersisterFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.platform.reporting.service.impl.ReportDefinitionType;

import java.sql.Connection;

/**
 * Persister of ReportDefinitionType objects.
 */
public interface ReportDefinitionTypeDbPersister extends Persister
{
  public static final String TYPE = "ReportDefinitionTypeDbPersister";

  public static final DbPersisterFactory<ReportDefinitionTypeDbPersister> Default = DbPersisterFactory.newInstance(ReportDefinitionTypeDbPersister.class, TYPE);

  public void persist(ReportDefinitionType obj) throws ValidationException, PersistenceException;

  public void persist(ReportDefinitionType obj, Connection con) throws ValidationException, PersistenceException;

  public void deleteById(Id id) throws KeyNotFoundException, PersistenceException;

  public void deleteById(Id id, Connection con) throws KeyNotFoundException, PersistenceException;

  /**
   * Removes every type record of one report definition in a single call. It exists only in the
   * Connection form, so it runs inside the caller's transaction.
   */
  public void deleteAllTypesByResourceDefinition(Id reportDefId, Connection con) throws PersistenceException;
}
