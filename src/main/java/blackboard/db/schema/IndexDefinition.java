/*
 * Describes a table index parsed from an index XML element. Parse turns its attributes into flags,
 * collects the key and include columns, and may rename the index for a defaults table. equals
 * compares two definitions field by field. The two ignore flags are set after construction and let
 * equals skip the allowNulls or case-insensitivity check.
 */
package blackboard.db.schema;

import blackboard.util.StringUtil;

import com.google.common.base.MoreObjects;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

public class IndexDefinition extends AbstractTableObjectDefinition
{
    protected static final String XML_INDEX = "index";

    private static final String XML_ALLOW_NULLS = "allow-nulls";
    private static final String XML_CASE_INSENSITIVE = "case-insensitive";
    private static final String XML_COLUMN_NAME = "name";
    private static final String XML_INCLUDE_NAME = "name";
    private static final String XML_NAME = "name";
    private static final String XML_REVERSE = "reverse";
    private static final String XML_TRUE = "true";
    private static final String XML_UNIQUE = "unique";

    private String _indexName;
    private List<ColumnReference> _columnRefs;
    private List<IncludeColumnReference> _includeColumnRefs;
    private boolean _isUnique = false;
    private boolean _isNameGenerated;
    private boolean _caseInsensitive = false;
    // when set, equals ignores differences on the case-insensitive option
    private boolean _ignoreCase = false;
    private boolean _reverse = false;
    private boolean _allowNulls = false;
    /**
     * When set, equals skips comparing allowNulls. Only the receiver's flag is read, so
     * a.equals(b) can differ from b.equals(a).
     */
    private boolean _ignoreAllowNulls = false;

    @Override
    public String getElementName()
    {
        return XML_INDEX;
    }

    protected static IndexDefinition parse(Element element, TableDefinition tableDef)
    {
        String indexName = element.getAttribute(XML_NAME);
        validateIdentifier(indexName);
        boolean isNameGenerated = StringUtil.isEmpty(indexName);

        // Each flag is true only when its attribute reads "true" in any case; an absent attribute
        // yields the empty string and so false.
        boolean isUnique = XML_TRUE.equalsIgnoreCase(element.getAttribute(XML_UNIQUE));
        boolean caseInsensitive = XML_TRUE.equalsIgnoreCase(element.getAttribute(XML_CASE_INSENSITIVE));
        boolean reverse = XML_TRUE.equalsIgnoreCase(element.getAttribute(XML_REVERSE));
        boolean allowNulls = XML_TRUE.equalsIgnoreCase(element.getAttribute(XML_ALLOW_NULLS));

        List<ColumnReference> columnRefs = ColumnReference.parse(element, ColumnReference.XML_COLUMNREF, XML_COLUMN_NAME);
        // Include children carry their column name in a "name" attribute, like columnref, and are
        // re-wrapped as IncludeColumnReference.
        List<IncludeColumnReference> includes = IncludeColumnReference.convert(ColumnReference.parse(element, IncludeColumnReference.XML_INCLUDE, XML_INCLUDE_NAME));

        // Renaming happens after isNameGenerated is fixed, so the flag still describes the name as
        // written in the XML.
        if (tableDef.isDefaultsTable()) {
            indexName = tableDef.getDefaultsTableName(indexName);
            validateIdentifier(indexName);
        }

        IndexDefinition indexDef = new IndexDefinition(indexName, tableDef.getTableName(), columnRefs, includes, isUnique, isNameGenerated, caseInsensitive, reverse, allowNulls);
        indexDef.setAvailability(parseTypes(element));
        indexDef.setComment(element);

        return indexDef;
    }

    public IndexDefinition(String indexName, String tableName, List<ColumnReference> columnRefs, List<IncludeColumnReference> includeColumnRefs, boolean isUnique, boolean isNameGenerated)
    {
        // Defaults caseInsensitive and reverse to false, then allowNulls to false through the next
        // constructor.
        this(indexName, tableName, columnRefs, includeColumnRefs, isUnique, isNameGenerated, false, false);
    }

    public IndexDefinition(String indexName, String tableName, List<ColumnReference> columnRefs, List<IncludeColumnReference> includeColumnRefs, boolean isUnique, boolean isNameGenerated, boolean caseInsensitive, boolean reverse)
    {
        this(indexName, tableName, columnRefs, includeColumnRefs, isUnique, isNameGenerated, caseInsensitive, reverse, false);
    }

