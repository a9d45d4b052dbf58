package blackboard.platform.batch.feed;

import blackboard.platform.batch.BatchControl;

/**
 * One record of a batch feed: its cell values, read under a batch run.
 */
public class DataRow
{
  private final BatchControl _control;
  private final String[] _values;

  /**
   * The array is kept as given, not copied; BatchOperation takes its own copy before applying the
   * row.
   */
  public DataRow(BatchControl control, String[] values)
  {
    _control = control;
    _values = values;
  }

  public BatchControl getControl()
  {
    return _control;
  }

  public String[] getValues()
  {
    return _values;
  }
}
