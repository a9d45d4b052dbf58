/*
 * MappingEntry for a field with @JoinColumn. It keeps the annotation and the reflected field for
 * AnnotationMappingFactory.createJoinColumnMapping. It always reports FieldType.JoinEntity and
 * None for insert and update use, whatever its setters were given. setColumns requires as many
 * source columns as @JoinColumn lists target columns.
 */
package blackboard.persist.impl.mapping.annotation;

import java.lang.reflect.Field;
import java.util.List;

/**
 * Mapping entry implementation for a join column
 */
public class JoinColumnMappingEntry extends MappingEntry
{
  private JoinColumn _joinColumn;
  private Field _field;
  
  JoinColumnMappingEntry(final JoinColumn joinColumn, final Field field)
  {
    _joinColumn = joinColumn;
    _field = field;
  }
  
  public Field getDeclaringField()
  {
    return _field;
  }
  
  public JoinColumn getJoinColumn()
  {
    return _joinColumn;
  }
  
  
  @Override
  public FieldType getFieldType()
  {
    return FieldType.JoinEntity;
  }
  
  @Override
  public Use getInsertUse()
  {
    return Use.None;
  }
  
  @Override
  public Use getUpdateUse()
  {
    return Use.None;
  }
  
  @Override
  public void setColumns(final List<String> columns)
  {
    // For example, the default target {"pk1"} combined with @Column({"a","b"}) fails here. With
    // assertions enabled, an AssertionError is thrown before the IllegalArgumentException.
    if (columns.size() != _joinColumn.value().length)
    {
      String msg = "Length of target columns and source columns mismatched";
      assert (columns.size() == _joinColumn.value().length): msg;
      throw new IllegalArgumentException(msg);
    }
    super.setColumns(columns);
  }
  
  public String[] getCondition() {
    JoinCondition cond = _field.getAnnotation(JoinCondition.class);
    return cond == null ? new String[]{} : cond.value();
  }
  
}
