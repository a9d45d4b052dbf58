package blackboard.persist.impl.mapping;

/**
 * The position of an object within its ordered siblings.
 */
public class PositionMapping extends IntegerMapping
{
  /**
   * Behaves exactly like IntegerMapping; the type only marks the column's role.
   */
  public PositionMapping( String strName, String strColumnName, Use eInsertUse, Use eUpdateUse, boolean bPrimaryKey )
  {
    super( strName, strColumnName, eInsertUse, eUpdateUse, bPrimaryKey );
  }
}
