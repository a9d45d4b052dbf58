/*
 * Adds XSS filtering to SimpleDAO: persist sends the object through the platform XSS filter
 * service before the ordinary save, and the other operations are inherited unchanged.
 */
package blackboard.persist.dao.impl;

import blackboard.data.Identifiable;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.platform.security.XssFilterServiceFactory;

public class XssFilteringDAO<T extends Identifiable> extends SimpleDAO<T>
{
  public XssFilteringDAO(final Class<T> cls, final String permissionTarget)
  {
    super(cls, permissionTarget);
  }

  public XssFilteringDAO(final Class<T> cls)
  {
    super(cls);
  }

  public XssFilteringDAO(final DbObjectMap map)
  {
    super(map);
  }

  @Override
  public void persist(final T t) throws PersistenceRuntimeException
  {
    // Filtering runs before the save, so what is stored is the filtered object.
    XssFilterServiceFactory.getInstance().filter(t);
    super.persist(t);
  }

}
