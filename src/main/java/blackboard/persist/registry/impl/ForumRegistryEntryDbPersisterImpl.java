/*
 * Persists and deletes forum registry entries through the forum registry mapping, and runs one
 * bulk update on forum registry rows. Each single-argument method passes a null connection to its
 * overload, and the overloads hand the query or map to the inherited persister helpers. The bulk
 * update is built from a private query class whose fixed SQL takes no parameters. It runs through
 * the persistence manager rather than the inherited runQuery, and it handles errors differently
 * from the other methods.
 */
package blackboard.persist.registry.impl;

import blackboard.data.ValidationException;
import blackboard.data.registry.ForumRegistryEntry;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.DeleteProcedureQuery;
import blackboard.persist.impl.ModificationQuery;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.persist.impl.Query;
import blackboard.persist.impl.SimpleDeleteQuery;
import blackboard.persist.registry.ForumRegistryEntryDbPersister;
import blackboard.platform.log.LogServiceFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

public class ForumRegistryEntryDbPersisterImpl extends NewBaseDbPersister<ForumRegistryEntry>
    implements ForumRegistryEntryDbPersister
{

  /**
   * @see blackboard.persist.registry.ForumRegistryEntryDbPersister#persist(blackboard.data.registry.ForumRegistryEntry)
   */
  @Override
  public void persist(ForumRegistryEntry target) throws ValidationException, PersistenceException
  {
    // A null connection leaves the choice of connection to the two-argument overload and the base
    // persister behind it.
    persist(target, null);
  }

  /**
   * @see blackboard.persist.registry.ForumRegistryEntryDbPersister#persist(blackboard.data.registry.ForumRegistryEntry,
   *      java.sql.Connection)
   */
  @Override
  public void persist(ForumRegistryEntry target, Connection con) throws ValidationException, PersistenceException
  {
    // Insert or update is decided by the inherited doPersist from the target and the forum
    // registry mapping; this class adds no checks of its own.
    super.doPersist(ForumRegistryEntryDbMap.MAP, target, con);
  }

  /**
   * @see blackboard.persist.registry.ForumRegistryEntryDbPersister#deleteById(blackboard.persist.Id)
   */
  @Override
  public void deleteById(Id id) throws KeyNotFoundException, PersistenceException
  {
    deleteById(id, null);
  }

  /**
   * @see blackboard.persist.registry.ForumRegistryEntryDbPersister#deleteById(blackboard.persist.Id,
   *      java.sql.Connection)
   */
  @Override
  public void deleteById(Id id, Connection con) throws KeyNotFoundException, PersistenceException
  {
    // Deletion goes through the mapping's delete procedure, keyed only by the "id" parameter,
    // instead of a plain DELETE statement.
    DeleteProcedureQuery query = new DeleteProcedureQuery(ForumRegistryEntryDbMap.MAP);
    query.addParameter("id", id);
    super.runQuery(query, con);
  }

  /**
   * @see blackboard.persist.registry.ForumRegistryEntryDbPersister#deleteByKeyAndForumId(java.lang.String,
   *      java.lang.String)
   */
  @Override
  public void deleteByKeyAndForumId(String strKey, String forumId) throws KeyNotFoundException, PersistenceException
  {
    deleteByKeyAndForumId(strKey, forumId, null);
  }

  /**
   * @see blackboard.persist.registry.ForumRegistryEntryDbPersister#deleteByKeyAndForumId(java.lang.String,
   *      java.lang.String, java.sql.Connection)
   */
  @Override
  public void deleteByKeyAndForumId(String strKey, String forumId, Connection con) throws KeyNotFoundException,
      PersistenceException
  {
    // Rows are selected by the mapped Key and ForumId properties together, so one forum's entry
    // for a key can be removed without touching other forums that use the same key.
    SimpleDeleteQuery query = new SimpleDeleteQuery(ForumRegistryEntryDbMap.MAP);
    query.addWhere("Key", strKey);
    query.addWhere("ForumId", forumId);
    super.runQuery(query, con);
  }

  /**
   * @see blackboard.persist.registry.ForumRegistryEntryDbPersister#UpdateUltraAllowDeleteTreeToFalse()
   */
  @Override
  public void UpdateUltraAllowDeleteTreeToFalse() throws KeyNotFoundException, PersistenceException
  {
    // A null connection is forwarded just as in the other convenience overloads.
    UpdateUltraAllowDeleteTreeToFalse(null);
  }

  @Override
  public void UpdateUltraAllowDeleteTreeToFalse(Connection con) throws KeyNotFoundException, PersistenceException
  {
    // A PersistenceException is logged at debug level and then rethrown to the caller. Any other
    // exception is logged and then the method returns normally.
    try {
      Query query = new UpdateUltraDeleteTreeToFalseQuery();
      _pm.runDbQuery(query, con);
    } catch (Exception e) {
      LogServiceFactory.getInstance().logDebug("Error occurred while Update Ultra Forum registry ALLOW_DELETE_TREE To False:", e);
      if (e instanceof PersistenceException) {
        throw (PersistenceException) e;
      }
    }
  }

  private static class UpdateUltraDeleteTreeToFalseQuery extends ModificationQuery
  {
    /**
     * Sets ALLOW_DELETE_TREE to 'N' for forums whose conference belongs to a course with
     * ultra_status 'U' or 'P'. Only rows that are currently 'Y' match, so running it a second time
     * finds no rows and changes nothing.
     */
    private static final String SQL = "UPDATE forum_registry SET registry_value='N' WHERE  registry_key='ALLOW_DELETE_TREE' "
        + "AND registry_value='Y' AND forummain_pk1 IN (SELECT f.pk1 FROM forum_main f LEFT JOIN "
        + "conference_main c ON f.confmain_pk1=c.pk1 WHERE c.crsmain_pk1 in "
        + "(SELECT pk1 FROM course_main WHERE ultra_status in ('U','P')))";

    @Override
    protected Statement prepareStatement(Connection con) throws SQLException
    {
      // The SQL has no placeholders, so the statement is returned without binding anything and is
      // executed by ModificationQuery.
      PreparedStatement stmt = con.prepareStatement(SQL);
      return stmt;
    }
  }

}
