/*
 * Groups the columns that share one named sequence together with that sequence's cache setting, as
 * collected by TableDefinitionWrapper.
 */
package blackboard.db.schema.taskdefs;

import blackboard.db.schema.ColumnReference;

import java.util.ArrayList;
import java.util.List;

/**
 * Wrapper class to handle the one-to-many relationship of sequences to columns
 */
public class SequenceDefinitionWrapper
{
  private String _sequenceName;
  /**
   * May be null when the sequence declares no cache.
   */
  private String _sequenceCache;
  private List<ColumnReference> _columns;
  
  public SequenceDefinitionWrapper(String sequenceName, String sequenceCache)
  {
    _sequenceName = sequenceName;
    _sequenceCache = sequenceCache;
    _columns = new ArrayList<ColumnReference>();
  }
  
  public void addColumn(ColumnReference column)
  {
    _columns.add(column);
  }
  
  /* Getters */
  
  public String getSequenceName()
  {
    return _sequenceName;
  }
  
  public String getSequenceCache()
  {
    return _sequenceCache;
  }
  
  public List<ColumnReference> getColumns()
  {
    // Returns the live list, so a caller's changes show up in this wrapper.
    return _columns;
  }
}
