/*
 * Saves and deletes course category memberships, checking a persist or delete permission before
 * each write. Each one-argument method passes a null connection to its connection-taking form.
 * Saving runs one transaction that writes the membership row and, when a batch UID is set,
 * replaces its UID record. Deleting works either by id through a delete procedure or by batch UID
 * through a subquery joined to the UID records.
 */
package blackboard.persist.category.impl;

import blackboard.base.AppVersion;
import blackboard.data.ValidationException;
import blackboard.data.category.BbCourseCategoryMembership;
import blackboard.data.category.CourseCategoryUID;
import blackboard.db.ConnectionManager;
import blackboard.db.DatabaseTransaction;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistPermission;
import blackboard.persist.PersistenceException;
import blackboard.persist.category.CourseCategoryMembershipDbPersister;
import blackboard.persist.category.CourseCategoryUIDDAO;
import blackboard.persist.impl.DeleteProcedureQuery;
import blackboard.persist.impl.DeleteQuery;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.persist.impl.SimpleJoinQuery;
import blackboard.persist.impl.mapping.annotation.AnnotationMappingFactory;
import blackboard.persist.impl.mapping.query.DbObjectMapSubquery;
import blackboard.platform.query.Criteria;
import blackboard.platform.security.SecurityUtil;
import blackboard.util.StringUtil;

import java.sql.Connection;

public class CourseCategoryMembershipDbPersisterImpl extends NewBaseDbPersister<BbCourseCategoryMembership> implements
CourseCategoryMembershipDbPersister
{
  /**
   * Checked before persist; the delete permission below guards both delete paths.
   */
  private final PersistPermission _persistPermission = new PersistPermission("CourseCategoryMembership", "persist");
  private final PersistPermission _deletePermission1 = new PersistPermission("CourseCategoryMembership", "delete");
  private final CourseCategoryUIDDAO _uidDAO = new CourseCategoryUIDDAO();

  @Override
  public void init(BbPersistenceManager pm, AppVersion appVersion)
  {
    super.init(pm, appVersion);
  }

  @Override
  public void persist(final BbCourseCategoryMembership categoryMembership) throws ValidationException, PersistenceException
  {
    persist(categoryMembership, null);
  }

  @Override
  public void persist(final BbCourseCategoryMembership categoryMembership, Connection con) throws ValidationException, PersistenceException
  {
    SecurityUtil.checkPermission(_persistPermission);

    // Both the row write and the UID steps run inside the run body of one DatabaseTransaction, and
    // the caller's connection is handed to performTransaction.
    ConnectionManager.getDefaultInstance().performTransaction(
        new DatabaseTransaction("CourseCategoryMembershipDbPersisterImpl.persist") {
          public void run(Connection c)
          throws PersistenceException, ValidationException
          {
            // The membership row is written first, and only afterwards do the UID steps read its
            // id.
            CourseCategoryMembershipDbPersisterImpl.this.doPersist(CourseCategoryMembershipDbMap.MAP, categoryMembership, c);
            // When the batch UID is empty, the existing UID records for this membership are left
            // as they are.
            if (StringUtil.notEmpty(categoryMembership.getBatchUID())) {
              // Existing UID records for this membership are removed before the new one is saved,
              // so a repeated persist replaces the record rather than adding another.
              _uidDAO.deleteByCourseCatMembershipId(categoryMembership.getId());
              CourseCategoryUID membershipUID = new CourseCategoryUID();
              membershipUID.setBatchUID(categoryMembership.getBatchUID());
              membershipUID.setCourseCategoryMembershipId(categoryMembership.getId());
              _uidDAO.persist(membershipUID);
            }
          }
        }, con);
  }

  @Override
  public void deleteById(Id id) throws KeyNotFoundException, PersistenceException
  {
    deleteById(id, null);
  }

  @Override
  public void deleteById(Id id, Connection con) throws KeyNotFoundException, PersistenceException
  {
    SecurityUtil.checkPermission(_deletePermission1);

    // Deleting by id goes through the map's delete procedure with a single "id" parameter.
    DeleteProcedureQuery query = new DeleteProcedureQuery(CourseCategoryMembershipDbMap.MAP);
    query.addParameter("id", id);

    super.runQuery(query, con);
  }

  @Override
  public void deleteByBatchUID(String batchUID) throws KeyNotFoundException, PersistenceException
  {
    deleteByBatchUID(batchUID, null);
  }

  @Override
  public void deleteByBatchUID(String batchUID, Connection con) throws KeyNotFoundException, PersistenceException
  {
    SecurityUtil.checkPermission(_deletePermission1);

    DeleteQuery query = new DeleteQuery(CourseCategoryMembershipDbMap.MAP);
    // The subquery selects membership ids under the alias ccm.
    DbObjectMapSubquery sq = new DbObjectMapSubquery(query, CourseCategoryMembershipDbMap.MAP, "ccm", "id");
    // An inner join to the UID table (alias ccuid) links each UID record's
    // courseCategoryMembershipId to a membership id.
    sq.addJoin(SimpleJoinQuery.JoinType.Inner, AnnotationMappingFactory.getMap(CourseCategoryUID.class), "ccuid", "courseCategoryMembershipId", "id", false);
    Criteria sqc = sq.getCriteria();
    sqc.add(sqc.createBuilder("ccuid").equal("batchUID", batchUID));
    Criteria dqc = query.getCriteria();
    // Deletes every membership whose id is in the subquery; for example, if batch UID "X" is
    // linked to memberships 5 and 7, both rows are removed.
    dqc.add(dqc.in("id", new Object[]{sq}));
    super.runQuery(query, con);
  }
}
