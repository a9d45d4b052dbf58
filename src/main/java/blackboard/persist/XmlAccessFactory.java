package blackboard.persist;

import blackboard.base.AppVersion;
import blackboard.platform.persistence.PersistenceServiceFactory;

/**
 * This is an owner instance holder for {@link Loader}<br>
 * and {@link Persister} implementations.<br>
 * Plugins (or any other code using persistence) should only create new
 * instances of Loader and Persister implementations thru this factory,<br>
 * allowing the implementations to be initialized with the XML persistence manager.
 */
public final class XmlAccessFactory {
   /**
    * Returned by both factory methods so callers receive the instance only after init has run.
    */
   public final static class InstanceHolder<X> {
      private X _instance;

      private InstanceHolder(X instance) {
         _instance = instance;
      }

      /**
       * @return _instance
       */
      final public X getInstance() {
         return _instance;
      }
   }

   /**
    * 
    * @param <X>
    *           Loader interface
    * @param <Y>
    *           implementation of Loader
    * @param implClass
    *           implementation class of Y
    * @return wrapper "owner" instance
    */
   public static <X extends Loader, Y extends X> InstanceHolder<X> newLoaderInstance(
         Class<Y> implClass) {
      X x;
      try {
         // Needs an accessible no-argument constructor; reflection failures are rethrown unchecked
         // as PersistenceRuntimeException.
         x = implClass.newInstance();
      }
      catch (InstantiationException e) {
         throw new PersistenceRuntimeException(e);
      }
      catch (IllegalAccessException e) {
         throw new PersistenceRuntimeException(e);
      }

      BbPersistenceManager pm = PersistenceServiceFactory.getInstance()
            .getXmlPersistenceManager();
      // The app version comes from the XML manager's own container, so the loader is tied to that
      // container's version.
      AppVersion av = pm.getContainer().getAppVersion();

      // init must run before the instance is handed out; a loader created directly would lack the
      // XML persistence manager.
      x.init(pm, av);

      InstanceHolder<X> wrapper = new InstanceHolder<X>(x);

      return wrapper;
   }

   /**
    * 
    * @param <X>
    *           Persister interface
    * @param <Y>
    *           implementation of Persister
    * @param implClass
    *           implementation class of Y
    * @return wrapper "owner" instance
    */
   public static <X extends Persister, Y extends X> InstanceHolder<X> newPersisterInstance(
         Class<Y> implClass) {
      X x;
      try {
         x = implClass.newInstance();
      }
      catch (InstantiationException e) {
         throw new PersistenceRuntimeException(e);
      }
      catch (IllegalAccessException e) {
         throw new PersistenceRuntimeException(e);
      }

      // Same wiring as newLoaderInstance: the persister gets the XML manager and its container's
      // app version.
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance()
            .getXmlPersistenceManager();
      AppVersion av = pm.getContainer().getAppVersion();

      x.init(pm, av);

      InstanceHolder<X> wrapper = new InstanceHolder<X>(x);

      return wrapper;
   }
}
