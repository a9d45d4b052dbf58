package blackboard.persist;

/**
 * Thrown when an object would get a name that another object of its kind already has.
 */
public class DuplicateNameException extends PersistenceException
{
  /**
   * Fixed so that serialized instances stay readable across builds of this class.
   */
  private static final long serialVersionUID = 7795209731356478012L;

  public DuplicateNameException( String msg )
  {
    super( msg );
  }
}
