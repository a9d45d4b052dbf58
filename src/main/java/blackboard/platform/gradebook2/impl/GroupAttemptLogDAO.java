/*
 * Reads and deletes log rows tied to group attempts, using the object map that SimpleDAO's support
 * provides. Simple lookups and deletes filter on mapped field names. Expiry cleanup and the
 * latest-activity lookup run named external queries, which decide their own filtering. Lookups
 * that find nothing return null instead of throwing. Each call to get() builds a fresh DAO, so no
 * state is kept between calls.
 */
package blackboard.platform.gradebook2.impl;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.DeleteQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.external.ExternalModificationQuery;
import blackboard.persist.impl.external.ExternalQueryFactory;
import blackboard.persist.impl.external.ExternalSelectQuery;
import blackboard.platform.gradebook2.GroupAttemptLog;
import blackboard.platform.query.Criteria;

import java.util.List;

public class GroupAttemptLogDAO extends SimpleDAO<GroupAttemptLog>
{
  public GroupAttemptLogDAO()
  {
    super(GroupAttemptLog.class, "Grade");
  }


  public static GroupAttemptLogDAO get()
  {
    return new GroupAttemptLogDAO();
  }


  /**
   * Turns the KeyNotFoundException from the inherited lookup into a null result, so a missing id
   * is checked with a null test rather than a catch.
   */
  @Override
  public GroupAttemptLog loadById(Id groupAttemptLogId)
  {
    try
    {
      return super.loadById(groupAttemptLogId);
    }
    catch(KeyNotFoundException e)
    {
      return null;
    }
  }


  public List<GroupAttemptLog> loadByGroupAttemptId(Id groupAttemptId)
  {
    SimpleSelectQuery q = new SimpleSelectQuery(getDAOSupport().getMap());
    q.addWhere("groupAttemptId", groupAttemptId);
    // Orders by lastAccessedDate with the direction flag set to false; an attempt with no log rows
    // gives an empty result.
    q.addOrderBy("lastAccessedDate", false);
    return getDAOSupport().loadList(q);
  }


  public void deleteByGroupAttemptId(Id groupAttemptId)
  {
    DeleteQuery q = new DeleteQuery(getDAOSupport().getMap());
    Criteria c = q.getCriteria();
    c.add(c.createBuilder().equal("groupAttemptId",
                                  groupAttemptId));
    getDAOSupport().delete(q);
  }


  public void deleteByUserAttempt(Id groupAttemptId, Id userId)
  {
    DeleteQuery q = new DeleteQuery(getDAOSupport().getMap());
    Criteria c = q.getCriteria();
    c.add(c.createBuilder().equal("groupAttemptId",
                                  groupAttemptId));
    // The second equality criterion limits the delete to rows matching both the attempt and the
    // user, unlike deleteByGroupAttemptId, which filters on the attempt alone.
    c.add(c.createBuilder().equal("userId", userId));
    getDAOSupport().delete(q);
  }

  public void deleteExpiredActivities()throws PersistenceRuntimeException {

    // Binds no parameters, so which rows count as expired is decided entirely by the named
    // external query.
    ExternalModificationQuery deleteExpiredQuery = ExternalQueryFactory
                                         .getInstance()
                                         .loadModify("gradebook2/groupattemptlog_db_specific/delete.expired.entries");
    getDAOSupport().execute(deleteExpiredQuery);
  }

  public GroupAttemptLog getLatestActivity(Id userId, Id groupAttemptId)
  {
    ExternalSelectQuery query = ExternalQueryFactory
        .getInstance()
        .loadSelect("gradebook2/groupattemptlog_db_specific/retrieve.latest.non.expired.access.activity");
    query.addMap(getDAOSupport().getMap());
    query.setValue("currentUser", userId);
    query.setValue("currentGroupAttempt", groupAttemptId);
    @SuppressWarnings("unchecked")
    List<GroupAttemptLog> activities = getDAOSupport().loadList(query);
    // Only the first row is returned, so the external query's own ordering decides which entry
    // counts as latest; a null or empty result yields null.
    if (activities == null || activities.size() == 0)
    {
      return null;
    }
    else
    {
      return activities.get(0);
    }

    
  }
}
