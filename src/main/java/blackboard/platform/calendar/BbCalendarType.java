package blackboard.platform.calendar;

import blackboard.base.BbEnum;

/**
 * The calendars dates are shown in; the first named calendar is the primary one.
 */
public class BbCalendarType extends BbEnum
{
  private static final long serialVersionUID = 1L;

  /**
   * GREGORIAN is the enum default and is also what fromFieldName falls back to.
   */
  public static final BbCalendarType GREGORIAN = (BbCalendarType) defineDefault( new BbCalendarType( "GREGORIAN" ) );
  public static final BbCalendarType HIJRI = new BbCalendarType( "HIJRI" );
  public static final BbCalendarType GREGORIAN_HIJRI = new BbCalendarType( "GREGORIAN_HIJRI" );
  public static final BbCalendarType HIJRI_GREGORIAN = new BbCalendarType( "HIJRI_GREGORIAN" );

  private BbCalendarType( String name )
  {
    super( name );
  }

  public boolean isHijriPrimary()
  {
    // True only for the types with Hijri first. GREGORIAN_HIJRI shows Hijri second, so it gives
    // false.
    return this == HIJRI || this == HIJRI_GREGORIAN;
  }

  /**
   * @return the type of the field name, or the default type for an unknown or empty name
   */
  public static BbCalendarType fromFieldName( String name )
  {
    try
    {
      // The IllegalArgumentException for an unknown name is turned into GREGORIAN, so callers
      // never see it.
      return (BbCalendarType) BbEnum.fromFieldName( name, BbCalendarType.class, true );
    }
    catch ( IllegalArgumentException e )
    {
      return GREGORIAN;
    }
  }
}
