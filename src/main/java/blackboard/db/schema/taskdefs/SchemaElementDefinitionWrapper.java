/*
 * Pairs a view, trigger, function or stored procedure definition with its owning schema and the
 * relative path of its page. Wrappers order by element name ignoring case, which is how
 * SchemaDocsTask sorts its element lists.
 */
package blackboard.db.schema.taskdefs;

import blackboard.db.schema.SchemaDefinition;
import blackboard.db.schema.SchemaElementDefinition;

public class SchemaElementDefinitionWrapper implements Comparable<SchemaElementDefinitionWrapper>
{
  private String _filename;
  private SchemaDefinition _schemaDefinition;
  private SchemaElementDefinition _schemaElementDefinition;
   
  public SchemaElementDefinitionWrapper(String filename, SchemaElementDefinition schemaElementDefinition, SchemaDefinition schemaDefinition)
  {
    _filename = filename;
    _schemaDefinition = schemaDefinition;
    _schemaElementDefinition = schemaElementDefinition;
  }

  public String getFilename()
  {
    return _filename;
  }

  public SchemaDefinition getSchemaDefinition()
  {
    return _schemaDefinition;
  }
  
  public SchemaElementDefinition getSchemaElementDefinition()
  {
    return _schemaElementDefinition;
  }

  @Override
  public int compareTo(SchemaElementDefinitionWrapper o)
  {
    // For example, "Users" and "accounts" compare as "users" and "accounts", giving a positive
    // result, so accounts sorts first.
    return getSchemaElementDefinition().getName().toLowerCase().compareTo(o.getSchemaElementDefinition().getName().toLowerCase());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int hashCode()
  {
    final int prime = 31;
    int result = 1;
    // A null element hashes to 31 * 1 + 0 = 31; otherwise only the lowercased name counts, in line
    // with equals.
    result = prime * result + ((_schemaElementDefinition == null) ? 0 : _schemaElementDefinition.getName().toLowerCase().hashCode());

    return result;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean equals(Object obj)
  {
    // Equality follows compareTo, so same-named elements from different schemas are equal;
    // hashCode likewise uses only the lowercased element name.
    if(obj instanceof SchemaElementDefinitionWrapper)
    {
      return 0 == compareTo((SchemaElementDefinitionWrapper)obj);
    }
    
    return false;
  }
}
