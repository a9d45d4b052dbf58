package blackboard.persist;

import java.util.ArrayList;
import java.util.List;

/**
 * Selects the cache entries of one loader: their keys start with the loader's name (see {@link CacheKey#getHashKey()}).
 */
public class FilterCacheByLoader
{
  private final List<String> _loaderNames = new ArrayList<String>();

  public FilterCacheByLoader( String loaderName )
  {
    _loaderNames.add( loaderName );
  }

  public List<String> getLoaderNames()
  {
    // Returns the live list, not a copy, so names added to it widen the filter.
    return _loaderNames;
  }

  /** Whether the cache key belongs to one of the loaders. */
  public boolean passesFilters( String cacheKey )
  {
    for ( String name : _loaderNames )
    {
      // The colon check stops loader "user" from matching keys of loader "userRole". A key equal
      // to the name matches too.
      if ( cacheKey.equals( name ) || cacheKey.startsWith( name + ":" ) )
      {
        return true;
      }
    }
    return false;
  }
}
