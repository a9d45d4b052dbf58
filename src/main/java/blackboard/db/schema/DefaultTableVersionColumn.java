/*
 * Fixed column definition named def_table_orig_version, of type varchar(10), for whatever table
 * name is given; the remaining ColumnDefinition arguments are constants.
 */
package blackboard.db.schema;

public class DefaultTableVersionColumn extends ColumnDefinition
{
    public static final String COLUMN_VERSION ="def_table_orig_version";
    private static final String DATA_TYPE = "varchar(10)";

    public DefaultTableVersionColumn(String tableName)
    {
        super(tableName, COLUMN_VERSION, DATA_TYPE, null, true, null, false, null);
    }
}
