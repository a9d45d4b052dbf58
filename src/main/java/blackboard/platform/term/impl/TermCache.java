/*
 * Process-wide cache of Term objects handed to every TermDAO; entries are stored only under the
 * base AbstractObjectCache keys.
 */
package blackboard.platform.term.impl;

import blackboard.persist.AbstractObjectCache;
import blackboard.platform.term.Term;

public class TermCache extends AbstractObjectCache<Term>
{
  private static final TermCache TERM_CACHE = new TermCache();

  public static final String CACHE_NAME = "termCache";

  public static final TermCache getInstance()
  {
    return TERM_CACHE;
  }

  protected String getCacheName()
  {
    return CACHE_NAME;
  }
}
