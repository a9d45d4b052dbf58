/*
 * Looks up data and index tablespace names per table and version.
 */
package blackboard.db.schema;

public interface TablespaceSchema extends ExtendableSchema
{
    public String getDataTablespaceName(String tableName, String version);

    public String getIndexTablespaceName(String tableName, String version);
}
