/*
 * Holds the known locales in memory, keyed by locale code, after loading them once from the
 * database when the service starts. Every lookup then reads only that map. The current locale
 * comes from the request context if its code is known, and is otherwise the default. An explicit
 * code must exist or an exception is thrown. The default is the first locale flagged as default in
 * load order, or else the en_US entry.
 */
package blackboard.platform.intl.impl;

import blackboard.base.InitializationException;
import blackboard.persist.PersistenceException;
import blackboard.platform.config.ConfigurationService;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.intl.BbLocale;
import blackboard.platform.intl.BbLocaleDbLoader;
import blackboard.platform.intl.BbLocaleNotFoundException;
import blackboard.platform.intl.LocaleManager;
import blackboard.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Locale manager over the <code>locales</code> table, read once when the service starts.
 */
public class LocaleManagerImpl implements LocaleManager
{
  private static final String FALLBACK_LOCALE = "en_US";

  /**
   * Replaced as a whole after loading and never changed in place; volatile makes the new map
   * visible to other threads. It is empty until serviceInit succeeds, so earlier lookups find
   * nothing.
   */
  private volatile Map<String, BbLocale> _locales = Collections.emptyMap();

  public Class<?> getServiceInterface()
  {
    return LocaleManager.class;
  }

  /**
   * Reads the locales; the database and persistence services have lower init levels.
   */
  public void serviceInit( ConfigurationService config ) throws InitializationException
  {
    try
    {
      // LinkedHashMap keeps the database order, which decides which default-flagged locale
      // getDefaultLocale finds first; for a duplicate code, the later row's object replaces the
      // earlier one.
      Map<String, BbLocale> locales = new LinkedHashMap<String, BbLocale>();
      for ( BbLocale locale : BbLocaleDbLoader.Default.getInstance().loadAll() )
      {
        locales.put( locale.getLocale(), locale );
      }
      // Published only after the whole list has loaded, so a failed load leaves the previous map
      // in place.
      _locales = locales;
    }
    catch ( PersistenceException e )
    {
      throw new InitializationException( "Could not load the locales", e );
    }
  }

  public BbLocale getLocale()
  {
    String code = null;
    try
    {
      // Any runtime failure while getting the context or its locale is treated as having no code.
      Context ctx = ContextManagerFactory.getInstance().getContext();
      code = ctx.getLocale();
    }
    catch ( RuntimeException e )
    {
      // no context or no user in it: the default locale applies
    }
    // An empty code or one missing from the map falls back to the default rather than throwing.
    if ( StringUtil.notEmpty( code ) && _locales.containsKey( code ) )
    {
      return _locales.get( code );
    }
    return getDefaultLocale();
  }

  public BbLocale getLocale( String locale ) throws BbLocaleNotFoundException
  {
    // A null code is treated as unknown and is not looked up in the map.
    BbLocale l = ( locale == null ) ? null : _locales.get( locale );
    if ( l == null )
    {
      throw new BbLocaleNotFoundException( "No such locale: " + locale );
    }
    return l;
  }

  /**
   * @return the locale marked as default, else en_US
   */
  public BbLocale getDefaultLocale()
  {
    for ( BbLocale l : _locales.values() )
    {
      if ( l.getIsDefault() )
      {
        return l;
      }
    }
    // If en_US is not loaded either, this throws BbLocaleNotFoundException.
    return getLocale( FALLBACK_LOCALE );
  }

  public List<BbLocale> getAll()
  {
    // A copy, so callers can change the list without touching the map.
    return new ArrayList<BbLocale>( _locales.values() );
  }
}
