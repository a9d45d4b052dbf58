/*
 * Keeps one module's extension points and extensions in two concurrent maps, each keyed by its
 * identifier within the module. The single lookups read these maps. The map getters hand out the
 * same live maps, so whatever the extension manager adds or removes shows in later lookups.
 */
package blackboard.platform.extension.impl;

import blackboard.platform.extension.Extension;
import blackboard.platform.extension.ExtensionPoint;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Default module definition.
 */
public class ModuleImpl implements ModuleDefinition
{
  private final String _namespace;
  private final Map<String, ExtensionPoint> _extensionPoints = new ConcurrentHashMap<String, ExtensionPoint>();
  private final Map<String, ExtensionDefinition> _extensions = new ConcurrentHashMap<String, ExtensionDefinition>();

  public ModuleImpl( String namespace )
  {
    _namespace = namespace;
  }

  public String getNamespace()
  {
    return _namespace;
  }

  public ExtensionPoint getExtensionPoint( String moduleId )
  {
    return _extensionPoints.get( moduleId );
  }

  public Extension getExtension( String moduleId )
  {
    // Null when no extension has this identifier; a ConcurrentHashMap throws NullPointerException
    // on a null key.
    return _extensions.get( moduleId );
  }

  public Map<String, ExtensionPoint> getExtensionPoints()
  {
    return _extensionPoints;
  }

  public Map<String, ExtensionDefinition> getExtensions()
  {
    return _extensions;
  }
}
