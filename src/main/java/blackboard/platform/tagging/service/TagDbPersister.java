/*
 * Persister contract for Tag. Default is a DbPersisterFactory created for this interface under the
 * name TYPE. persist stores a tag either without a given connection or on one the caller passes
 * in, such as inside a transaction.
 */
package blackboard.platform.tagging.service;

import blackboard.data.ValidationException;
import blackboard.persist.DbPersisterFactory;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.platform.tagging.Tag;

import java.sql.Connection;

/**
 * Stores tags.
 */
public interface TagDbPersister extends Persister
{
  static final String TYPE = "TagDbPersister";

  final static DbPersisterFactory<TagDbPersister> Default = DbPersisterFactory.newInstance( TagDbPersister.class, TYPE );

  void persist( Tag tag ) throws ValidationException, PersistenceException;

  void persist( Tag tag, Connection con ) throws ValidationException, PersistenceException;
}
