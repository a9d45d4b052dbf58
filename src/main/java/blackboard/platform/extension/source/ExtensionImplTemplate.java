package blackboard.platform.extension.source;

import java.util.Properties;

/**
 * Encapsulates an extension point registration for an extension point implementation of a given
 * ExtensionPointTemplate.
 *
 */
public class ExtensionImplTemplate implements ExtensionTemplate
{
    /**
     * No configuration is passed, so the template gets an empty Properties.
     */
    public ExtensionImplTemplate(String module, String id, String className, String point, boolean isSingleton, boolean useFactory)
    {
        this(module, id, className, point, isSingleton, useFactory, null);
    }
    
    /**
     * The class name is stored after the point, so the field order differs from the argument
     * order.
     */
    public ExtensionImplTemplate(String module, String id, String className, String point, boolean isSingleton, boolean useFactory, Properties config)
    {
        _module = module;
        _id = id;
        _point = point;
        _className = className;
        _isSingleton = isSingleton;
        _useFactory = useFactory;
        // A null config is swapped for an empty Properties, so getConfig never returns null.
        _config = config != null ? config : new Properties();
    }

    /*
     * (non-Javadoc)
     * @see blackboard.platform.extension.source.ExtensionTemplate#getModule()
     */
    @Override
    public String getModule()
    {
        return _module;
    }

    /*
     * (non-Javadoc)
     * @see blackboard.platform.extension.source.ExtensionTemplate#getId()
     */
    @Override
    public String getId()
    {
        return _id;
    }
    
    /**
     * @return The ExtensionPoint template id to which this extension registers.
     */
    public String getPoint()
    {
        return _point;
    }
    
    
    /* (non-Javadoc)
     * @see blackboard.platform.extension.source.ExtensionTemplate#getClassName()
     */
    @Override
    public String getClassName()
    {
        return _className;
    }
    
    /**
     * @return Whether the extension is a singleton.
     */
    public boolean isSingleton()
    {
        return _isSingleton;
    }
    
    /**
     * @return Whether a factory should be used to instantiate the extension.
     */
    public boolean isUseFactory()
    {
        return _useFactory;
    }
    
    /**
     * @return The configuration properties for this implementation. Never null.
     */
    public Properties getConfig()
    {
        return _config;
    }
    
    /*
     * (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        // Prints the label "ExtensionPointTemplate" even though this is an implementation
        // template.
        sb.append("ExtensionPointTemplate [");
        sb.append("id=").append(_id);
        sb.append(", className=").append(_className);
        
        sb.append(", point=").append(_point);
        sb.append(", module=").append(_module);
        sb.append(", isSingleton=").append(_isSingleton);
        sb.append(", useFactory=").append(_useFactory);
        sb.append(", config=").append(_config);
        sb.append("]");
        return sb.toString();
    }
    

    private final String _module;
    private final String _id;
    private final String _point;
    private final String _className;
    private final boolean _isSingleton;
    private final boolean _useFactory;
    private final Properties _config;
}
