/*
 * The shared event contract: every log event reports the time it occurred.
 */
package blackboard.platform.log.event;

import java.util.Date;

public interface LogEvent
{
  Date getTime();
}
