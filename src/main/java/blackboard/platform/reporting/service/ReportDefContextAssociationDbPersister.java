/*
 * Declares how the link between a report definition and a work context is written and deleted.
 * Each operation has a plain form and a form that runs on a JDBC Connection supplied by the
 * caller. Callers get the persister through the Default factory keyed by TYPE.
 */
package blackboard.platform.reporting.service;

import blackboard.data.ValidationException;
import blackboard.persist.DbPersisterFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.platform.reporting.ReportDefContextAssociation;

import java.sql.Connection;

/**
 * Persister of ReportDefContextAssociation objects.
 */
public interface ReportDefContextAssociationDbPersister extends Persister
{
  public static final String TYPE = "ReportDefContextAssociationDbPersister";

  public static final DbPersisterFactory<ReportDefContextAssociationDbPersister> Default = DbPersisterFactory.newInstance(ReportDefContextAssociationDbPersister.class, TYPE);

  public void persist(ReportDefContextAssociation obj) throws ValidationException, PersistenceException;

  public void persist(ReportDefContextAssociation obj, Connection con) throws ValidationException, PersistenceException;

  public void deleteById(Id id) throws KeyNotFoundException, PersistenceException;

  public void deleteById(Id id, Connection con) throws KeyNotFoundException, PersistenceException;

  /**
   * Deletes by the pair of definition Id and context Id rather than by the association's own Id,
   * so a caller holding only those two can remove the link. It exists only in the
   * Connection-taking form.
   */
  public void deleteByDefAndContext(Id reportDefId, Id workContextId, Connection con) throws PersistenceException;
}
