/*
 * Resolves named message bundles for a locale, for plug-ins and for proxy tools, and returns them
 * as named BbResourceBundle objects. Core and plug-in lookups go through load, which asks the
 * shared bundle cache by bundle name and locale, and reads the properties file itself if the cache
 * gives nothing. Proxy-tool bundles are built on each call without the cache. Each overload that
 * takes no locale uses the current one from the locale manager. Read failures become
 * MissingResourceException through missing, so callers see one exception type.
 */
package blackboard.platform.intl.impl;

import blackboard.persist.Id;
import blackboard.platform.config.ConfigurationService;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.intl.BbLocale;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleCacheFactory;
import blackboard.platform.intl.BundleManager;
import blackboard.platform.intl.BundleManagerEx;
import blackboard.platform.intl.LocaleManagerFactory;
import blackboard.platform.intl.resource.BbPropertyResourceBundle;
import blackboard.platform.plugin.PlugIn;
import blackboard.platform.plugin.PlugInManager;
import blackboard.platform.plugin.PlugInManagerFactory;
import blackboard.platform.proxytool.dao.ProxyTool;
import blackboard.platform.proxytool.ProxyToolManagerFactory;
import blackboard.platform.proxytool.ProxyToolUtil;
import blackboard.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.MissingResourceException;

/**
 * Bundles are the files <code>&lt;locale dir&gt;/&lt;locale&gt;/bundles/&lt;name&gt;.properties</code>
 * (locale dir: {@link ConfigurationService#getLocaleDir(BbLocale)}). A locale without its own file
 * of a bundle uses the file of the locale it is based on; a bundle of no file at all is empty, so
 * its keys fall back to en_US. Plug-in bundles are the files the plug-in manager names.
 */
public class BundleManagerImpl implements BundleManagerEx
{
  /** Plug-in bundles are named "PLUGINS_" + separator + id, the form PlugInManager.getPluginId reads. */
  private static final String PLUGIN_BUNDLE_PREFIX = PlugInManager.PLUGIN + "_";
  /**
   * Prefix for proxy-tool bundle names; the full name only labels the bundle and its error message
   * and is never passed to the cache.
   */
  private static final String PROXY_TOOL_BUNDLE_PREFIX = "PROXYTOOL_";

  public Class<?> getServiceInterface()
  {
    return BundleManager.class;
  }

  public BbResourceBundle getBundle( String bundleName ) throws MissingResourceException
  {
    return getBundle( bundleName, LocaleManagerFactory.getInstance().getLocale() );
  }

  public BbResourceBundle getBundle( String bundleName, String locale ) throws MissingResourceException
  {
    // no locale given: the current one, as getBundle( bundleName )
    if ( locale == null ) return getBundle( bundleName );
    return getBundle( bundleName, LocaleManagerFactory.getInstance().getLocale( locale ) );
  }

  private BbResourceBundle getBundle( String bundleName, BbLocale locale )
  {
    // The file is resolved before the cache is asked, so the based-on fallback is walked on every
    // call, even on a cache hit.
    return load( bundleName, locale, getBundleFile( bundleName, locale ) );
  }

  public BbResourceBundle getPluginBundle( Id pluginId ) throws MissingResourceException
  {
    return getPluginBundle( pluginId, LocaleManagerFactory.getInstance().getLocale() );
  }

  public BbResourceBundle getPluginBundle( Id pluginId, String locale ) throws MissingResourceException
  {
    return getPluginBundle( pluginId, LocaleManagerFactory.getInstance().getLocale( locale ) );
  }

  private BbResourceBundle getPluginBundle( Id pluginId, BbLocale locale )
  {
    // If the plug-in manager returns null or a file that does not exist, read yields an empty
    // bundle rather than failing.
    File file = PlugInManagerFactory.getInstance().getBundleFile( pluginId, locale );
    // Cached under the same prefixed name that uncachePluginBundle builds, so the two must stay in
    // step.
    return load( PLUGIN_BUNDLE_PREFIX + pluginId.toExternalString(), locale, file );
  }

  public BbResourceBundle getPluginBundle( PlugIn plugIn ) throws IOException
  {
    return getPluginBundle( plugIn.getId() );
  }

  public BbResourceBundle getProxyToolBundle( Id proxyToolId ) throws MissingResourceException
  {
    // Passes the current locale's code string, which the next overload turns back into a BbLocale.
    return getProxyToolBundle( proxyToolId, LocaleManagerFactory.getInstance().getLocale().getLocale() );
  }

