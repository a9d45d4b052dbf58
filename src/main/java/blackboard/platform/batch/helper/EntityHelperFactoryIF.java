package blackboard.platform.batch.helper;

import blackboard.persist.DataType;

/**
 * Extension (point "blackboard.platform.batchEntityHelperFactory") giving entity helpers for the
 * data types it knows; null for the others.
 */
public interface EntityHelperFactoryIF
{
  /**
   * Return null for types this factory does not handle.
   */
  public EntityHelper getInstance(DataType type);
}
