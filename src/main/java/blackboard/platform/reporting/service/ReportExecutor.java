/*
 * Runs a ParameterizedReport into a directory and returns a Report, optionally with a polling
 * interval, or runs it dynamically and returns a String.
 */
package blackboard.platform.reporting.service;

import blackboard.platform.reporting.ParameterizedReport;
import blackboard.platform.reporting.Report;
import java.io.File;

public interface ReportExecutor
{
  public Report execute(ParameterizedReport paramReport, File dir);
  public Report execute(ParameterizedReport paramReport, File dir, int pollingInterval);
  public String executeDynamic(ParameterizedReport paramReport);
}

