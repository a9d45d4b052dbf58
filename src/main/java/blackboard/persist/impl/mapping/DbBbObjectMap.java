package blackboard.persist.impl.mapping;

/**
 * The map of a {@link blackboard.data.BbObject}: values are read from and written to its BbAttributes.
 */
public class DbBbObjectMap extends SimpleDbObjectMap
{
  public DbBbObjectMap( Class<?> objectClass, String tableName )
  {
    // Values go through the BbObject value handler rather than through fields as in
    // FieldObjectMap.
    super( objectClass, tableName, new BbObjectValueHandler() );
  }
}
