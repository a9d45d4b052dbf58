package blackboard.platform.extension.impl;

import blackboard.platform.extension.Extension;
import blackboard.platform.extension.source.ExtensionImplTemplate;
import blackboard.platform.extension.source.ExtensionSource;

/**
 * Extension that also exposes how it was defined: its extension point id, source and template.
 */
public interface ExtensionDefinition extends Extension
{
  /**
   * The extension point's unique id as declared, which is resolved through the manager on demand.
   */
  String getExtensionPointIdentifier();
  
  /**
   * @return the {@link ExtensionSource} of this
   */
  ExtensionSource getSource();
  
  /**
   * @return the {@link ExtensionImplTemplate} of this
   */
  ExtensionImplTemplate getTemplate();
}
