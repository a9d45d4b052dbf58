/*
 * Column reference written as an include element, which IndexDefinition uses for non-key columns.
 * convert copies the name and comment of each generic reference into this type, in the same order.
 */
package blackboard.db.schema;

import java.util.ArrayList;
import java.util.List;

public class IncludeColumnReference extends ColumnReference
{

    protected static final String XML_INCLUDE = "include";

    @Override
    public String getElementName() {
        return XML_INCLUDE;
    }

    public IncludeColumnReference(String name) {
        super(name);
    }

    public static List<IncludeColumnReference> convert(List<ColumnReference> columnRefs)
    {
        List<IncludeColumnReference> includeColumnRefs = new ArrayList<IncludeColumnReference>();
        for(ColumnReference columnRef: columnRefs)
        {
            IncludeColumnReference includeColumnRef = new IncludeColumnReference(columnRef.getName());
            includeColumnRef.setComment(columnRef.getComment());
            includeColumnRefs.add(includeColumnRef);
        }

        return includeColumnRefs;
    }
}
