package blackboard.platform.group.impl;

import blackboard.persist.CacheKey;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.cache.CoreCache;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.annotation.AnnotationMappingFactory;
import blackboard.platform.query.Criteria;
import blackboard.platform.security.GroupRole;
import blackboard.util.StringUtil;

/**
 * Data Access Object for GroupRole assignments.
 */
public class GroupRoleDAO extends SimpleDAO<GroupRole>
{

  /**
   * Constructor
   *  
   */
  public GroupRoleDAO()
  {
    // Binds this DAO to GroupRole under the name "GroupRole"; getMap supplies the column mapping
    // from the class annotations.
    super(GroupRole.class, "GroupRole");
  }

  /**
   * Returns an instance of the GroupRoleDAO.
   * 
   * @return A GroupRoleDAO instance.
   */
  public static GroupRoleDAO get()
  {
    // Each call builds a new DAO; lookups are shared through CoreCache, not through the DAO
    // instance.
    return new GroupRoleDAO();
  }

  public DbObjectMap getMap()
  {
    return AnnotationMappingFactory.getMap(GroupRole.class);
  }

  public String getDefaultIdentifier()
  {
    // Identifier of the role used as the default; it resolves through loadByIdentifier like any
    // other identifier.
    return "BB_PARTICIPANT";
  }

  /**
   * Loads a GroupRole instance from its identifier
   * 
   * @param identifier The group role identifier.
   * 
   * @return A GroupRole instance.
   * 
   * @throws KeyNotFoundException
   */
  public GroupRole loadByIdentifier(String identifier) throws KeyNotFoundException
  {
    // Null and empty identifiers are rejected before the cache is touched, so no cache key is ever
    // built from them.
    if (StringUtil.isEmpty(identifier))
    {
      throw new IllegalArgumentException("identifier=" + identifier);
    }

    CoreCache cache = CoreCache.getInstance();
    // The key combines class name, method name and identifier, so entries from other lookups in
    // the shared cache cannot collide with these.
    CacheKey ck = new CacheKey("GroupRoleDAO", "loadByIdentifier");
    ck.addParameter(identifier);
    GroupRole value = (GroupRole)cache.getValue(ck);
    // A null from the cache is a miss and falls through to the query.
    if (value != null)
    {
      return value;
    }

    SimpleSelectQuery q = new SimpleSelectQuery(getMap());
    Criteria c = q.getCriteria();
    c.add(c.equal("identifier", identifier));
    // If load throws, nothing is cached, so a failed lookup is retried on the next call.
    value = getDAOSupport().load(q);
    // Cached only after a successful load, so later calls with the same identifier skip the query.
    cache.addEntry(ck, value);

    return value;
  }

}
