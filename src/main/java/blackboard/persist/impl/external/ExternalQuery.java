/*
 * Shared contract for external queries: register object maps, set named parameters and template
 * variables, replace the statement preparer, and expose the backing helper.
 */
package blackboard.persist.impl.external;

import blackboard.persist.impl.StatementPreparer;
import blackboard.persist.impl.mapping.DbObjectMap;

public interface ExternalQuery
{
    public void addMap(DbObjectMap map);
    
    public void addMap(DbObjectMap map, Object obj);
    
    public void setValue(String paramName, Object value);

    @Deprecated
    public void setValue(String paramName, String value);
    
    public void setVariable(String variableName, Object value);
    
    public void setStatementPreparer(StatementPreparer statementPreparer);
    
    public ExternalQueryHelper getHelper();
}
