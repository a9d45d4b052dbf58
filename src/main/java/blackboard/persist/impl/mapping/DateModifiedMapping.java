package blackboard.persist.impl.mapping;

import blackboard.db.BbDatabase;

/**
 * The modified date of an object, attribute {@code modifiedDate}: written as the database's current time on insert and
 * update.
 */
public class DateModifiedMapping extends CalendarMapping implements LiteralDbMapping
{
  public DateModifiedMapping()
  {
    this( "dtmodified" );
  }

  public DateModifiedMapping( String strColumnName )
  {
    // INPUT on both insert and update, so every write refreshes the date.
    super( "modifiedDate", strColumnName, Use.INPUT, Use.INPUT, false );
  }

  public String[] getLiteralValues( BbDatabase db )
  {
    // The database's now() function, so the database clock is used, not the server's.
    return new String[] { db.getType().getFunctions().now() };
  }
}
