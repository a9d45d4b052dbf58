/*
 * Data object for a row of predefined_gb_translator that reports its own DATA_TYPE. Its list of
 * DefaultGradingSchemaSymbol bands is a plain field with no column mapping declared here, and the
 * setter replaces the whole list.
 */
package blackboard.platform.gradebook2;

import blackboard.persist.DataType;
import blackboard.persist.impl.mapping.annotation.Table;

import java.util.List;

/**
 * The predefined grading schema that new courses copy, kept in predefined_gb_translator.
 */
@Table("predefined_gb_translator")
public class DefaultGradingSchema extends BaseGradingSchema
{
  public static final DataType DATA_TYPE = new DataType(DefaultGradingSchema.class);

  private List<DefaultGradingSchemaSymbol> _symbols;

  public List<DefaultGradingSchemaSymbol> getSymbols()
  {
    return _symbols;
  }

  public void setSymbols(List<DefaultGradingSchemaSymbol> symbols)
  {
    _symbols = symbols;
  }

  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }
}
