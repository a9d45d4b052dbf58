package blackboard.persist.metadata.service.impl;

import blackboard.platform.extension.Extension;
import blackboard.platform.extension.ExtensionFactory;

import java.util.Properties;

/**
 * Makes an extension of point "blackboard.platform.entityTypes" from the attributes of its
 * module XML element: each "blackboard.entity.&lt;key&gt;.&lt;setting&gt;" attribute describes one
 * entity type for {@link EntityTypeRegistryImpl}.
 */
public class EntityTypesExtensionFactory implements ExtensionFactory<Properties>
{
  @Override
  public Properties newInstance(Extension extension)
  {
    // Returns the extension's properties unchanged; EntityTypeRegistryImpl interprets the keys.
    return extension.getProperties();
  }
}
