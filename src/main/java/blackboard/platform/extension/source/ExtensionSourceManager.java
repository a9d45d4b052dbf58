package blackboard.platform.extension.source;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;
import blackboard.platform.extension.Extension;
import blackboard.platform.extension.ExtensionPoint;
import blackboard.platform.extension.source.impl.ExtensionSourceManagerImpl;

import java.util.List;
import java.util.Set;

/**
 * Extension sources allow plug-ins or modules to provide the registrations of extension point X or the implementation of extension point X.
 *
 */
public interface ExtensionSourceManager
{
    /**
     * One shared ExtensionSourceManagerImpl is created eagerly when this interface is initialized.
     */
    IFactory<? extends ExtensionSourceManager> Factory = SingletonFactory.getFactory(new ExtensionSourceManagerImpl());
    
    /**
     * Adds the provided extension source. This will have the following results:
     * <ul>
     *   <li>Registers all ExtensionPointTemplate objects within the ModuleTemplates returned by the source.</li>
     *   <li>Registers all ExtensionImplTemplate objects within the ModuleTemplates returned by the source.</li>
     * </ul>
     * 
     * @param source the source to add
     */
    void addExtensionSource(ExtensionSource source);
    
    /**
     * Removes the provided extension source.
     * 
     * @param source the source to remove
     */
    void removeExtensionSource(ExtensionSource source);
    
    /**
     * Returns the list of Extensions retrieved from a particular ExtensionSource.
     *
     * @param sourceId
     * @return the Extensions determined to be part of the ExtensionSource.
     */
    List<Extension> getExtensionsFromExtensionSource(String sourceId);
    
    /**
     * This will return the <code>ExtensionPoint</code>s that were defined by the specified
     * <code>ExtensionSource</code>.
     *
     * @param sourceId
     * @return the <code>ExtensionPoint</code>s that were defined by the specified
     * <code>ExtensionSource</code>.
     */
    List<ExtensionPoint> getExtensionPointsFromExtensionSource(String sourceId);
    
    /**
     * @param namespace
     * @return the set of deferred registrations for the given namespace.
     */
    Set<ExtensionRegistration> getDeferredRegistrations(String namespace);
}
