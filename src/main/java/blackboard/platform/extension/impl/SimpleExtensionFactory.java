package blackboard.platform.extension.impl;

import blackboard.platform.extension.Extension;
import blackboard.platform.extension.ExtensionFactory;

/**
 * Creates extension instances with the public no-argument constructor of the extension class.
 */
public class SimpleExtensionFactory implements ExtensionFactory<Object>
{
  private final Class<?> _extensionClass;

  public SimpleExtensionFactory( Class<?> extensionClass )
  {
    _extensionClass = extensionClass;
  }

  public Object newInstance( Extension extension ) throws Exception
  {
    // The extension argument is unused. A class without a no-argument constructor fails here with
    // NoSuchMethodException.
    return _extensionClass.getDeclaredConstructor().newInstance();
  }
}