  public BbResourceBundle getProxyToolBundle( Id proxyToolId, String locale ) throws MissingResourceException
  {
    BbLocale bbLocale = LocaleManagerFactory.getInstance().getLocale( locale );
    ProxyTool tool = ProxyToolManagerFactory.getInstance().loadToolById( proxyToolId );
    String name = PROXY_TOOL_BUNDLE_PREFIX + proxyToolId.toExternalString();
    try
    {
      BbPropertyResourceBundle rb = ProxyToolUtil.getInstance().getProxyToolBundle( tool, bbLocale );
      // A null result from the tool utility becomes an empty bundle, so callers always get a
      // bundle object.
      return named( new BbResourceBundle( rb == null ? new BbPropertyResourceBundle() : rb, bbLocale ), name );
    }
    catch ( IOException e )
    {
      // I/O failures are raised as MissingResourceException with the proxy-tool name and the
      // original cause.
      throw missing( name, locale, e );
    }
  }

  public File getBundleFile( String bundleName, BbLocale locale )
  {
    // Example: for fr_CA based on fr_FR with no fr_CA file, the lookup repeats under fr_FR's
    // directory; if fr_FR has no file and no other base, the fr_FR path is returned even though it
    // does not exist.
    File file = new File( getBundleDir( locale ), bundleName + ".properties" );
    String basedOn = locale.getBasedOnLocale();
    // The equality test stops a locale that names itself as its base from recursing forever.
    if ( !file.exists() && StringUtil.notEmpty( basedOn ) && !basedOn.equals( locale.getLocale() ) )
    {
      return getBundleFile( bundleName, LocaleManagerFactory.getInstance().getLocale( basedOn ) );
    }
    return file;
  }

  /**
   * The bundle, collab and plugin directories all sit under the locale dir plus the locale code
   * and differ only in the last segment.
   */
  public File getBundleDir( BbLocale locale )
  {
    return new File( localeDir( locale ), "bundles" );
  }

  public File getCollabBundleDir( BbLocale locale )
  {
    return new File( localeDir( locale ), "collab" );
  }

  public File getPluginBundleDir( BbLocale locale )
  {
    return new File( localeDir( locale ), "plugins" );
  }

  public void uncacheBundle( String bundle, String locale ) throws MissingResourceException
  {
    // Flushes by locale code string and bundle name; plug-in names must carry the prefix, which
    // uncachePluginBundle adds.
    BundleCacheFactory.getInstance().flushBundleByLocale( locale, bundle );
  }

  public void uncachePluginBundle( Id pluginId, String locale ) throws MissingResourceException
  {
    uncacheBundle( PLUGIN_BUNDLE_PREFIX + pluginId.toExternalString(), locale );
  }

  private File localeDir( BbLocale locale )
  {
    // The locale root comes from the configuration service, and the locale code is appended, for
    // example giving the locale dir plus en_US.
    return new File( ConfigurationServiceFactory.getInstance().getLocaleDir( locale ), locale.getLocale() );
  }

  private BbResourceBundle load( final String bundleName, final BbLocale locale, final File file )
  {
    // The cache is given a reader to build the bundle on a miss; the lambda captures the file that
    // was already resolved.
    BbResourceBundle cached = BundleCacheFactory.getInstance().getBundleByLocale( locale, bundleName, () -> read( bundleName, locale, file ) );
    // If the cache returns null, the file is read directly and this class does not store the
    // result.
    return ( cached != null ) ? cached : read( bundleName, locale, file );
  }

  private BbResourceBundle read( String bundleName, BbLocale locale, File file )
  {
    BbPropertyResourceBundle rb = new BbPropertyResourceBundle();
    // A null or missing file is not an error; the bundle simply stays empty.
    if ( file != null && file.exists() )
    {
      // Try-with-resources closes the stream on both success and failure.
      try ( InputStream in = new FileInputStream( file ) )
      {
        rb.addBundle( in );
      }
      catch ( IOException e )
      {
        throw missing( bundleName, locale.getLocale(), e );
      }
    }
    // Named with the name passed in, which for plug-ins is the prefixed name.
    return named( new BbResourceBundle( rb, locale ), bundleName );
  }

  private static BbResourceBundle named( BbResourceBundle bundle, String name )
  {
    // Changes and returns the same bundle, so building and naming fit in one expression.
    bundle.setBundleName( name );
    return bundle;
  }

  private static MissingResourceException missing( String bundleName, String locale, Exception cause )
  {
    // The message names the bundle and the locale; the class slot names BbResourceBundle and the
    // key slot holds the bundle name.
    MissingResourceException e = new MissingResourceException( "Cannot read bundle " + bundleName + " for " + locale,
        BbResourceBundle.class.getName(), bundleName );
    // The underlying I/O error is kept as the cause.
    e.initCause( cause );
    return e;
  }
}
