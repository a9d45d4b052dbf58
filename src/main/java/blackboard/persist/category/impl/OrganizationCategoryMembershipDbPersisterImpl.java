/*
 * Saves and deletes organization category membership rows, checking a PersistPermission through
 * SecurityUtil before each write. persist saves the membership through the
 * OrganizationCategoryMembershipDbMap mapping inside one DatabaseTransaction. When the membership
 * carries a batch UID, it also replaces the companion OrgCategoryUID row. deleteById runs a delete
 * procedure keyed on the id. deleteByBatchUID deletes the memberships whose id appears in a
 * subquery that joins them to their UID rows and filters on the batch UID. Each one-argument
 * overload hands a null connection to its two-argument form.
 */
package blackboard.persist.category.impl;

import blackboard.base.AppVersion;
import blackboard.data.ValidationException;
import blackboard.data.category.BbOrganizationCategoryMembership;
import blackboard.data.category.OrgCategoryUID;
import blackboard.db.ConnectionManager;
import blackboard.db.DatabaseTransaction;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistPermission;
import blackboard.persist.PersistenceException;
import blackboard.persist.category.OrganizationCategoryMembershipDbPersister;
import blackboard.persist.category.OrgCategoryUIDDAO;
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

public class OrganizationCategoryMembershipDbPersisterImpl extends NewBaseDbPersister<BbOrganizationCategoryMembership> implements
OrganizationCategoryMembershipDbPersister
{
  /**
   * Both permissions name the same resource: persist checks the "persist" action, and both delete
   * methods check the "delete" action held in _deletePermission1.
   */
  private final PersistPermission _persistPermission = new PersistPermission("OrganizationCategoryMembership", "persist");
  private final PersistPermission _deletePermission1 = new PersistPermission("OrganizationCategoryMembership", "delete");
  /**
   * Holds the batch UID rows kept beside memberships; persist deletes and recreates them through
   * this DAO, and deleteByBatchUID reads them through the OrgCategoryUID mapping.
   */
  private final OrgCategoryUIDDAO _uidDAO = new OrgCategoryUIDDAO();

  @Override
  public void init(BbPersistenceManager pm, AppVersion appVersion)
  {
    super.init(pm, appVersion);
  }

  @Override
  public void persist(final BbOrganizationCategoryMembership categoryMembership) throws ValidationException, PersistenceException
  {
    persist(categoryMembership, null);
  }

  @Override
  public void persist(final BbOrganizationCategoryMembership categoryMembership, Connection con) throws ValidationException, PersistenceException
  {
    SecurityUtil.checkPermission(_persistPermission);

    // The membership and its UID row are written inside the same run callback. The UID row is
    // built from categoryMembership.getId() after doPersist, so the membership must be saved
    // first.
    ConnectionManager.getDefaultInstance().performTransaction(
        new DatabaseTransaction("OrganizationCategoryMembershipDbPersisterImpl.persist") {
          public void run(Connection c)
          throws PersistenceException, ValidationException
          {
            OrganizationCategoryMembershipDbPersisterImpl.this.doPersist(OrganizationCategoryMembershipDbMap.MAP, categoryMembership, c);
            // Only when notEmpty holds for the batch UID is the UID table touched at all.
            // Otherwise any UID row saved earlier for this membership stays as it was.
            if (StringUtil.notEmpty(categoryMembership.getBatchUID())) {
              // Removing the existing UID rows for this membership before persisting a new one
              // makes a repeated save replace the row rather than add a second one.
              _uidDAO.deleteByOrgCategoryMembershipId(categoryMembership.getId());
              OrgCategoryUID membershipUID = new OrgCategoryUID();
              membershipUID.setBatchUID(categoryMembership.getBatchUID());
              membershipUID.setOrgCategoryMembershipId(categoryMembership.getId());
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

    // The delete runs through a procedure query built from the membership mapping, with the
    // membership id bound as its "id" parameter.
    DeleteProcedureQuery query = new DeleteProcedureQuery(OrganizationCategoryMembershipDbMap.MAP);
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

    DeleteQuery query = new DeleteQuery(OrganizationCategoryMembershipDbMap.MAP);
    // The subquery selects membership ids under the alias ccm. It is inner-joined to the
    // OrgCategoryUID mapping, aliased ccuid, where the UID row's orgCategoryMembershipId equals
    // the membership id.
    DbObjectMapSubquery sq = new DbObjectMapSubquery(query, OrganizationCategoryMembershipDbMap.MAP, "ccm", "id");
    sq.addJoin(SimpleJoinQuery.JoinType.Inner, AnnotationMappingFactory.getMap(OrgCategoryUID.class), "ccuid", "orgCategoryMembershipId", "id", false);
    Criteria sqc = sq.getCriteria();
    // Because the join is inner, a membership without a UID row can never match, whatever batch
    // UID is passed.
    sqc.add(sqc.createBuilder("ccuid").equal("batchUID", batchUID));
    Criteria dqc = query.getCriteria();
    // The outer delete removes every membership whose id is in the subquery result. A batch UID
    // shared by several UID rows deletes all of their memberships, and one matching none deletes
    // nothing.
    dqc.add(dqc.in("id", new Object[]{sq}));
    super.runQuery(query, con);
  }
}
