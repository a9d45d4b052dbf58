package blackboard.platform.query;

/**
 * The position of the next statement parameter to bind (1-based).
 */
public class BindIndex
{
  /**
   * Defaults to 1, as JDBC parameter indexes are 1-based; after binding three values from the
   * default it is 4.
   */
  private int _index;

  public BindIndex()
  {
    this( 1 );
  }

  public BindIndex( int index )
  {
    _index = index;
  }

  public int getIndex()
  {
    return _index;
  }

  /** Moves past the given number of bound parameters. */
  public void increment( int count )
  {
    // No bounds check; a negative count moves the index back.
    _index += count;
  }

  /** Moves past one bound parameter. */
  public void increment()
  {
    increment( 1 );
  }
}
