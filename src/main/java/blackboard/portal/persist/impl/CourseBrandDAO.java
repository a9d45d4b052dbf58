/*
 * Gives access to CourseBrand persistence through SimpleDAO, with the table mapping derived from
 * annotations on CourseBrand. loadFirst runs a named external select query against that map and
 * returns one CourseBrand, or null when the query fails.
 */
package blackboard.portal.persist.impl;

import blackboard.persist.PersistenceException;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.external.ExternalQueryFactory;
import blackboard.persist.impl.external.ExternalSelectQuery;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.annotation.AnnotationMappingFactory;
import blackboard.portal.data.CourseBrand;

public final class CourseBrandDAO extends SimpleDAO<CourseBrand>
{
  public static CourseBrandDAO get()
  {
    // Each call builds a fresh instance; the constructor is private, so this is the only way to
    // get one.
    return new CourseBrandDAO();
  }

  private CourseBrandDAO()
  {
    super(CourseBrand.class);
  }

  public DbObjectMap getMap()
  {
    // The map is asked of AnnotationMappingFactory on every call.
    DbObjectMap map = AnnotationMappingFactory.getMap(CourseBrand.class);
    return map;
  }

  /**
   * Loads the first CourseBrand found in the DB
   *
   * @return CourseBrand
   */
  public CourseBrand loadFirst()
  {
    ExternalSelectQuery query  =  ExternalQueryFactory.getInstance().loadSelect("core/coursebrand/load.first.coursebrand", getMap());

    try
    {
      query.run();
      return (CourseBrand)query.getResult();
    }
    catch (PersistenceException pe)
    {
      // A PersistenceException is turned into null, so callers must check for null.
      return null;
    }
  }
}
