/*
 * Declares a per-type cache of Identifiable results, looked up by template, Id or numeric key,
 * stored eternally or quietly, and cleared per Id or entirely.
 */
package blackboard.persist.dao;

import blackboard.data.Identifiable;
import blackboard.persist.Id;

import com.google.common.base.Optional;

public interface ResultCache<T extends Identifiable> {
  String getCacheName();

  Class<T> getTargetClass();

  Optional<T> getResult(T template);

  Optional<T> getResultById(Id id);

  Optional<T> getResultByKey(Long key);

  void putResult(T result, boolean eternal);

  void putResultQuiet(T result);

  void removeResult(Id id);

  void removeAllResults();
}
