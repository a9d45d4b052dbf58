package blackboard.platform.fulltextsearch.impl;

import org.apache.lucene.search.IndexSearcher;

/**
 * Counts the searches that use an index searcher, so a retired searcher is closed only when the
 * last search using it has finished.
 */
public class IndexSearcherReference
{
  private final IndexSearcher _indexSearcher;
  /**
   * Guarded by this object's lock. The searcher itself is never locked here.
   */
  private int _usage;

  public IndexSearcherReference(IndexSearcher indexSearcher)
  {
    _indexSearcher = indexSearcher;
  }

  public IndexSearcher getIndexSearcher()
  {
    return _indexSearcher;
  }

  /**
   * Every increment needs a matching decrement, or canRelease stays false and the searcher is
   * never closed.
   */
  public synchronized void incrementUsage()
  {
    _usage++;
  }

  public synchronized void decrementUsage()
  {
    _usage--;
  }

  public synchronized boolean canRelease()
  {
    // The test is <= rather than ==, so an extra decrement still counts as released.
    return _usage <= 0;
  }
}
