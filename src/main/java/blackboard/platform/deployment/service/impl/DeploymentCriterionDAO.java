/*
 * Loads DeploymentCriterion rows, either alone or together with the course, user, node, term,
 * portal role or course role that a criterion can point at. One eagerly built instance holds six
 * filtered maps that limit each joined table to the listed properties. TransientFieldQuery
 * left-outer-joins all six tables to the criterion table, so a criterion still loads when a
 * reference column has no match. Its transformRow then picks the joined object that fits the
 * criterion's reference type and hands it to that type to fill the transient fields. Plain loads
 * skip the joins and use simple select queries through DAOSupport.
 */
package blackboard.platform.deployment.service.impl;

import blackboard.data.Identifiable;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.course.impl.CourseDbMap;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.QueryLoader;
import blackboard.persist.impl.SimpleJoinQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.FilteredDbObjectMap;
import blackboard.persist.impl.mapping.annotation.AnnotationMappingFactory;
import blackboard.persist.role.impl.PortalRoleDbMap;
import blackboard.persist.user.impl.UserDbMap;
import blackboard.platform.deployment.service.DeploymentCriterion;
import blackboard.platform.deployment.service.DeploymentCriterionType;
import blackboard.platform.institutionalhierarchy.NodeInternal;
import blackboard.platform.query.Criteria;
import blackboard.platform.security.persist.impl.CourseRoleDbMap;
import blackboard.platform.term.impl.TermDAO;

import java.util.List;

/**
 * The DeploymentCriterionDAO
 * 
 */
public final class DeploymentCriterionDAO extends SimpleDAO<DeploymentCriterion>
{
  /**
   * Gets the singleton instance
   * 
   * @return the instance
   */
  public static DeploymentCriterionDAO getInstance()
  {
    return INSTANCE;
  }

  /**
   * Gets the DbObjectMap
   * 
   * @return DbObjectMap
   */
  public static DbObjectMap getMap()
  {
    // Goes through INSTANCE, so this works only after the static field is set; the join query's
    // constructor calls it too.
    return INSTANCE.getDAOSupport().getMap();
  }

  /**
   * Loads a criterion by id, also load the transient reference object if needed
   * 
   * @param id
   *          the id
   * @return a DeploymentCriterion
   * @throws KeyNotFoundException
   *           if there is no criterion with the given id
   */
  public DeploymentCriterion loadByIdWithTransientFields(Id id) throws KeyNotFoundException
  {
    SimpleJoinQuery query = new TransientFieldQuery();
    Criteria c = query.getCriteria();
    // The alias ties "id" to the criterion table, because every joined map also has an "id"
    // property.
    c.add(c.createBuilder(DEPLOYMENT_CRITERION_ALIAS).equal("id", id));
    // No match ends in the declared KeyNotFoundException instead of a null result.
    return getDAOSupport().load(query);
  }

  /**
   * Loads all the associated criteria for a Deployment
   * 
   * @param deploymentId
   *          the deployment Id
   * @return the DeploymentCriteria, might be empty
   */
  public List<DeploymentCriterion> loadByDeploymentId(Id deploymentId)
  {
    SimpleSelectQuery query = new SimpleSelectQuery(getMap());
    Criteria c = query.getCriteria();
    // With a single table there is nothing to qualify, so no alias is given; the cast picks the
    // array form of createBuilder.
    c.add(c.createBuilder((String[]) null).equal(DeploymentCriterionDef.DEPLOYMENT_ID, deploymentId));
    return getDAOSupport().loadList(query);
  }

  /**
   * Loads all the associated criteria for a Deployment, also load the transient reference objects
   * 
   * @param deploymentId
   *          the deployment Id
   * @return the DeploymentCriteria, might be empty
   */
  public List<DeploymentCriterion> loadByDeploymentIdWithTransientFields(Id deploymentId)
  {
    SimpleJoinQuery query = new TransientFieldQuery();
    Criteria c = query.getCriteria();
    // The deployment filter uses the criterion alias so it can't be confused with the joined
    // tables' columns.
    c.add(c.createBuilder(DEPLOYMENT_CRITERION_ALIAS).equal(DeploymentCriterionDef.DEPLOYMENT_ID, deploymentId));
    // Each row comes back as one criterion, shaped by TransientFieldQuery.transformRow; a
    // deployment with no criteria gives an empty list.
    return new QueryLoader<DeploymentCriterion>().executeListQuery(query);
  }

  /**
   * Loads all the criteria associated with a given term
   * 
   * @param termId
   *          the Id of the term
   * @return the found criteria, could be empty
   */
  public List<DeploymentCriterion> loadByTermId(Id termId)
  {
    SimpleSelectQuery query = new SimpleSelectQuery(getMap());
    Criteria c = query.getCriteria();
    // Loads without joins, so the criteria found here carry no transient term or other reference
    // objects.
    c.add(c.createBuilder((String[]) null).equal(DeploymentCriterionDef.TERM_ID, termId));
    return getDAOSupport().loadList(query);
  }

