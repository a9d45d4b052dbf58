/*
 * Immutable, serializable value that pairs an instrument type with a collection key. It can serve
 * as a map or set key because equals and hashCode both compare the two fields.
 */
package blackboard.platform.deployment.service.internal;

import blackboard.util.StringUtil;

import java.io.Serializable;

public class InstrumentKey implements Serializable
{
  private static final long serialVersionUID = 3792696894497967497L;

  private final String _type;
  private final String _collectionKey;

  public InstrumentKey(final String type, final String collectionKey)
  {
    // The type is checked only for null, and the collection key also for emptiness. Both fields
    // are therefore non-null, which hashCode and equals rely on.
    if ((type == null) || StringUtil.isEmpty(collectionKey))
    {
      throw new IllegalArgumentException();
    }
    _type = type;
    _collectionKey = collectionKey;
  }

  public String getType()
  {
    return _type;
  }

  public String getCollectionKey()
  {
    return _collectionKey;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int hashCode()
  {
    final int prime = 31;
    int result = 1;
    // The result equals 31 * (31 + collectionKey hash) + type hash.
    result = (prime * result) + _collectionKey.hashCode();
    result = (prime * result) + _type.hashCode();
    return result;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean equals(final Object obj)
  {
    if (this == obj)
    {
      return true;
    }
    // Requires an exact class match, so an instance of a subclass never equals an InstrumentKey.
    if ((obj == null) || (getClass() != obj.getClass()))
    {
      return false;
    }
    final InstrumentKey other = (InstrumentKey) obj;
    if (!_collectionKey.equals(other._collectionKey) || !_type.equals(other._type))
    {
      return false;
    }
    return true;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String toString()
  {
    final StringBuilder builder = new StringBuilder();
    builder.append("InstrumentKey [ ");
    builder.append("type = ").append(_type).append(", ");
    builder.append("collectionKey = ").append(_collectionKey).append(" ]");
    return builder.toString();
  }
}
