package blackboard.persist.impl.mapping;

/**
 * {@link ExtendedDataMapping} for a column declared as simple; it uses the same text form.
 */
public class ExtendedDataSimpleMapping extends ExtendedDataMapping
{
  public ExtendedDataSimpleMapping( String strName, String strColumnName, Use eInsertUse, Use eUpdateUse )
  {
    // Nothing is overridden, so reading and writing match ExtendedDataMapping exactly.
    super( strName, strColumnName, eInsertUse, eUpdateUse );
  }
}
