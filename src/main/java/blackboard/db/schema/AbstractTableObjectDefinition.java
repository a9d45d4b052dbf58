/*
 * Adds a table name, settable only by subclasses, to an availability-aware schema element.
 */
package blackboard.db.schema;

public abstract class AbstractTableObjectDefinition extends AbstractAvailableSchemaElement
{
  private String _tableName;

  public final String getTableName()
  {
    return _tableName;
  }

  protected final void setTableName( String tableName )
  {
    _tableName = tableName;
  }

}
