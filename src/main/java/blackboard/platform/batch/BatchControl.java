package blackboard.platform.batch;

/**
 * What a batch feed sees of the run it belongs to: the options, and where refused rows go.
 */
public interface BatchControl
{
  public BatchOptions getOptions();

  /**
   * BatchOperation keeps these with the run's results, and the run continues.
   */
  public void addError(BatchError error);
}
