package blackboard.platform.security;

/**
 * A domain collection of administered objects (courses, organizations, users), which may also be
 * chosen by row status and data source.
 */
public abstract class AdminObjectCollection extends DomainCollection
{
  /**
   * Criteria kept with the collection. Each check flag switches on the filter it names, and all
   * flags start false.
   */
  private boolean _checkRowStatus;
  private int _rowStatusValue;
  private boolean _checkDataSource;

  /**
   * Subclasses fix the collection type.
   */
  protected AdminObjectCollection(Type type)
  {
    super(type);
  }

  public boolean getCheckRowStatus()
  {
    return _checkRowStatus;
  }

  public void setCheckRowStatus(boolean checkRowStatus)
  {
    _checkRowStatus = checkRowStatus;
  }

  public int getRowStatusValue()
  {
    return _rowStatusValue;
  }

  public void setRowStatusValue(int rowStatusValue)
  {
    _rowStatusValue = rowStatusValue;
  }

  public boolean getCheckDataSource()
  {
    return _checkDataSource;
  }

  public void setCheckDataSource(boolean checkDataSource)
  {
    _checkDataSource = checkDataSource;
  }
}
