package blackboard.platform.extension.source;

/**
 * @see blackboard.platform.extension.source.ExtensionPointTemplate
 * @see blackboard.platform.extension.source.ExtensionImplTemplate
 *
 */
public interface ExtensionTemplate
{
    /**
     * @return The unique id of the extension point or extension point implementation registered using this template.
     */
    String getId();
    
    /**
     * @return The name of the type or interface specified by this template.
     */
    String getClassName();
    
    /**
     * @return The module namespace to which this extension template corresponds.
     */
    String getModule();
}
