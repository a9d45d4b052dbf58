package blackboard.db.schema;

import org.w3c.dom.Element;

/**
 * Base class for properties common to all database schemas.
 */
public abstract class AbstractSchemaElement
{
  /**
   * Limit of 30 characters; a name of exactly 30 passes and 31 is rejected.
   */
  private static final int MAX_IDENTIFIER_LENGTH = 30;

  /**
   * Description. Can be parsed from a comment on a table or the otherwise provided by the comment
   * attribute.
   */
  protected String _comment;

  public final String getComment()
  {
    return _comment;
  }

  public final void setComment( String comment )
  {
    _comment = comment;
  }

  /**
   * Sets comment by parsing xml comments on the given Element.
   * 
   * @param element
   *          an <tt>&lt;xml&gt;</tt> element
   * @see SchemaCommentParser#parse(Element)
   */
  public final void setComment( Element element )
  {
    setComment( SchemaCommentParser.getInstance().parse( element ) );
  }

  /**
   * Returns the name specific to each element.
   */
  public abstract String getElementName();

  protected static void validateIdentifier( String identifier )
      throws IllegalArgumentException
  {
    // Throws NullPointerException on a null identifier; an empty identifier passes.
    if ( identifier.length() > MAX_IDENTIFIER_LENGTH )
    {
      throw new IllegalArgumentException( "Identifier " + identifier
          + " exceeds " + MAX_IDENTIFIER_LENGTH + " characters." );
    }
  }

}
