package blackboard.db.schema;

import java.util.ArrayList;
import java.util.List;

/**
 * Foreign key columns reference the same columns as columnRefs on the referenced table, but may
 * be different column names on the constraining table (i.e. the table the FK-constraint is
 * defined on).
 */
public class ForeignKeyColumnReference extends ColumnReference
{
    protected static final String XML_FK_COLUMNREF = "fk-columnref";


    @Override
    public String getElementName() {
        return XML_FK_COLUMNREF;
    }

    public ForeignKeyColumnReference(String name) {
        super(name);
    }

    /**
     * Copies each reference's name and comment into a new fk-columnref element; order is kept, and
     * an empty input gives an empty list.
     */
    public static List<ForeignKeyColumnReference> convert(List<ColumnReference> columnRefs)
    {
        List<ForeignKeyColumnReference> fkColumnRefs = new ArrayList<ForeignKeyColumnReference>();
        for(ColumnReference columnRef: columnRefs)
        {
            ForeignKeyColumnReference fkColumnRef = new ForeignKeyColumnReference(columnRef.getName());
            fkColumnRef.setComment(columnRef.getComment());
            fkColumnRefs.add(fkColumnRef);
        }

        return fkColumnRefs;
    }
}
