/*
 * Declares saving and deleting of brand associations. Each operation comes in one form without and
 * one with the caller's JDBC Connection. The Default factory, created from this interface and its
 * TYPE name, supplies the implementation. Saving may throw ValidationException as well as
 * PersistenceException, and deleting declares only PersistenceException.
 */
package blackboard.portal.persist;

import blackboard.data.ValidationException;
import blackboard.persist.DbPersisterFactory;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.portal.data.BrandAssociation;

import java.sql.Connection;

/**
 * DAO for saving and deleting the host and role associations of brands.
 */
public interface BrandAssociationDbPersister extends Persister
{
  String TYPE = "BrandAssociationDbPersister";

  DbPersisterFactory<BrandAssociationDbPersister> Default = DbPersisterFactory.newInstance(BrandAssociationDbPersister.class, TYPE);

  void persist(BrandAssociation target) throws ValidationException, PersistenceException;

  void persist(BrandAssociation target, Connection con) throws ValidationException, PersistenceException;

  void deleteById(Id id) throws PersistenceException;

  void deleteById(Id id, Connection con) throws PersistenceException;
}
