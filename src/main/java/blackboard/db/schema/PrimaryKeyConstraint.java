/*
 * Models a primary-key constraint read from a primary-key XML element. Parse reads the name, the
 * columnref children, the reverse flag, availability and comment, and applies defaults-table
 * renaming after the generated flag is fixed. Unlike foreign keys, which are appended to a list,
 * attaching stores this object through the table's primary-key setter.
 */
package blackboard.db.schema;

import blackboard.util.StringUtil;

import java.util.List;

import org.w3c.dom.Element;

public class PrimaryKeyConstraint extends Constraint
{
    protected static final String XML_PRIMARY_KEY = "primary-key";

    private static final String XML_COLUMN_NAME = "name";
    private static final String XML_NAME = "name";
    private static final String XML_REVERSE = "reverse";
    private static final String XML_TRUE = "true";

    @Override
    public String getElementName()
    {
        return XML_PRIMARY_KEY;
    }

    protected static PrimaryKeyConstraint parse(Element element, TableDefinition tableDef)
    {
        String constName = element.getAttribute(XML_NAME);
        validateIdentifier(constName);
        boolean isNameGenerated = StringUtil.isEmpty(constName);

        // True only when the reverse attribute reads "true" in any case; a missing attribute gives
        // false.
        boolean useReverseIndex = XML_TRUE.equalsIgnoreCase(element.getAttribute(XML_REVERSE));
        List<ColumnReference> columnRefs = ColumnReference.parse(element, ColumnReference.XML_COLUMNREF, XML_COLUMN_NAME);

        if (tableDef.isDefaultsTable())
        {
            // The generated flag is computed above from the raw attribute, so this renaming never
            // changes it.
            constName = tableDef.getDefaultsTableName(constName);
            validateIdentifier(constName);
        }

        PrimaryKeyConstraint pkConst = new PrimaryKeyConstraint(constName, tableDef.getTableName(), columnRefs, isNameGenerated);
        pkConst.setUseReverseIndex(useReverseIndex);
        pkConst.setAvailability(Constraint.parseTypes(element));
        pkConst.setComment(element);
        return pkConst;
    }

    public PrimaryKeyConstraint(String constraintName, String tableName, List<ColumnReference> columnRefs, boolean isNameGenerated)
    {
        super(constraintName, tableName, columnRefs, isNameGenerated);
    }

    @Override
    protected void doAttachToTableDefinition(TableDefinition tableDef)
    {
        tableDef.setPrimaryKeyConstraint(this);
    }

    /**
     * parse calls this right after construction, so parsed keys reflect the XML reverse attribute.
     */
    public void setUseReverseIndex(boolean useReverseIndex)
    {
        _useReverseIndex = useReverseIndex;
    }

    public boolean getUseReverseIndex()
    {
        return _useReverseIndex;
    }

    @Override
    public String toString()
    {
        // Unlike ForeignKeyConstraint's toString, this one includes the reverse-index flag.
        StringBuilder sb = new StringBuilder();
        sb.append("PrimaryKeyConstraint [");
        sb.append("constraintName=").append(_constraintName);
        sb.append(", columnRefs=").append(_columnRefs);
        sb.append(", useReverseIndex=").append(_useReverseIndex);
        sb.append("]");
        return sb.toString();
    }

    /**
     * Defaults to false for keys built directly by the constructor until setUseReverseIndex is
     * called.
     */
    private boolean _useReverseIndex;
}
