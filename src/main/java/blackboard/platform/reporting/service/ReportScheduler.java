package blackboard.platform.reporting.service;

import blackboard.persist.Id;
import blackboard.platform.reporting.ParameterizedReport;
import blackboard.platform.reporting.Report;
import blackboard.platform.reporting.ReportingException;
import blackboard.platform.reporting.service.impl.ExecutionWindow;

public interface ReportScheduler
{

  public Report createScheduledReport(ParameterizedReport paramReport) throws ReportingException;
  public Report schedule(ParameterizedReport paramReport) throws ReportingException;
  public Report execute(Id reportId) throws ReportingException;
  public ExecutionWindow getExecutionWindow() throws ReportingException;
  public void setExecutionWindow(ExecutionWindow window) throws ReportingException;
}

