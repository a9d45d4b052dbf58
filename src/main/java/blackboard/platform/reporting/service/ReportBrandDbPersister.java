/*
 * Declares how ReportBrand records are written and deleted. Each operation comes in two forms: one
 * leaves the connection to the implementation, and one runs on a JDBC Connection the caller
 * supplies. Callers get the persister through the Default factory keyed by TYPE.
 */
package blackboard.platform.reporting.service;

import blackboard.data.ValidationException;
import blackboard.persist.DbPersisterFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.platform.reporting.ReportBrand;

import java.sql.Connection;

/**
 * Persister of ReportBrand objects.
 */
public interface ReportBrandDbPersister extends Persister
{
  public static final String TYPE = "ReportBrandDbPersister";

  /**
   * The factory is keyed by TYPE, so changing that string changes which registration is looked up.
   */
  public static final DbPersisterFactory<ReportBrandDbPersister> Default = DbPersisterFactory.newInstance(ReportBrandDbPersister.class, TYPE);

  /**
   * ValidationException and PersistenceException are declared apart, so a rejected brand and a
   * failed write can be handled differently.
   */
  public void persist(ReportBrand obj) throws ValidationException, PersistenceException;

  /**
   * Passing a Connection lets this write share one transaction with other calls made on the same
   * connection.
   */
  public void persist(ReportBrand obj, Connection con) throws ValidationException, PersistenceException;

  public void deleteById(Id id) throws KeyNotFoundException, PersistenceException;

  public void deleteById(Id id, Connection con) throws KeyNotFoundException, PersistenceException;
}
