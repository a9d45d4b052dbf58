package blackboard.platform.content.impl;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.annotation.AnnotationMappingFactory;
import blackboard.platform.content.ContentAvailable;
import blackboard.platform.query.Criteria;
import blackboard.platform.query.CriterionBuilder;

/**
 * DAO for ContentAvailable
 *
 */
public class ContentAvailableDAO extends SimpleDAO<ContentAvailable>
{

  /**
   * Constructor
   */
  public ContentAvailableDAO()
  {
    super(ContentAvailable.class);
  }

  /**
   * Returns the object map for ContentAvailable.
   */
  public DbObjectMap getMap()
  {
      return AnnotationMappingFactory.getMap(ContentAvailable.class);
  }
  
  /**
   * Load ContentAvailable by Content id and user id
   * @param contentId Content id of interest
   * @param userId User id of interest
   * @return ContentAvailable, or null if none is found
   * @throws PersistenceRuntimeException
   */
  public ContentAvailable loadByContentAndUser(Id contentId, Id userId) throws PersistenceRuntimeException
  {
    // A missing row comes back as null, not KeyNotFoundException, so callers test for null.
    try
    {
      SimpleSelectQuery q = new SimpleSelectQuery(getMap());
      Criteria c = q.getCriteria();
      CriterionBuilder cb = c.createBuilder();
      // The property names must match the ContentAvailable mapping fields, or the query fails at
      // run time.
      c.add(cb.equal("contentId", contentId));
      c.add(cb.equal("userId", userId));
      
      // this should only return one
      return getDAOSupport().load(q);
    }
    catch (KeyNotFoundException e)
    {
    }
    
    return null;
  }
}
