/*
 * Sink that turns off timestamps on each entry before the inherited file write.
 */
package blackboard.platform.log.impl;

public class AuditFileLogSinkImpl extends FileLogSinkImpl
{
  protected void write(LogEntry entry)
  {
    entry.setUseTimestamps(false);
    super.write(entry);
  }

}
