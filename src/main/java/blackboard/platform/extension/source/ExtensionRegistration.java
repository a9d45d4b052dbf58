package blackboard.platform.extension.source;

/**
 * Represents a single extension registration in the context of the ExtensionManager.
 *
 */
public interface ExtensionRegistration
{
    /**
     * @return the ExtensionSource for which this registration was declared.
     */
    ExtensionSource getSource();
    
    /**
     * @return The extension registration template.
     */
    ExtensionImplTemplate getTemplate();
}
