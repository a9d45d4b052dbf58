package blackboard.platform.common.instrument;

import blackboard.persist.Id;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManager;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.util.resolver.ResolverComponent;

/**
 * Resolves <code>@X@bundle.&lt;key&gt;:&lt;bundle name&gt;@X@</code> to the string of the key in the
 * current locale; with a plug-in id and no bundle name, the plug-in's bundle is used.
 */
public class BundleStringResolver implements ResolverComponent
{
  private final Id _pluginId;

  public BundleStringResolver( Id pluginId )
  {
    _pluginId = pluginId;
  }

  public String[] getKeys()
  {
    return new String[] { "bundle" };
  }

  public String resolve( String method, String[] attributes )
  {
    BundleManager bm = BundleManagerFactory.getInstance();
    // The first attribute names the bundle, and any further attributes are ignored.
    boolean named = attributes != null && attributes.length > 0;
    if ( !named && _pluginId == null )
    {
      // With neither a bundle name nor a plug-in id there is no bundle to search, so the result is
      // null.
      return null;
    }
    BbResourceBundle bundle = named ? bm.getBundle( attributes[ 0 ] ) : bm.getPluginBundle( _pluginId );
    return bundle.getStringWithFallbackLocale( method, true, true );
  }
}
