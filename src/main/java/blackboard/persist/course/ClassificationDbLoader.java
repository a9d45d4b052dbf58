/*
 * Declares the lookups of course classifications: every classification, one by primary key or by
 * batch uid, and the parents. Each lookup except loadParents has a second form that also takes a
 * JDBC Connection.
 */
package blackboard.persist.course;

import blackboard.data.course.Classification;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;

import java.sql.Connection;
import java.util.List;

/**
 * Contract of {@link blackboard.persist.course.impl.ClassificationDbLoaderImpl}.
 */
public interface ClassificationDbLoader extends Loader
{
  public static final String TYPE = "ClassificationDbLoader";

  public List<Classification> loadAll() throws PersistenceException;

  public List<Classification> loadAll(Connection con) throws PersistenceException;

  /**
   * KeyNotFoundException is declared beside PersistenceException, so a key that matches no row can
   * be told apart from a failed query.
   */
  public Classification loadById(Id id) throws KeyNotFoundException, PersistenceException;

  public Classification loadById(Id id, Connection con) throws KeyNotFoundException, PersistenceException;

  public Classification loadByBatchUid(String strBatchUid) throws KeyNotFoundException, PersistenceException;

  public Classification loadByBatchUid(String strBatchUid, Connection con) throws KeyNotFoundException, PersistenceException;

  /**
   * Unlike the other lookups, this one has no Connection form.
   */
  public List<Classification> loadParents() throws KeyNotFoundException, PersistenceException;
}
