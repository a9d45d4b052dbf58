package blackboard.platform.extension;

import java.util.Properties;

/**
 * Defines an extension contributed to an {@link ExtensionPoint}.
 *
 */
public interface Extension extends ModuleContribution
{
  /**
   * @return the {@link ExtensionPoint} this {@link Extension} implements
   */
  ExtensionPoint getExtensionPoint();

  /**
   * Creates a new extension instance object.
   * <p>
   * This method behaves differently depending on {@code isSingleton()}. If {@code true}, then it will return the same
   * instance for all calls.
   *
   * @return a newly created {@link Extension} instance object.
   * @throws ExtensionInstantiationException if there's a problem creating the instance.
   */
  Object newInstance() throws ExtensionInstantiationException;

  /**
   * @return configuration properties
   */
  Properties getProperties();

  /**
   * @return whether the same instance will be return with each call to {@code newInstance()}. If false, it will be
   *         recreated each call.
   */
  boolean isSingleton();
}
