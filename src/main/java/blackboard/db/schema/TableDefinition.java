/*
 * Describes one table, parsed from a table element: its columns, primary key, unique constraints,
 * foreign keys and indexes. A table with a defaults-table attribute can be parsed a second time to
 * produce its defaults table. In that case the name comes from the attribute value, and
 * _parentTable records the source table. Child parsers call back into this object, through
 * isDefaultsTable and getDefaultsTableName, to rename sequences and constraints. Columns can be
 * looked up by name without regard to case.
 */
package blackboard.db.schema;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class TableDefinition extends AbstractAvailableSchemaElement implements Comparable<TableDefinition>
{
    protected static final String XML_TABLE = "table";
    protected static final String XML_DEFAULTS_TABLE = "defaults-table";
    private static final String XML_NAME = "name";

    /**
     * The name given to the constructor: the XML name attribute for a normal table, or the
     * defaults-table value for a defaults table.
     */
    private String _tableName = null;
    /**
     * The value of the defaults-table attribute on a normal table. It stays null when the
     * attribute is absent.
     */
    private String _defaultsTable = null;
    /**
     * Set only on defaults tables, where it holds the source table's name. isDefaultsTable tests
     * it.
     */
    private String _parentTable = null;

    private List<ColumnDefinition> _columnDefinitions = new ArrayList<ColumnDefinition>();
    private List<ForeignKeyConstraint> _foreignKeyConstraints = new ArrayList<ForeignKeyConstraint>();
    private List<UniqueConstraint> _uniqueConstraints = new ArrayList<UniqueConstraint>();
    private List<IndexDefinition> _indexDefinitions = new ArrayList<IndexDefinition>();
    private PrimaryKeyConstraint _primaryKeyConstraint = null;
    /**
     * Lower-cased column name mapped to its definition. setColumnDefinitions rebuilds it, and
     * getColumnDefinition reads it.
     */
    private Map<String, ColumnDefinition>  _columnDefinitionByName = new HashMap<String, ColumnDefinition>();

    @Override
    public String getElementName()
    {
        return XML_TABLE;
    }

    /**
     * A non-null defaultsTable parses the same element a second time, this time as that table's
     * defaults table. The parent table is set before any child parsing because the column,
     * sequence and constraint parsers ask tableDef whether it is a defaults table.
     */
    protected static TableDefinition parse(Element element, String defaultsTable)
    {
        String tableName = element.getAttribute(XML_NAME);
        validateIdentifier(tableName);
        
        boolean isDefaultsTable = null != defaultsTable;
        TableDefinition tableDefinition;
        if(isDefaultsTable)
        {
            StringBuilder sb = new StringBuilder("This table contains the default values for the \"");
            sb.append(tableName);
            sb.append("\" table.");
            tableDefinition = new TableDefinition(defaultsTable);
            tableDefinition.setParentTable(tableName);
            tableDefinition.setComment(sb.toString());
        }
        else
        {
            tableDefinition = new TableDefinition(tableName);
            tableDefinition.setDefaultsTable(element);
            tableDefinition.setComment(element);
        }
        tableDefinition.setAvailability(parseTypes(element));
        List<ColumnDefinition> columnDefinitions = SchemaXmlParser.getColumnDefinitions(element, tableDefinition);
        if(isDefaultsTable)
        {
            // Each defaults table gets one extra column beyond those declared in the XML.
            columnDefinitions.add(new DefaultTableVersionColumn(defaultsTable));
        }
        
        tableDefinition.setColumnDefinitions(columnDefinitions);
        
        // Runs after all columns are parsed, putting each identity column's sequence name through
        // the same identifier check as the table name. A null sequence is skipped.
        for(ColumnDefinition columnDefinition : columnDefinitions)
        {
            if(columnDefinition.isIdentity())
            {
                SequenceDefinition seq = columnDefinition.getSequence();
                if(null != seq)
                {
                    validateIdentifier(seq.getSequenceName());
                }
            }
        }

        // item(0) returns null when there is no <primary-key>, the instanceof test then fails, and
        // the constraint stays null. If there are several, only the first in document order is
        // used.
        Node pkDef = element.getElementsByTagName("primary-key").item(0);
        if (pkDef instanceof Element)
        {
            PrimaryKeyConstraint pkConst = PrimaryKeyConstraint.parse((Element) pkDef, tableDefinition);
            tableDefinition.setPrimaryKeyConstraint(pkConst);
        }

        // Unique constraints are parsed for both kinds of table. Their names are rewritten when
        // this is a defaults table.
        List<UniqueConstraint> uqConsts = SchemaXmlParser.getUniqueConstraints(element, tableDefinition);
        tableDefinition.setUniqueConstraints(uqConsts);

        // defaults tables do not have foreign keys or indexes
        if (!isDefaultsTable)
        {
            List<ForeignKeyConstraint> fkConsts = SchemaXmlParser.getForeignKeyConstraints(element, tableDefinition);
            tableDefinition.setForeignKeyConstraints(fkConsts);
            
            List<IndexDefinition> indexes = SchemaXmlParser.getIndexDefinitions(element, tableDefinition);
            tableDefinition.setIndexDefinitions(indexes);
        }

        return tableDefinition;
    }

    public TableDefinition(String tableName)
    {
        _tableName = tableName;
    }

    public String getTableName()
    {
        return _tableName;
    }

    public String getDefaultsTable()
    {
        return _defaultsTable;
    }

    public boolean isDefaultsTable()
    {
        return null != _parentTable;
    }

    private void setParentTable(String parentTable)
    {
        _parentTable = parentTable;
    }

    public boolean hasDefaultsTable()
    {
        return null != _defaultsTable;
    }

    public void setDefaultsTable(Element element)
    {
        if (element.hasAttribute(XML_DEFAULTS_TABLE))
        {
            _defaultsTable = element.getAttribute(XML_DEFAULTS_TABLE);
        }
    }

    public List<ColumnDefinition> getColumnDefinitions()
    {
        return _columnDefinitions;
    }

    public List<ForeignKeyConstraint> getForeignKeyConstraints()
    {
        return _foreignKeyConstraints;
    }

    public List<IndexDefinition> getIndexDefinitions()
    {
        return _indexDefinitions;
    }

    public PrimaryKeyConstraint getPrimaryKeyConstraint()
    {
        return _primaryKeyConstraint;
    }

    public List<UniqueConstraint> getUniqueConstraints()
    {
        return _uniqueConstraints;
    }

    public void setPrimaryKeyConstraint(PrimaryKeyConstraint pkConstraint)
    {
        _primaryKeyConstraint = pkConstraint;
    }

    public void setUniqueConstraints(List<UniqueConstraint> uniqueConstraints)
    {
        _uniqueConstraints = uniqueConstraints;
    }

    public void setForeignKeyConstraints(List<ForeignKeyConstraint> foreignKeyConstraints)
    {
        _foreignKeyConstraints = foreignKeyConstraints;
    }

    public void setIndexDefinitions(List<IndexDefinition> definitions)
    {
       _indexDefinitions = definitions;
    }
    
    /**
     * The list is stored as given and the lookup map is rebuilt from it. If two columns share a
     * name ignoring case, the later one wins in the map, while both stay in the list.
     */
    public void setColumnDefinitions(List<ColumnDefinition> colDefs)
    {
        _columnDefinitions = colDefs;
        _columnDefinitionByName = new HashMap<String, ColumnDefinition>();
        for(ColumnDefinition colDef : _columnDefinitions)
        {
            _columnDefinitionByName.put(colDef.getColumnName().toLowerCase(), colDef);
        }
    }

    /**
     * columnName must be non-null. The match ignores case, so "USER_ID" finds a column declared as
     * "user_id".
     */
    public ColumnDefinition getColumnDefinition(String columnName)
    {
        return _columnDefinitionByName.get(columnName.toLowerCase());
    }

    /**
     * Orders by table name alone, case-sensitively. equals relies on this, so two definitions with
     * the same name are equal whatever their columns.
     */
    @Override
    public int compareTo(TableDefinition o)
    {
        return getTableName().compareTo(o.getTableName());
    }
    
    @Override
    public boolean equals(Object obj)
    {
        if(obj instanceof TableDefinition)
        {
            return 0 == compareTo((TableDefinition)obj);
        }
        return false;
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((_columnDefinitionByName == null) ? 0 : _columnDefinitionByName.hashCode());
        result = prime * result + ((_columnDefinitions == null) ? 0 : _columnDefinitions.hashCode());
        result = prime * result + ((_foreignKeyConstraints == null) ? 0 : _foreignKeyConstraints.hashCode());
        result = prime * result + ((_indexDefinitions == null) ? 0 : _indexDefinitions.hashCode());
        result = prime * result + ((_primaryKeyConstraint == null) ? 0 : _primaryKeyConstraint.hashCode());
        result = prime * result + ((_tableName == null) ? 0 : _tableName.hashCode());
        result = prime * result + ((_uniqueConstraints == null) ? 0 : _uniqueConstraints.hashCode());
        return result;
    }

    /**
     * Swaps the parent prefix for this table's name, but only on a defaults table and only when
     * name starts with the parent name plus an underscore. With parent "course" and table
     * "course_def", "course_seq" becomes "course_def_seq", while "other_seq" comes back unchanged.
     */
    protected String getDefaultsTableName(String name)
    {
        if(null != _parentTable && name.startsWith(_parentTable + "_"))
        {
            return name.replaceFirst(_parentTable, _tableName);
        }
        return name;
    }
    
    @Override
    public String toString()
    {
        StringBuilder sb  = new StringBuilder();
        sb.append("TableDefinition [tableName=").append(_tableName).append("]");
        return sb.toString();
    }
}
