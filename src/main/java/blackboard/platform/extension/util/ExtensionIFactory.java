/*
 * Factory that looks up implementations of one extension point in the extension registry on every
 * call, without caching them. The static creators set three things: the trusted filter, whether
 * getInstances applies that filter, and whether getInstance wraps its single result with
 * TransactionInterfaceFactory. getInstance asks the registry for the unique extension of the
 * stored class, while getInstances returns every extension of the point.
 */
package blackboard.platform.extension.util;

import blackboard.base.IFactory;
import blackboard.base.IMultiFactory;
import blackboard.db.TransactionInterfaceFactory;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.extension.service.ExtensionRegistryFactory;

import java.util.Collection;

@PublicAPI
public class ExtensionIFactory<T> implements IMultiFactory<T> {
  @Deprecated
  public static <T> IFactory<T> getFactory(Class<? extends T> clazz, String extensionPoint) {
    return new ExtensionIFactory<T>(clazz, extensionPoint, true, false, false);
  }

  /**
   * Returns a multi-factory typed only as IFactory, with overrideTrusted true, so both getInstance
   * and getInstances honour onlyTrusted.
   */
  public static <T> IFactory<T> getFactory(Class<? extends T> clazz, String extensionPoint, boolean onlyTrusted) {
    return getMultiFactory(clazz, extensionPoint, onlyTrusted);
  }

  /**
   * Returns a factory whose instances are wrapped by the TransactionInterfaceFactory
   */
  public static <T> IFactory<T> getTransactionFactory(Class<? extends T> clazz, String extensionPoint,
                                                            boolean onlyTrusted) {
    return getMultiFactory(clazz, extensionPoint, onlyTrusted, true);
  }

  public static <T> IMultiFactory<T> getMultiFactory(Class<? extends T> clazz, String extensionPoint,
                                                           boolean onlyTrusted) {
    return getMultiFactory(clazz, extensionPoint, onlyTrusted, false);
  }

  private static <T> IMultiFactory<T> getMultiFactory(Class<? extends T> clazz, String extensionPoint,
                                                            boolean onlyTrusted, boolean transactionWrapped) {
    return new ExtensionIFactory<T>(clazz, extensionPoint, onlyTrusted, true, transactionWrapped);
  }

  private ExtensionIFactory(Class<? extends T> clazz, String extensionPoint, boolean onlyTrusted, boolean overrideTrusted,
                            boolean transactionWrapped) {
    _clazz = clazz;
    _extensionPoint = extensionPoint;
    _onlyTrusted = onlyTrusted;
    _overrideTrusted = overrideTrusted;
    _transactionWrapped = transactionWrapped;
  }

  @Override
  public T getInstance() {
    T res = ExtensionRegistryFactory.getInstance().getUniqueExtension(_clazz, _extensionPoint, _onlyTrusted);

    if (_transactionWrapped) {
      // The wrapper is built for _clazz and the registry result. Only getInstance is wrapped;
      // getInstances results are not.
      return TransactionInterfaceFactory.getInstance(_clazz, res);
    }
    return res;
  }

  @Override
  public Collection<T> getInstances() {
    // When overrideTrusted is true, the stored onlyTrusted flag is passed to the registry;
    // otherwise the one-argument lookup is used.
    return _overrideTrusted ? ExtensionRegistryFactory.getInstance().getExtensions(_extensionPoint, _onlyTrusted) : ExtensionRegistryFactory
        .getInstance().getExtensions(_extensionPoint);
  }

  /**
   * Uses the caller's flag and ignores both _onlyTrusted and _overrideTrusted.
   */
  @Deprecated
  public Collection<T> getInstances(boolean onlyTrusted) {
    return ExtensionRegistryFactory.getInstance().getExtensions(_extensionPoint, onlyTrusted);
  }

  private final Class<? extends T> _clazz;
  private final String _extensionPoint;
  private final boolean _onlyTrusted;
  private final boolean _overrideTrusted;
  /**
   * Set only in the constructor, like the final fields above it.
   */
  private boolean _transactionWrapped;
}
