package blackboard.platform.reporting;

import blackboard.platform.security.AccessException;

/**
 * Determines if a report execution should be entitled
 * 
 */
public interface ReportExecuteEntitlement
{
  /**
   * Decides if this entitlement manages a specified type.
   * 
   * @param type the type to check. 
   * @return true if this entitlement manages this type of report execution. 
   */
  public boolean knowsType(String type);
  
  /**
   * Determines if an execution is entitled
   * 
   * @return true if entitled
   */
  public boolean isEntitled();
  
  /**
   * Checks if an execution is entitled
   * 
   * @throws AccessException if not entitled
   */
  public void checkEntitlement() throws AccessException;
}
