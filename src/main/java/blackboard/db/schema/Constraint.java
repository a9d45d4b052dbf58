package blackboard.db.schema;

import java.util.ArrayList;
import java.util.List;

public abstract class Constraint extends AbstractTableObjectDefinition
{
  /** Name of the constraint */
  protected String _constraintName;
  /** Columns in the constraint */
  protected List<ColumnReference> _columnRefs;
  /** Whether or not the name is generated in the schema or created by BB */
  protected boolean _isNameGenerated;

  public Constraint( String constraintName, String tableName,
      List<ColumnReference> columnRefs, boolean isNameGenerated )
  {
    _constraintName = constraintName;
    setTableName( tableName );
    _isNameGenerated = isNameGenerated;

    // Keeps the caller's list rather than copying it; a null list becomes an empty mutable list so
    // subclasses can add to it.
    if ( columnRefs != null )
      _columnRefs = columnRefs;
    else
      _columnRefs = new ArrayList<ColumnReference>();
  }

  public String getConstraintName()
  {
    return _constraintName;
  }

  public List<ColumnReference> getColumnReferences()
  {
    return _columnRefs;
  }

  public boolean isNameGenerated()
  {
    return _isNameGenerated;
  }

  /**
   * Subclasses override {@link #doAttachToTableDefinition(TableDefinition)} to perform
   * sublass-specific attach operations.
   * 
   * @param tableDef
   * @throws RuntimeException
   *           if this constraint is not on the same table as the TableDefinition.
   * @throws RuntimeException
   *           if this constraint contains a column not on the TableDefinition.
   */
  public void attachToTableDefinition( TableDefinition tableDef )
  {
    // The table name check ignores case; a null table name on the table definition throws
    // NullPointerException.
    if ( !tableDef.getTableName().equalsIgnoreCase( getTableName() ) )
      throw new RuntimeException(
          "This constraint does not match the table of provided TableDefinition." );

    // Every referenced column must exist before the subclass hook runs, so subclasses can look
    // columns up without null checks.
    for ( ColumnReference columnRef : _columnRefs )
    {
      if ( null == tableDef.getColumnDefinition( columnRef.getName() ) )
        throw new RuntimeException(
            "A column in this constraint does not match the columns in the provided TableDefinition ("
                + tableDef.getTableName() + "." + columnRef.getName() + ")" );
    }

    doAttachToTableDefinition( tableDef );
  }

  /**
   * Adds the constraint to the TableDefinition.
   * 
   * @param tableDef
   */
  protected abstract void doAttachToTableDefinition( TableDefinition tableDef );


}
