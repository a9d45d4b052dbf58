/*
 * Provides a generic data access object for one Identifiable type by forwarding every load,
 * persist, update and delete call to a single DAOSupport chosen at construction. withConnection
 * returns a javassist subclass proxy whose handler wraps each intercepted method call in a
 * DatabaseOperation. That operation runs through the default ConnectionManager on a Connection the
 * caller supplies. Subclasses reach the shared helper through getDAOSupport, and a proxy keeps
 * their overrides because it subclasses the runtime class.
 */
package blackboard.persist.dao.impl;

import blackboard.data.Identifiable;
import blackboard.db.ConnectionManager;
import blackboard.db.DatabaseOperation;
import blackboard.db.schema.DatabaseDefinition;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.dao.DAO;
import blackboard.persist.impl.mapping.DbObjectMap;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.sql.Connection;
import java.util.List;

import javassist.util.proxy.MethodHandler;
import javassist.util.proxy.Proxy;
import javassist.util.proxy.ProxyFactory;

public class SimpleDAO<T extends Identifiable> implements DAO<T>
{

  /**
   * Holds the mapping, database and permission target for this DAO; it is final, so every call on
   * one instance uses the same configuration.
   */
  private final DAOSupport<T> _support;

  public SimpleDAO(Class<T> cls)
  {
    this(cls, null);
  }

  public SimpleDAO(Class<T> cls, String permissionTarget)
  {
    this(new DAOSupport<T>(cls));
    // A null permission target leaves DAOSupport with its own setting; only a non-null value is
    // passed on.
    if (permissionTarget != null)
      _support.setPermissionTarget(permissionTarget);
  }

  public SimpleDAO(Class<T> cls, String permissionTarget, DatabaseDefinition dbname)
  {
    // Same as the two-argument constructor, except that DAOSupport is bound to the given database
    // definition instead of the default one.
    this(new DAOSupport<T>(cls, dbname));
    if (permissionTarget != null) {
      _support.setPermissionTarget(permissionTarget);
    }
  }

  public SimpleDAO(Class<T> cls, DbObjectMap map, Optional<String> mapLabel)
  {
    this(new DAOSupport<T>(cls, map, mapLabel));
  }

  public SimpleDAO(DbObjectMap map)
  {
    this(new DAOSupport<T>(map));
  }

  /**
   * Every public constructor funnels into this one, so _support is assigned exactly once per
   * instance.
   */
  private SimpleDAO(DAOSupport<T> support)
  {
    _support = support;
  }

  protected DAOSupport<T> getDAOSupport()
  {
    return _support;
  }

  public T loadById(final Id id) throws PersistenceRuntimeException, KeyNotFoundException
  {
    return getDAOSupport().loadById(id);
  }

  public List<T> loadByIds(final List<Id> ids) throws PersistenceRuntimeException
  {
    return getDAOSupport().loadByIds(ids);
  }

  public List<T> loadAll() throws PersistenceRuntimeException
  {
    return getDAOSupport().loadAll();
  }

  public void persist(T t) throws PersistenceRuntimeException
  {
    getDAOSupport().persist(t);
  }

  public void deleteById(Id id) throws PersistenceRuntimeException
  {
    getDAOSupport().deleteById(id);
  }

  public SimpleDAO<T> withConnection(final Connection con)
  {
    // With a null connection no proxy is built and this same DAO is returned, so its calls run
    // without a caller-supplied connection.
    if (null != con) {
      // doPrivileged makes proxy class generation run with this code's own permissions rather than
      // those of every caller on the stack.
      return AccessController.doPrivileged(new PrivilegedAction<SimpleDAO<T>>() {
        public SimpleDAO<T> run() {
          ProxyFactory factory = new ProxyFactory();
          // Subclassing the runtime class rather than SimpleDAO keeps a subclass's overrides, such
          // as XssFilteringDAO.persist, on the proxy.
          factory.setSuperclass(SimpleDAO.this.getClass());
          final Class<SimpleDAO<T>> clazz = factory.createClass();
          try
          {
            SimpleDAO<T> proxy = clazz.newInstance();
            ((Proxy)proxy).setHandler(new SimpleDAO.OperationHandler(con));
            return proxy;
          }
          catch (InstantiationException | IllegalAccessException e) {
            // Reflective instantiation failures surface as the unchecked persistence exception
            // that callers of this DAO already handle.
            throw new PersistenceRuntimeException(
              "Failed to create proxy", e);
          }
        }
      });
    }
    return this;
  }

  public void update(T obj)
    throws PersistenceRuntimeException
  {
    getDAOSupport().update(obj, true);
  }

  /**
   * Intercepts calls on a withConnection proxy and runs each one inside a DatabaseOperation bound
   * to one Connection.
   */
  private static final class OperationHandler
    implements MethodHandler
  {
    private final Connection _con;

    public OperationHandler(Connection con)
    {
      Preconditions.checkNotNull(con, "Connection may not be null");
      _con = con;
    }

    public Object invoke(final Object self, final Method method, final Method proceed, final Object[] args)
      throws Exception
    {
      // A one-element array lets the anonymous operation hand its result back, since it can
      // capture only effectively final locals.
      final Object[] returnValue = new Object[1];
      DatabaseOperation operation = new DatabaseOperation() {
        public void run() {
          try {
            // proceed calls the superclass implementation on the proxy itself, so the normal DAO
            // logic runs inside the operation.
            returnValue[0] = proceed.invoke(self, args);
          } catch (InvocationTargetException e) {
            // The cause is unwrapped so the caller sees the DAO method's own failure rather than
            // the reflection wrapper.
            throw new PersistenceRuntimeException(e.getCause());
          } catch (IllegalAccessException e) {
            throw new PersistenceRuntimeException(e);
          }
        }
      };
      ConnectionManager.getDefaultInstance().performOperation(operation, _con);
      // The value is read only after performOperation has returned; a void method leaves it null.
      return returnValue[0];
    }
  }
}
