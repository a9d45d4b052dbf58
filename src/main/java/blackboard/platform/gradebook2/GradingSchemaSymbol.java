/*
 * Data object for one row of gradebook_symbol. Beyond the base symbol fields it adds only the
 * gradebook_translator_pk1 column, which refers to the GradingSchema the band belongs to.
 * getDataType reports this class's own DATA_TYPE.
 */
package blackboard.platform.gradebook2;

import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;

/**
 * One band of a tabular grading schema of a course, kept in gradebook_symbol.
 */
@Table("gradebook_symbol")
public class GradingSchemaSymbol extends BaseGradingSchemaSymbol
{
  public static final DataType DATA_TYPE = new DataType(GradingSchemaSymbol.class);

  @Column("gradebook_translator_pk1")
  @RefersTo(GradingSchema.class)
  private Id _gradingSchemaId;

  public Id getGradingSchemaId()
  {
    return _gradingSchemaId;
  }

  public void setGradingSchemaId(Id gradingSchemaId)
  {
    _gradingSchemaId = gradingSchemaId;
  }

  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }
}
