package blackboard.platform.gate;

/**
 * Whether a tool reports an activity count.
 */
public class ToolActivityProfile
{
  /**
   * When false, the tool's activity count is not shown beside it.
   */
  private final boolean _reportsActivity;

  public ToolActivityProfile(boolean reportsActivity)
  {
    _reportsActivity = reportsActivity;
  }

  public boolean isReportsActivity()
  {
    return _reportsActivity;
  }
}
