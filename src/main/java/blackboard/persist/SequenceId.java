package blackboard.persist;

import com.google.common.annotations.VisibleForTesting;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * SequenceId provides a unique id that is valid for the Java VM lifetime.
 */
class SequenceId extends Id
{
  private static final long serialVersionUID = -7550441267140500564L;
  /**
   * Shared across all instances in the VM, so keys are unique per VM run regardless of DataType.
   */
  private static final AtomicInteger count = new AtomicInteger(0);
  private int _sequenceId;

  /**
   * Creates a SequenceId for a supplied DataType. A call to getKey() will return the assigned sequence id.
   *
   * @param type DataType used to restrict the SequenceId to
   */
  public SequenceId(DataType type)
  {
    super(type);
    // getAndAdd is atomic, so concurrent constructors never share a key; after Integer.MAX_VALUE
    // ids it wraps to negative.
    _sequenceId = count.getAndAdd(1);
  }


  /**
   * Always returns true for a SequenceId instance.
   *
   * @return true
   */
  @Override
  public boolean isSet()
  {
    return true;
  }

  /**
   * Returns key for a SequenceId instance. This represents the sequential number that the key was created in relation
   * to all other SequenceIds during the life of the VM.
   *
   * @return SequenceId
   */
  public int getKey()
  {
    return _sequenceId;
  }

  //for test only
  @VisibleForTesting
  void setKey(int key)
  {
      // Changing the key after the object is placed in a hashed collection breaks lookups, since
      // hashCode is the key.
      this._sequenceId = key;
  }

  /**
   * Determines if two Ids represent the same thing.
   *
   * @param obj The object instance to compare this instance to
   * @return true, when the objects are identical, otherwise false
   * @see Object#equals(java.lang.Object)
   */
  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
    {
      return true;
    }
    if (obj instanceof SequenceId)
    {
      final SequenceId that = (SequenceId)obj;
      // The DataType must match as well as the key, so ids of different types with equal keys are
      // not equal.
      return hasSameDataType(that) && _sequenceId == that.getKey();
    }
    else
    {
      return false;
    }
  }

  /**
   * Overridden to handle the SequenceId key.
   *
   * @param obj The object instance to compare this instance to
   * @return the result of comparing the two sequence keys
   */
  @Override
  public int compareTo(Id obj) throws ClassCastException
  {
    // Comparing with a non-SequenceId Id throws ClassCastException; the DataType is ignored.
    final SequenceId that = (SequenceId)obj;
    return Integer.compare(_sequenceId, that._sequenceId);
  }

  /**
   * Returns a hash value for a SequenceId. This returns the SequenceId key.
   *
   * @return hash value
   * @see Object#hashCode()
   */
  @Override
  public int hashCode()
  {
    return _sequenceId;
  }

  /**
   * Returns a string representation the SequenceId key for this SequenceId instance.
   *
   * @return SequenceId key
   */
  @Override
  public String toExternalString()
  {
    return Integer.toString(_sequenceId);
  }

  /**
   * Returns the SequenceId key for this SequenceId instance as a string for debugging and testing purposes.
   *
   * @return string representation of this instance
   */
  @Override
  public String toString()
  {
    final StringBuilder sb = new StringBuilder();
    sb.append("SequenceId{key=");
    sb.append(toExternalString());
    sb.append(", dataType=");
    sb.append(getDataType());
    sb.append(", container=");
    sb.append(getContainer());
    sb.append("}");
    return sb.toString();
  }

  /**
   * Overridden to prohibit Container assignments.
   *
   * @param container ignored
   */
  @Override
  public void setContainer(Container container)
  {
    // Any container assignment is rejected, so sequence ids always stay without one.
    throw new RuntimeException("Can't set container on a sequence id");
  }

  /**
   * Overridden as a no-op.
   */
  @Override
  public void setContainer()
  {
  }

}
