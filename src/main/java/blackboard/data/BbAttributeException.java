package blackboard.data;

/**
 * Thrown when an attribute is read or written as a type other than its own.
 */
public class BbAttributeException extends RuntimeException
{
  private static final long serialVersionUID = 2787032461893573442L;

  public BbAttributeException( String message )
  {
    // Unchecked, so attribute accessors need not declare it.
    super( message );
  }
}
