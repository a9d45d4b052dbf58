package blackboard.persist;

/**
 * Thrown when an object stored in serialized form cannot be written or read back; unchecked, as
 * {@code DbUtil.setObject} throws it without declaring it.
 */
public class ObjectSerializationException extends RuntimeException
{
  private static final long serialVersionUID = -6315874413207741135L;

  /**
   * The cause carries the failure met while writing or reading the object.
   */
  public ObjectSerializationException( String msg, Throwable nestedException )
  {
    super( msg, nestedException );
  }
}
