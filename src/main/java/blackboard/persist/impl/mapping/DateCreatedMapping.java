package blackboard.persist.impl.mapping;

import blackboard.db.BbDatabase;

/**
 * The created date of an object, attribute {@code createdDate}: written as the database's current time on insert.
 */
public class DateCreatedMapping extends CalendarMapping implements LiteralDbMapping
{
  public DateCreatedMapping()
  {
    this( "dtcreated" );
  }

  public DateCreatedMapping( String strColumnName )
  {
    // Use.NONE on update keeps the date set at insert unchanged afterwards.
    super( "createdDate", strColumnName, Use.INPUT, Use.NONE, false );
  }

  public String[] getLiteralValues( BbDatabase db )
  {
    // One literal for the one column; now() is the database's own function, so the database clock
    // is used.
    return new String[] { db.getType().getFunctions().now() };
  }
}
