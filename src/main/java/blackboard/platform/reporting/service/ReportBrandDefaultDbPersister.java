/*
 * Declares how ReportBrandDefault records are stored and removed. Each operation has a plain form
 * and a form that takes the caller's JDBC Connection, so several writes can run in one
 * transaction. Callers get the persister through the Default factory keyed by TYPE.
 */
package blackboard.platform.reporting.service;

import blackboard.data.ValidationException;
import blackboard.persist.DbPersisterFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.platform.reporting.ReportBrandDefault;

import java.sql.Connection;

/**
 * Persister of ReportBrandDefault objects.
 */
public interface ReportBrandDefaultDbPersister extends Persister
{
  public static final String TYPE = "ReportBrandDefaultDbPersister";

  /**
   * Uses the same TYPE-keyed pattern as the other persisters, so the key must match the
   * implementation's registration.
   */
  public static final DbPersisterFactory<ReportBrandDefaultDbPersister> Default = DbPersisterFactory.newInstance(ReportBrandDefaultDbPersister.class, TYPE);

  /**
   * Validation and persistence failures are declared as separate exceptions.
   */
  public void persist(ReportBrandDefault obj) throws ValidationException, PersistenceException;

  public void persist(ReportBrandDefault obj, Connection con) throws ValidationException, PersistenceException;

  public void deleteById(Id id) throws KeyNotFoundException, PersistenceException;

  /**
   * Unlike the loader, deletion is by the record's own Id, not by work context.
   */
  public void deleteById(Id id, Connection con) throws KeyNotFoundException, PersistenceException;
}
