package blackboard.platform.extension.source;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the contributions to the extension model from a given namespace.
 *
 */
public class ModuleTemplate
{
    /**
     * The namespace is not checked and may be null.
     */
    public ModuleTemplate(String namespace)
    {
        _namespace = namespace;
    }
    
    /** 
     * @return The id of the module to which these templates are associated.
     */
    public String getNamespace()
    {
        return _namespace;
    }
    
    /**
     * List of ExtensionPointTemplate, ExtensionImplTemplate, or a combination of both items.
     * 
     * @return The list of ExtensionPointTemplate and ExtensionImplTemplate contained within the module namespace.
     */
    public List<ExtensionTemplate> getExtensions()
    {
        // Returns the live list, so callers add templates to it directly; it holds both point and
        // implementation templates.
        return _extensions;
    }
    
    /*
     * (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("ModuleTemplate [");
        sb.append("namespace=").append(_namespace);
        sb.append(", extensions=").append(_extensions);
        sb.append("]");
        return sb.toString();
    }
    

    /**
     * Created empty and never replaced, so getExtensions never returns null.
     */
    private final List<ExtensionTemplate> _extensions = new ArrayList<ExtensionTemplate>();
    private final String _namespace;
}
