package blackboard.platform.extension.source;

import java.util.List;

/**
 * Container for a set of related plug-in or module extension registrations. Allows the registration of extension
 * points and the specification of extension point implementations.
 *
 */
public interface ExtensionSource
{
    /**
     * @return The ClassLoader used to load classes referenced by the provided implementation templates.
     */
    ClassLoader getClassLoader();
    
    /**
     * @return Information about the extension templates provided by this source.
     */
    ExtensionSourceInfo getInfo();
    
    /**
     * Returns the set of ModuleTemplate objects that encapsulate the extension model within this source.
     * @return the ModuleTemplates contributed by this source.
     */
    List<ModuleTemplate> getModuleTemplates();
}
