package blackboard.platform.extension.impl;

import blackboard.platform.extension.Extension;
import blackboard.platform.extension.source.ExtensionPointTemplate;
import blackboard.platform.extension.source.ExtensionSource;

import java.util.Collection;

/**
 * Default implementation of the {@link ExtensionPoint} interface.
 */
public class ExtensionPointImpl extends AbstractModuleContribution implements ExtensionPointDefinition {

    private final Class<?> _type;
    private final ExtensionPointTemplate _template;
    private final ExtensionSource _source;

    /**
     * Creates an extension point.
     * 
     * @param manager
     *        The extension manager to use
     * @param namespace
     *        The module identifier
     * @param moduleId
     *        The id of the extension point
     * @param type
     *        The type the extension must extend or implement
     * @param template
     *        The template the extension point was created from (if any)
     * @param source
     *        The source the extension point was created from (if any)
     */
    public ExtensionPointImpl(ExtensionManager manager, String namespace, String moduleId, Class<?> type, ExtensionPointTemplate template,
            ExtensionSource source) {
        // A null source gives null source info, which the manager's source-handle lookups skip.
        super(manager, namespace, moduleId, source == null ? null : source.getInfo());
        _type = type;
        _template = template;
        _source = source;
    }

    /**
     * Creates an extension point without a template or source.
     * 
     * @param manager
     *        The extension manager to use
     * @param namespace
     *        The module identifier
     * @param moduleId
     *        The id of the extension point
     * @param type
     *        The type the extension must extend or implement
     */
    public ExtensionPointImpl(ExtensionManager manager, String namespace, String moduleId, Class<?> type) {
        this(manager, namespace, moduleId, type, null, null);
    }

    /**
     * Creates an extension point.
     * 
     * @param manager
     *        The extension manager to use
     * @param template
     *        The template the extension point was created from
     * @param type
     *        The type the extension must extend or implement
     * @param source
     *        The source the extension point was created from (if any)
     */
    public ExtensionPointImpl(ExtensionManager manager, ExtensionPointTemplate template, Class<?> type, ExtensionSource source) {
        // The namespace and id come from the template, so the template must not be null here.
        this(manager, template.getModule(), template.getId(), type, template, source);
    }

    /**
     * Reads live from the manager's cache under this point's unique identifier, so the result
     * tracks later registrations and removals. An empty collection means no extensions are
     * registered.
     */
    public Collection<Extension> getExtensions() {
        return getExtensionManager().getExtensions(getUniqueIdentifier());
    }

    public Class<?> getExtensionType() {
        return _type;
    }

    public ExtensionSource getSource() {
        return _source;
    }

    public ExtensionPointTemplate getTemplate() {
        return _template;
    }
}
