/*
 * Builds each query on CollabSessionDbMap.MAP, using property names from that map in its where and
 * order clauses. It then hands the query to the inherited loadObject or loadList.
 */
package blackboard.collab.persist.impl;

import blackboard.collab.data.CollabSession;
import blackboard.collab.persist.CollabSessionDbLoader;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SimpleSelectQuery;

import java.util.List;

public class CollabSessionDbLoaderImpl extends NewBaseDbLoader<CollabSession> implements CollabSessionDbLoader
{
  @Override
  public CollabSession loadById( Id id ) throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery( CollabSessionDbMap.MAP );
    query.addWhere( "id", id );
    return super.loadObject( query, null );
  }

  @Override
  public List<CollabSession> loadByCourseId( Id courseId, boolean availableOnly ) throws PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery( CollabSessionDbMap.MAP );
    query.addWhere( "CourseId", courseId );
    // With availableOnly false, no availability condition is added, so unavailable sessions are
    // returned too.
    if ( availableOnly )
    {
      query.addWhere( "IsAvailable", true );
    }
    // Results come back sorted by title.
    query.addOrderBy( "Title" );
    return super.loadList( query, null );
  }
}
