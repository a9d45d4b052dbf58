/*
 * A unique constraint on a table, parsed from a unique-constraint element whose columnref children
 * name the columns. An empty name attribute marks the constraint name as generated. On a defaults
 * table the name is rewritten to carry the defaults table's prefix and is validated again.
 * Attaching the constraint appends it to the table's unique-constraint list.
 */
package blackboard.db.schema;

import blackboard.util.StringUtil;

import java.util.List;

import org.w3c.dom.Element;

public class UniqueConstraint extends Constraint
{
    protected static final String XML_UNIQUE_CONSTRAINT = "unique-constraint";
    private static final String XML_COLUMN_NAME = "name";
    private static final String XML_NAME = "name";

    @Override
    public String getElementName()
    {
        return XML_UNIQUE_CONSTRAINT;
    }

    protected static UniqueConstraint parse(Element element, TableDefinition tableDef)
    {
        String constName = element.getAttribute(XML_NAME);
        validateIdentifier(constName);
        
        // Computed from the name as written in the XML, before any defaults-table rename, so a
        // renamed name never changes this flag.
        boolean isNameGenerated = StringUtil.isEmpty(constName);
        List<ColumnReference> columnRefs = ColumnReference.parse(element, "columnref", XML_COLUMN_NAME);
        if(tableDef.isDefaultsTable())
        {
            constName = tableDef.getDefaultsTableName(constName);
            // Checked a second time because the rename can change the name's length and text.
            validateIdentifier(constName);
        }
        UniqueConstraint uqConst = new UniqueConstraint(constName, tableDef.getTableName(), columnRefs, isNameGenerated);
        uqConst.setAvailability(parseTypes(element));
        uqConst.setComment(element);
        
        return uqConst;
    }
    
    public UniqueConstraint(String constraintName, String tableName, List<ColumnReference> columnRefs, boolean isNameGenerated)
    {
        super(constraintName, tableName, columnRefs, isNameGenerated);
    }

    @Override
    protected void doAttachToTableDefinition(TableDefinition tableDef)
    {
        // Adds to the list object held by the table, so it follows whatever list was last set with
        // setUniqueConstraints.
        tableDef.getUniqueConstraints().add(this);
    }
    
    @Override
    public String toString()
    {
        StringBuilder sb  = new StringBuilder();
        sb.append("UniqueConstraint [");
        sb.append("constraintName=").append(_constraintName);
        sb.append(", columnRefs=").append(_columnRefs);
        sb.append("]");
        return sb.toString();
    }
}
