package blackboard.platform.extension.impl;

import blackboard.platform.extension.ExtensionPoint;
import blackboard.platform.extension.source.ExtensionPointTemplate;
import blackboard.platform.extension.source.ExtensionSource;

/**
 * Internal contract for ExtensionPointImpl to obscure details about the source of a ExtensionPointImpl.
 */
public interface ExtensionPointDefinition extends ExtensionPoint {
    /**
     * @return The source of the ExtensionPointImpl definition.
     */
    ExtensionSource getSource();

    /**
     * @return A template mapping to the ExtensionPointImpl definition.
     */
    ExtensionPointTemplate getTemplate();
}
