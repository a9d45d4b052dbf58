package blackboard.persist;

/**
 * Thrown when an object would get a batch uid that another object of its kind already has.
 */
public class DuplicateBatchUidException extends PersistenceException
{
  /**
   * Fixed so that serialized instances stay readable across builds of this class.
   */
  private static final long serialVersionUID = -5533520129387416204L;

  /**
   * Keeps the cause as the nested exception for callers to inspect.
   */
  public DuplicateBatchUidException( Throwable nestedException )
  {
    super( nestedException );
  }
}
