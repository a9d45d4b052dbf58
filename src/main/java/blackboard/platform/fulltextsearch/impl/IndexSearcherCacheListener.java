package blackboard.platform.fulltextsearch.impl;

import blackboard.persist.CacheListener;

/**
 * Retires the index searcher of an index when its cache token is refreshed (the index was
 * changed), so the next search opens a searcher that sees the change.
 */
public class IndexSearcherCacheListener implements CacheListener
{
  private final IndexImpl _index;

  public IndexSearcherCacheListener(IndexImpl index)
  {
    _index = index;
  }

  public String[] getTokens()
  {
    // The only token is getName(), so refreshes of other indexes leave this one alone.
    return new String[] { getName() };
  }

  public void refresh(String token)
  {
    _index.retireIndexSearcherRef();
  }

  public String getName()
  {
    // For example, an index named "courses" gives "fulltextsearch.courses".
    return "fulltextsearch." + _index.getName();
  }
}
