/*
 * Pairs a table with its schema and file name. At construction it groups its columns' explicitly
 * declared sequences into SequenceDefinitionWrapper objects keyed by sequence name. Ordering and
 * equality both go by table name alone.
 */
package blackboard.db.schema.taskdefs;

import blackboard.db.schema.ColumnDefinition;
import blackboard.db.schema.ColumnReference;
import blackboard.db.schema.SchemaDefinition;
import blackboard.db.schema.SequenceDefinition;
import blackboard.db.schema.TableDefinition;

import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

/**
 * Wrapper for a table definition, its schema and the table's explicit sequence definitions.
 */
public class TableDefinitionWrapper implements Comparable<TableDefinitionWrapper>
{
  private String _filename;
  private TableDefinition _tableDefinition;
  private SchemaDefinition _schemaDefinition;
  /**
   * The TreeMap keeps the sequences sorted by name, so getSequenceDefinitions returns them in that
   * order.
   */
  private Map<String,SequenceDefinitionWrapper> _sequenceDefinitions;
  
  public TableDefinitionWrapper(String filename, TableDefinition tableDefinition, SchemaDefinition schemaDefinition)
  {
    _filename = filename;
    _schemaDefinition = schemaDefinition;
    _tableDefinition = tableDefinition;
    _sequenceDefinitions = new TreeMap<String, SequenceDefinitionWrapper>();
    
    extractSequenceDefinitions();
  }
  
  /* Getters */
  
  public String getFilename()
  {
    return _filename;
  }
  
  public SchemaDefinition getSchemaDefinition()
  {
    return _schemaDefinition;
  }
  
  public TableDefinition getTableDefinition()
  {
    return _tableDefinition;
  }
  
  public Collection<SequenceDefinitionWrapper> getSequenceDefinitions()
  {
    return _sequenceDefinitions.values();
  }
  
  private void extractSequenceDefinitions()
  {
    // Example: table users gives users_seq. A column sequence with that name and no cache counts
    // as implicit and is skipped; users_seq with a cache, or any other name, is kept.
    String defaultSequenceName = _tableDefinition.getTableName() + "_seq";
    
    for(ColumnDefinition columnDef : _tableDefinition.getColumnDefinitions())
    {
      SequenceDefinition sequenceDef = columnDef.getSequence();
      if(null != sequenceDef)
      {
        String name = sequenceDef.getSequenceName();
        String cache = sequenceDef.getSequenceCache();
        
        // We are not really interested in implicit sequence definitions
        if(null != cache || !defaultSequenceName.equals(name))
        {
          // Columns that share a sequence name end up in one wrapper. Its cache comes from the
          // first such column; later columns' cache values are not compared.
          SequenceDefinitionWrapper wrapper = _sequenceDefinitions.get(name);
          if(null == wrapper)
          {
            wrapper = new SequenceDefinitionWrapper(name, cache);
          }
          wrapper.addColumn(new ColumnReference(columnDef.getColumnName()));
          // For a wrapper that already exists, the put just stores the same object again.
          _sequenceDefinitions.put(name, wrapper);
        }
      }
    }
  }

  /**
   * Orders by table name only, and equals reuses this, so wrappers for the same table name from
   * different files count as equal.
   */
  @Override
  public int compareTo(TableDefinitionWrapper o)
  {
    return getTableDefinition().getTableName().compareTo(o.getTableDefinition().getTableName());
  }
  
  @Override
  public int hashCode()
  {
    // Combines file name, schema and table with the multiplier 31; a null field counts as 0.
    final int prime = 31;
    int result = 1;
    result = prime * result + ((_filename == null) ? 0 : _filename.hashCode());
    result = prime * result + ((_schemaDefinition == null) ? 0 : _schemaDefinition.hashCode());
    result = prime * result + ((_tableDefinition == null) ? 0 : _tableDefinition.hashCode());
    return result;
  }
  
  @Override
  public boolean equals(Object obj)
  {
    if(obj instanceof TableDefinitionWrapper)
    {
      return 0 == compareTo((TableDefinitionWrapper) obj);
    }
    
    return false;
  }
}
