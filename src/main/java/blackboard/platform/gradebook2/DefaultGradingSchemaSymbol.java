package blackboard.platform.gradebook2;

import blackboard.persist.DataType;
import blackboard.persist.impl.mapping.annotation.Table;

/**
 * One band of the predefined (default) grading schema, kept in predefined_gb_symbol.
 */
@Table("predefined_gb_symbol")
public class DefaultGradingSchemaSymbol extends BaseGradingSchemaSymbol
{
  /**
   * A separate DataType so predefined symbols stay apart from course symbols.
   */
  public static final DataType DATA_TYPE = new DataType(DefaultGradingSchemaSymbol.class);

  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }
}
