package blackboard.persist.impl.mapping;

/**
 * Converts between an enum constant and its stored value, as given by {@link EnumValueMapping} (else the name).
 */
public class EnumValueMappingHelper
{
  private EnumValueMappingHelper()
  {
  }

  public static String getMapping( Enum<?> value )
  {
    if ( value == null )
    {
      return null;
    }
    EnumValueMapping mapping = value.getDeclaringClass().getAnnotation( EnumValueMapping.class );
    // Picked by ordinal: with values {"A","B"} the constant at ordinal 1 is stored as "B".
    return mapping == null ? value.name() : mapping.values()[ value.ordinal() ];
  }

  /**
   * The constant stored as the given value.
   *
   * @throws EnumConstantNotPresentException when no constant is stored as that value
   */
  public static <E extends Enum<E>> E getEnum( Class<E> enumClass, String value )
  {
    EnumValueMapping mapping = enumClass.getAnnotation( EnumValueMapping.class );
    E[] constants = enumClass.getEnumConstants();
    // A linear scan, so when two constants share a stored value the first one wins.
    for ( int i = 0; i < constants.length; i++ )
    {
      String stored = mapping == null ? constants[ i ].name() : mapping.values()[ i ];
      // Exact, case-sensitive match; a null value never matches and ends in the exception.
      if ( stored.equals( value ) )
      {
        return constants[ i ];
      }
    }
    throw new EnumConstantNotPresentException( enumClass, value );
  }
}
