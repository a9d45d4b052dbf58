package blackboard.util.resolver;

import blackboard.data.registry.SystemRegistryUtil;

/**
 * Resolves <code>@X@system_registry.&lt;key&gt;@X@</code> to the value of that system registry key.
 */
public class SystemRegistryResolver implements ResolverComponent
{
  public String[] getKeys()
  {
    return new String[] { "system_registry" };
  }

  public String resolve( String method, String[] attributes )
  {
    // Every method is taken as a registry key, with null passed as the fallback value.
    return SystemRegistryUtil.getString( method, null );
  }
}