  /**
   * Eager singleton; the private constructor means this is the only instance, so the filtered maps
   * below are also built only once.
   */
  private static final DeploymentCriterionDAO INSTANCE = new DeploymentCriterionDAO();
  /**
   * Each joined table has its own distinct alias so that columns with the same name, such as "id",
   * don't clash in the join.
   */
  private static final String DEPLOYMENT_CRITERION_ALIAS = "d";
  private static final String COURSE_ALIAS = "c";
  private static final String USER_ALIAS = "u";
  private static final String TERM_ALIAS = "t";
  private static final String NODE_ALIAS = "n";
  private static final String COURSE_ROLE_ALIAS = "r";
  private static final String PORTAL_ROLE_ALIAS = "p";
  /**
   * Only the listed properties of each joined map take part in the query, which keeps the join
   * narrow.
   */
  private final DbObjectMap _courseMap = new FilteredDbObjectMap(CourseDbMap.MAP, new String[] { "id", "ServiceLevelType", "BatchUid",
      "Title", "CourseId" });
  private final DbObjectMap _userMap = new FilteredDbObjectMap(UserDbMap.MAP, new String[] { "id", "UserName", "BatchUid", "FamilyName",
      "GivenName", "MiddleName", "OtherName", "Suffix", "Title" });
  private final DbObjectMap _nodeMap = new FilteredDbObjectMap(AnnotationMappingFactory.getMap(NodeInternal.class), new String[] { "id",
      "batchUid", "name" });
  private final DbObjectMap _termMap = new FilteredDbObjectMap(TermDAO.get().getMap(), new String[] { "id", "name", "sourcedidId",
      "sourcedidSource" });
  private final DbObjectMap _portalRoleMap = new FilteredDbObjectMap(PortalRoleDbMap.MAP, new String[] { "id", "RoleID",
      "RoleName" });
  private final DbObjectMap _courseRoleMap = new FilteredDbObjectMap(CourseRoleDbMap.MAP, new String[] { "id", "Identifier",
      "Name", "OrgName" });

  /**
   * Ctor
   */
  private DeploymentCriterionDAO()
  {
    super(DeploymentCriterion.class);
  }

  /**
   * SimpleJoinQuery that loads transient fields on DeploymentCriterion
   */
  private final class TransientFieldQuery extends SimpleJoinQuery
  {
    /**
     * Ctor
     */
    TransientFieldQuery()
    {
      // The criterion is the base table, at position 0 in each row. The joins follow in order
      // course, user, node, term, portal role, course role, at positions 1 to 6. transformRow's
      // indexes depend on this order, so reordering or adding joins breaks it.
      super(DeploymentCriterionDAO.getMap(), DEPLOYMENT_CRITERION_ALIAS);
      addJoin(JoinType.LeftOuter, _courseMap, COURSE_ALIAS, "id", DeploymentCriterionDef.COURSE_ID, true);
      addJoin(JoinType.LeftOuter, _userMap, USER_ALIAS, "id", DeploymentCriterionDef.USER_ID, true);
      addJoin(JoinType.LeftOuter, _nodeMap, NODE_ALIAS, "id", DeploymentCriterionDef.NODE_ID, true);
      addJoin(JoinType.LeftOuter, _termMap, TERM_ALIAS, "id", DeploymentCriterionDef.TERM_ID, true);
      addJoin(JoinType.LeftOuter, _portalRoleMap, PORTAL_ROLE_ALIAS, "id", DeploymentCriterionDef.PORTAL_ROLE_ID, true);
      // Unlike the other joins, the course role matches on its Identifier property against the
      // criterion's courseRole value, not on id.
      addJoin(JoinType.LeftOuter, _courseRoleMap, COURSE_ROLE_ALIAS, "Identifier", DeploymentCriterionDef.COURSE_ROLE, true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Object transformRow(List<Object> objects)
    {
      DeploymentCriterion criterion = (DeploymentCriterion) objects.get(0);
      DeploymentCriterionType type = criterion.getReferenceType();
      // When the criterion holds no reference for its type, no transient fields are set and it is
      // returned as loaded.
      if (type.containsReference(criterion))
      {
        int index;
        switch (type)
        {
          // Course and Organization share the course join at index 1, and CourseRole and OrgRole
          // share index 6. For example, a User criterion takes index 2, the row from alias u.
          case Course:
          case Organization:
            index = 1;
            break;
          case User:
            index = 2;
            break;
          case Node:
            index = 3;
            break;
          case Term:
            index = 4;
            break;
          case PortalRole:
            index = 5;
            break;
          case CourseRole:
          case OrgRole:
            index = 6;
            break;
          default:
            // Any other type that reports a reference fails with its own name, so a new type needs
            // its own case here.
            throw new IllegalArgumentException(type.name());
        }
        // The selected joined object is handed to the type, which decides which transient fields
        // of the criterion to fill.
        type.setTransientFields(criterion, (Identifiable) objects.get(index));
      }
      return criterion;
    }
  }
}
