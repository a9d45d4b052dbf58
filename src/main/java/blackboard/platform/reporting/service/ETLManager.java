/*
 * Declares running the ETL, with or without flags for refreshing activity and non-activity data,
 * and reading its status.
 */
package blackboard.platform.reporting.service;

import blackboard.platform.reporting.ETLStatus;

public interface ETLManager
{
  public void run();
  public void run(boolean refreshActivityData, boolean refreshNonActivityData);
  public ETLStatus getStatus();
}

