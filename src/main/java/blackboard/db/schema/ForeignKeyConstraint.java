/*
 * Models a foreign-key constraint read from a foreign-key XML element. The static parse reads the
 * name, the referenced table, the on-delete mode, the columnref and fk-columnref children,
 * availability, comment and the no-validate flag, then builds the object. The constructors chain
 * from the six-argument form down to Constraint. Attaching adds the constraint to its table's
 * foreign-key list.
 */
package blackboard.db.schema;

import blackboard.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

public class ForeignKeyConstraint extends Constraint
{
    protected static final String XML_FOREIGN_KEY = "foreign-key";

    private static final String XML_COLUMN_NAME = "name";
    private static final String XML_FK_COLUMN_NAME = "name";
    private static final String XML_NAME = "name";
    private static final String XML_REFERENCE_TABLE = "reference-table";
    private static final String XML_NO_VALIDATE = "no-validate";

    /**
     * Set only through setReferencedTableName, which parse calls; an object built directly by a
     * constructor keeps null until then.
     */
    private String _referencedTableName;

    public static enum OnDelete {
        Cascade, SetNull, None;
        private static final String XML_ON_DELETE = "on-delete";

        public static OnDelete parse(Element element)
        {
            return fromString(element.getAttribute(XML_ON_DELETE));
        }
        /**
         * Compares against constant names ignoring case, so "cascade" gives Cascade and "setnull"
         * gives SetNull. Any other text, such as "set-null", the empty string from a missing
         * attribute, or null, falls back to None.
         */
        public static final OnDelete fromString (String str)
        {
            for(OnDelete e: values()) {
                if(e.toString().equalsIgnoreCase(str)) {
                    return e;
                }
            }
            return OnDelete.None;
        }
    }

    private OnDelete _onDelete = OnDelete.None;
    private boolean _novalidate = false;

    @Override
    public String getElementName() {
        return XML_FOREIGN_KEY;
    }

    protected static ForeignKeyConstraint parse(Element element, TableDefinition tableDef)
    {
        String constName = element.getAttribute(XML_NAME);
        validateIdentifier(constName);
        // The generated flag reflects the attribute as written, before any defaults-table renaming
        // below changes constName.
        boolean isNameGenerated = StringUtil.isEmpty(constName);

        String refTableName = element.getAttribute(XML_REFERENCE_TABLE);

        OnDelete cascadeDeletes = OnDelete.parse(element);

        // Both child kinds read their column name from a "name" attribute; fk-columnref entries
        // are re-wrapped as ForeignKeyColumnReference, keeping their order and comments.
        List<ColumnReference> columns = ColumnReference.parse(element, ColumnReference.XML_COLUMNREF, XML_COLUMN_NAME);
        List<ForeignKeyColumnReference> fkColumns = ForeignKeyColumnReference.convert(ColumnReference.parse(element, ForeignKeyColumnReference.XML_FK_COLUMNREF, XML_FK_COLUMN_NAME));

        if (tableDef.isDefaultsTable()) {
            constName = tableDef.getDefaultsTableName(constName);
            validateIdentifier(constName);
        }

        ForeignKeyConstraint fkConst = new ForeignKeyConstraint(constName, tableDef.getTableName(), columns, fkColumns, isNameGenerated, cascadeDeletes);
        fkConst.setReferencedTableName(refTableName);
        fkConst.setAvailability(Constraint.parseTypes(element));
        fkConst.setComment(element);
        // parseBoolean yields true only for "true" in any case; a missing attribute gives the
        // empty string and so false.
        fkConst.setNoValidate(Boolean.parseBoolean(element.getAttribute(XML_NO_VALIDATE)));
        return fkConst;
    }

    public ForeignKeyConstraint(String constraintName, String tableName, List<ColumnReference> columnRefs, boolean isNameGenerated) {
        this(constraintName, tableName, columnRefs, isNameGenerated, OnDelete.None);
    }

    /**
     * Starts empty and is replaced only when a non-null list is passed to the six-argument
     * constructor, so the getter never returns null. A supplied list is stored as given, not
     * copied.
     */
    protected List<ForeignKeyColumnReference> _fkColumnRefs = new ArrayList<ForeignKeyColumnReference>();

    public ForeignKeyConstraint(String constraintName, String tableName, List<ColumnReference> columnRefs, List<ForeignKeyColumnReference> fkColumnRefs, boolean isNameGenerated, OnDelete onDeleteDeletes) {
        // The delegated constructor runs first and sets the on-delete mode; only after it returns
        // is the fk column list swapped in.
        this(constraintName, tableName, columnRefs, isNameGenerated, onDeleteDeletes);
        if(fkColumnRefs != null) {
            _fkColumnRefs = fkColumnRefs;
        }
    }

    public ForeignKeyConstraint(String constraintName, String tableName, List<ColumnReference> columnRefs, boolean isNameGenerated, OnDelete onDeleteDeletes) {
        super(constraintName, tableName, columnRefs, isNameGenerated);
        _onDelete = onDeleteDeletes;
    }

    public String getReferencedTableName() {
        return _referencedTableName;
    }

    public List<ForeignKeyColumnReference> getFKColumnReferences() {
        return _fkColumnRefs;
    }

    public void setReferencedTableName(String tableName) {
        this._referencedTableName = tableName;
    }

    public OnDelete getOnDelete() {
        return _onDelete;
    }

    public boolean isNoValidate()
    {
        return _novalidate;
    }

    private void setNoValidate(boolean novalidate)
    {
        _novalidate = novalidate;
    }

    @Override
    protected void doAttachToTableDefinition(TableDefinition tableDef) {
        // Appends to the table's list directly, so attaching the same constraint twice adds it
        // twice.
        tableDef.getForeignKeyConstraints().add(this);
    }

    @Override
    public String toString() {
        // Only the name, key columns and referenced table are printed; on-delete, fk columns and
        // no-validate are left out.
        StringBuilder sb = new StringBuilder();

        sb.append("ForeignKeyConstraint [");
        sb.append("constraintName=").append(_constraintName);
        sb.append(", columnRefs=").append(_columnRefs);
        sb.append(", referencedTableName=").append(_referencedTableName);
        sb.append("]");

        return sb.toString();
    }
}
