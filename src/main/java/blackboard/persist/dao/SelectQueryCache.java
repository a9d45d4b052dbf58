/*
 * Declares a cache keyed by SelectQuery that holds list results or one typed result per query, and
 * can be linked to ResultCache instances.
 */
package blackboard.persist.dao;

import blackboard.persist.impl.SelectQuery;

import com.google.common.base.Optional;

import java.util.List;

public interface SelectQueryCache<T> {
  void putResults(final SelectQuery q);

  Optional<List<T>> getResults(final SelectQuery q);

  <R> void putResult(final SelectQuery q, Class<R> resultClass);

  <R> Optional<R> getResult(final SelectQuery q, Class<R> resultClass);

  void associateResultCache(ResultCache<?> resultCache);
}
