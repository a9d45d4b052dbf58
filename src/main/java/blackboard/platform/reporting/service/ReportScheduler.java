package blackboard.platform.reporting.service;

import blackboard.persist.Id;
import blackboard.platform.reporting.ParameterizedReport;
import blackboard.platform.reporting.Report;
import blackboard.platform.reporting.ReportingException;

import java.util.Calendar;

/**
 * Turns parameterized reports into stored reports, runs them by id, and keeps the daily window in
 * which runs happen.
 */
public interface ReportScheduler
{

  /**
   * The daily time window in which scheduled reports run: a start time of day and a duration in
   * hours, with the ETL settings stored beside them (days of logs kept, activity batch size).
   */
  public static class ExecutionWindow
  {
    private final Calendar _startTime;
    private final long _duration;
    private final int _daysToSave;
    private final int _batchSize;

    /**
     * duration is in hours: isNowInWindow multiplies it by 60 to compare minutes.
     */
    public ExecutionWindow(Calendar startTime, long duration, int daysToSave, int batchSize)
    {
      _startTime = startTime;
      _duration = duration;
      _daysToSave = daysToSave;
      _batchSize = batchSize;
    }

    public Calendar getStartTime()
    {
      return _startTime;
    }

    public long getDuration()
    {
      return _duration;
    }

    public int getDaysToSave()
    {
      return _daysToSave;
    }

    public int getBatchSize()
    {
      return _batchSize;
    }

    /** True when the current time of day lies in the scheduler's window (it may wrap past midnight). */
    public static boolean isNowInWindow() throws ReportingException
    {
      // Always reads the window held by the shared scheduler, not any other ExecutionWindow
      // instance.
      ExecutionWindow window = ReportSchedulerFactory.getInstance().getExecutionWindow();
      Calendar now = Calendar.getInstance();
      // Seconds are ignored and only the time of day counts; the date part of the start time plays
      // no part.
      long minuteOfDay = now.get(Calendar.HOUR_OF_DAY) * 60L + now.get(Calendar.MINUTE);
      long start = window._startTime.get(Calendar.HOUR_OF_DAY) * 60L + window._startTime.get(Calendar.MINUTE);
      // Adding a full day first keeps the value non-negative, since Java's % keeps the sign of the
      // left side. Example: start 22:00 (1320), now 01:30 (90) gives (90 - 1320 + 1440) % 1440 =
      // 210 minutes.
      long sinceStart = (minuteOfDay - start + 24 * 60) % (24 * 60);
      // With a 4-hour window, 210 < 240, so 01:30 is inside. A duration of 24 or more is always
      // inside, and 0 never is.
      return sinceStart < window._duration * 60;
    }
  }


  public Report createScheduledReport(ParameterizedReport paramReport) throws ReportingException;
  public Report schedule(ParameterizedReport paramReport) throws ReportingException;
  public Report execute(Id reportId) throws ReportingException;
  public ExecutionWindow getExecutionWindow() throws ReportingException;
  public void setExecutionWindow(ExecutionWindow window) throws ReportingException;
}

