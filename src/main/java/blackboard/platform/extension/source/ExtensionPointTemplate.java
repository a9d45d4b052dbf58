/*
 * Holds the description of one extension point: its module, id, class name and an onlyTrusted
 * flag, all fixed at construction.
 */
package blackboard.platform.extension.source;

/**
 * The immutable template for an ExtensionPoint registered via an ExtensionSource.
 *
 */
public class ExtensionPointTemplate implements ExtensionTemplate
{
    public ExtensionPointTemplate(String module, String id, String className)
    {
        // The three-argument form leaves onlyTrusted false.
        this(module, id, className, false);
    }
    
    public ExtensionPointTemplate(String module, String id, String className, boolean onlyTrusted)
    {
        _module = module;
        _id = id;
        _className = className;
        _onlyTrusted = onlyTrusted;
    }

    /* (non-Javadoc)
     * @see blackboard.platform.extension.source.ExtensionTemplate#getModule()
     */
    @Override
    public String getModule()
    {
        return _module;
    }

    /* (non-Javadoc)
     * @see blackboard.platform.extension.source.ExtensionTemplate#getId()
     */
    @Override
    public String getId()
    {
        return _id;
    }
    
    /**
     *
     * @return true if extensions should be restricted to those from trusted sources.
     */
    public boolean isOnlyTrusted()
    {
        // Returns the flag set at construction; this class applies no filtering with it.
        return _onlyTrusted;
    }

    /* (non-Javadoc)
     * @see blackboard.platform.extension.source.ExtensionTemplate#getClassName()
     */
    @Override
    public String getClassName()
    {
        return _className;
    }
    
    /*
     * (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        // Lists id, className, module and onlyTrusted, in that order.
        sb.append("ExtensionPointTemplate [");
        sb.append("id=").append(_id);
        sb.append(", className=").append(_className);
        sb.append(", module=").append(_module);
        sb.append(", onlyTrusted=").append(_onlyTrusted);
        sb.append("]");
        return sb.toString();
    }

    /**
     * All fields are final and there are no setters, so an instance never changes after
     * construction. Any value passed as null stays null.
     */
    private final String _module;
    private final String _id;
    private final String _className;
    private final boolean _onlyTrusted;
}