    public IndexDefinition(String indexName, String tableName, List<ColumnReference> columnRefs, List<IncludeColumnReference> includeColumnRefs, boolean isUnique, boolean isNameGenerated, boolean caseInsensitive, boolean reverse, boolean allowNulls)
    {
        this._indexName = indexName;
        setTableName(tableName);
        // A null list becomes an empty one so equals and the getters can call size() safely; a
        // non-null list is kept by reference.
        if (columnRefs != null) {
            this._columnRefs = columnRefs;
        } else {
            this._columnRefs = new ArrayList<ColumnReference>();
        }
        if(includeColumnRefs != null) {
            this._includeColumnRefs = includeColumnRefs;
        } else {
            this._includeColumnRefs = new ArrayList<IncludeColumnReference>();
        }
        this._isUnique = isUnique;
        this._isNameGenerated = isNameGenerated;
        this._caseInsensitive = caseInsensitive;
        this._reverse = reverse;
        this._allowNulls = allowNulls;
    }

    /**
     * Uses only the table name, so every index on a table shares a hash; equals does the finer
     * comparison.
     */
    @Override
    public int hashCode()
    {
        // TODO: Do we need to check that all columns are equal as well?
        return getTableName().hashCode();
    }

    @Override
    public boolean equals(Object obj)
    {
        // Checks run from cheapest to costliest: table name, index name, flags, list sizes, then
        // column names. Names are compared ignoring case. isNameGenerated, comments and the ignore
        // flags themselves are never compared.
        if(!(obj instanceof IndexDefinition))
            return false;
        IndexDefinition index = (IndexDefinition)obj;
        if(!getTableName().equalsIgnoreCase(index.getTableName()))
            return false;
        if (!getIndexName().equalsIgnoreCase(index.getIndexName()))
        {
            return false;
        }
        if (isReverse() != index.isReverse()) {
            return false;
        }
        if (isUnique() != index.isUnique()) {
            return false;
        }
        if (!isIgnoreAllowNulls() && !(allowNulls() == index.allowNulls())) {
            return false;
        }
        if (!isIgnoreCase() && !(isCaseInsensitive() == index.isCaseInsensitive())) {
            return false;
        }
        // compare columns;
        if (getColumnReferences().size() != index.getColumnReferences().size())
        {
            return false;
        }

        // TODO: Handle the case other than when column references are in
        // same order
        if (getIncludeColumnReferences().size() != index.getIncludeColumnReferences().size()) {
            return false;
        }
        // Columns are matched by position, ignoring case. Key columns (A, B) equal (a, b) but not
        // (b, a), and include columns follow the same rule.
        for (int i = 0; i < getColumnReferences().size(); i++)
        {
            if (!getColumnReferences().get(i).getName().equalsIgnoreCase(index.getColumnReferences().get(i).getName()))
            {
                return false;
            }
        }

        for (int i = 0; i < getIncludeColumnReferences().size(); i++) {
            if (!getIncludeColumnReferences().get(i).getName().equalsIgnoreCase(index.getIncludeColumnReferences().get(i).getName())) {
                return false;
            }
        }
        return true;
    }

    public String getIndexName() {
        return _indexName;
    }

    public List<ColumnReference> getColumnReferences() {
        return _columnRefs;
    }

    // non-key (includeColumns)
    public List<IncludeColumnReference> getIncludeColumnReferences() {
        return _includeColumnRefs;
    }

    public boolean isUnique() {
        return _isUnique;
    }

    public boolean isNameGenerated() {
        return _isNameGenerated;
    }

    public boolean isCaseInsensitive()
    {
        return _caseInsensitive;
    }

    public boolean isIgnoreCase() {
        return _ignoreCase;
    }

    public void setIgnoreCase(boolean ignoreCase) {
        this._ignoreCase = ignoreCase;
    }

    public boolean isReverse() {
        return _reverse;
    }

    public boolean allowNulls()
    {
        return _allowNulls;
    }

    public boolean isIgnoreAllowNulls() {
        return _ignoreAllowNulls;
    }

    public void setIgnoreAllowNulls(boolean ignoreAllowNulls) {
        this._ignoreAllowNulls = ignoreAllowNulls;
    }

    @Override
    public String toString()
    {
        // The allowNulls label embeds the ignore flag, giving for example "allowNulls (ignored:
        // false)=true". Include columns and the ignore-case flag are not shown.
        return MoreObjects.toStringHelper(this)
                .add("tableName", getTableName())
                .add("indexName", _indexName)
                .add("reverse", _reverse)
                .add("unique", _isUnique)
                .add("caseInsensitive", _caseInsensitive)
                .add("allowNulls (ignored: " + _ignoreAllowNulls + ")", _allowNulls)
                .add("columnRefs", _columnRefs)
                .toString();
    }
}
