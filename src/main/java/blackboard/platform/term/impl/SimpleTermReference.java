/*
 * Immutable record of one entity that uses a term, checked when it is built and read through the
 * TermReference getters.
 */
package blackboard.platform.term.impl;

import blackboard.persist.Id;
import blackboard.platform.term.TermUsageManager;
import blackboard.util.StringUtil;

public final class SimpleTermReference implements TermUsageManager.TermReference
{
  public SimpleTermReference(Id termId, String entityKey, String entityType, String entityLabel, boolean required)
  {
    // The term id must be a valid primary key, and the key, type and label must be non-empty.
    // Otherwise the constructor throws IllegalArgumentException with no message, so a built
    // reference never holds blank text.
    if ((!Id.isValidPkId(termId)) || StringUtil.isEmpty(entityKey) || StringUtil.isEmpty(entityType)
        || StringUtil.isEmpty(entityLabel))
    {
      throw new IllegalArgumentException();
    }
    _termId = termId;
    _entityKey = entityKey;
    _entityType = entityType;
    _entityLabel = entityLabel;
    _required = required;
  }

  @Override
  public Id getTermId()
  {
    return _termId;
  }

  @Override
  public String getEntityType()
  {
    return _entityType;
  }

  @Override
  public String getEntityKey()
  {
    return _entityKey;
  }

  @Override
  public String getEntityName()
  {
    // The name is the label given at construction.
    return _entityLabel;
  }

  @Override
  public boolean isRequired()
  {
    return _required;

  }

  private final Id _termId;

  private final String _entityKey;
  private final String _entityType;
  private final String _entityLabel;

  private final boolean _required;
}
