/*
 * Runs the inherited observer find query but turns each result row into an ObserverDTO: convertTo
 * takes the row's first object, casts it to User and passes it to
 * ObserverDTOHandler.createObserverDTO.
 */
package blackboard.persist.user.observer;

import blackboard.data.user.User;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.user.observer.impl.ObserverSimpleFindQuery;

import java.util.List;

/**
 * Finds the users associated with a primary user, as {@link ObserverDTO}s.
 */
public abstract class ObserverSimpleFindDTOQuery extends ObserverSimpleFindQuery
{
  public ObserverSimpleFindDTOQuery(DbObjectMap dbObjectMap, String tableAlias)
  {
    super(dbObjectMap, tableAlias);
  }

  public ObserverSimpleFindDTOQuery(User primaryUser, DbObjectMap aDbObjectMap)
  {
    super(primaryUser, aDbObjectMap);
  }

  public ObserverSimpleFindDTOQuery(User primaryUser)
  {
    super(primaryUser);
  }

  @Override
  protected Object convertTo(List<Object> objects)
  {
    // Any other objects in the row are ignored; if the first object is not a User, a
    // ClassCastException is thrown.
    return ObserverDTOHandler.createObserverDTO((User) objects.get(0));
  }

  @Override
  public void addResult(Object dto)
  {
    super.addResult(dto);
  }
}
