package blackboard.platform.monitor.log.impl;

import blackboard.persist.Id;
import blackboard.platform.context.ContextManager;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.log.LogService;
import blackboard.platform.monitor.log.LogMonitorEvent;
import blackboard.platform.monitor.log.LogMonitorEventFilter;

import java.util.regex.Pattern;

/**
 *
 * This is a simple implementation of {@link LogMonitorEventFilter}. Use it to filter log monitor
 * events based on the {@link #getVerbosity() verbosity}, {@link #getThreadId() thread id},
 * {@link #getUserId() user id}, or {@link #getPattern() regular expression}.
 *
 */
public class SimpleLogMonitorEventFilter implements LogMonitorEventFilter
{
	/**
	 * -1 for thread and session, and UNSET_ID for the user, mean the filter does not check them.
	 */
	private Pattern _pattern;
	private LogService.Verbosity _verbosity;
	private long _threadId = -1;
	private long _sessionId = -1;
	private Id _userId = Id.UNSET_ID;

	/**
	 *
	 * Returns a pattern
	 * for the regular expression used to match the <code>getMessage()/getThrowable().getMessage()</code>
	 * of the log monitor event. If anything but <code>null</code>, events whose message doesn't
	 * match the pattern will be filtered out.
	 *
	 * @return A pattern for the regular expression to be used when filtering events
	 */
	public Pattern getPattern()
	{
		return _pattern;
	}

	/**
	 *
	 * Sets the regular expression to be used when determining whether or not a log event is
	 * filtered out based on its message and throwable's message.
	 *
	 * @param regex The regular expression to use for pattern matching, or <code>null</code>
	 */
	public void setRegex(String regex)
	{
		setPattern(regex == null ? null : Pattern.compile(regex));
	}

	/**
	 *
	 * Sets the regular expression (i.e., pattern) to be used when determining whether or not a log
	 * event is filtered out based on its message and throwable's message.
	 *
	 * @param pattern The pattern to use for matching
	 */
	public void setPattern(Pattern pattern)
	{
		_pattern = pattern;
	}


	/**
	 *
	 * Indicates the verbosity of log monitor events to be filtered. If the value returned is not
	 * <code>null</code>, events with verbosities not implied by this verbosity will be filtered out.
	 *
	 * @return The verbosity by which to filter log monitor events
	 */
	public LogService.Verbosity getVerbosity()
	{
		return _verbosity;
	}


	/**
	 *
	 * Indicates the verbosity of log monitor events to be filtered. If the value returned is not
	 * <code>null</code>, events with verbosities not implied by this verbosity will be filtered out.
	 *
	 * @param verbosity The verbosity, or <code>null</code> for no verbosity
	 */
	public void setVerbosity(LogService.Verbosity verbosity)
	{
		_verbosity = verbosity;
	}


	/**
	 *
	 * The ID of a thread to be used when filtering log monitor events. If this ID is not -1, all
	 * non-matching log monitor events will be filtered out. If this ID is set to 0, events from all
	 * request threads (i.e., all session threads) will be allowed.
	 *
	 * @return The thread ID to use for filtering events
	 */
	public long getThreadId()
	{
		return _threadId;
	}


	/**
	 *
	 * Sets the ID of a thread to be used when filtering log monitor events. If this ID is not -1,
	 * all non-matching log monitor events will be filtered out. If this ID is set to 0, events from
	 * all request threads (i.e., all session threads) will be allowed.
	 *
	 * @param threadId The thread ID to use for filtering events, or -1 to allow all threads
	 */
	public void setThreadId(long threadId)
	{
		_threadId = threadId;
		// Thread id 0 captures the current context's session when it is set. It throws
		// IllegalStateException if no context is set, and in that case the thread id has already
		// been changed to 0 while _sessionId still holds its old value.
		_sessionId = threadId == 0 ? getContextSessionId() : -1;
	}


	/**
	 *
	 * The ID of a user to be used when filtering log monitor events. If this ID is valid, all
	 * non-matching log monitor events will be filtered out.
	 *
	 * @return The ID of the user to be used for filtering
	 */
	public Id getUserId()
	{
		return _userId;
	}

	/**
	 *
	 * Sets the ID of a user to be used when filtering log monitor events. If this ID is valid, all
	 * non-matching log monitor events will be filtered out.
	 *
	 * @param userId The ID of the user to be used for filtering
	 */
	public void setUserId(Id userId)
	{
		_userId = userId;
	}

	/**
	 *
	 * Returns the ID of the context session associated with this filter. That session will be used
	 * when filtering out log events that matched a set thread ID of <code>0</code>. This value will
	 * always be -1 unless the thread ID was set to <code>0</code>.
	 *
	 * @return The ID of the session with which this filter is associated
	 */
	public long getSessionId()
	{
		return _sessionId;
	}

	/**
	 *
	 * Filters a log monitor event out if it does not pass any of the configured filters. The
	 * following filters are applied:
	 *
	 * <ul>
	 * <li>Matching of regex to log event message and throwable message</li>
	 * <li>Verbosity and requested verbosity</li>
	 * <li>Event thread ID and configured thread ID</li>
	 * <li>Session (request) ID and configured session (request) ID if thread ID == 0</li>
	 * <li>User ID and configured user ID</li>
	 * </ul>
	 *
	 * @see blackboard.platform.monitor.log.LogMonitorEventFilter#accepts(blackboard.platform.monitor.log.LogMonitorEvent)
	 */
	public boolean accepts(LogMonitorEvent event)
	{
		// Each check only runs when the event reports support for that filter type, so an event
		// that supports none of them is always accepted.
		if (event.isFilterSupported(Type.Verbosity) &&
			getVerbosity() != null &&
			(event.getVerbosity() == null || ! getVerbosity().implies(event.getVerbosity()))){
			return false;
		}
		if (event.isFilterSupported(Type.Thread) && getThreadId() != -1){
			if (getThreadId() == 0){
				// With thread id 0, events are matched by session key instead of by thread, so
				// every request thread of the captured session passes.
				if (getSessionId() != event.getSessionKey()){
					return false;
				}
			} else if (getThreadId() != event.getThreadId()){
				return false;
			}
		}
		if (event.isFilterSupported(Type.User) && Id.isValid(getUserId())){
			if (! Id.isValid(event.getUserId()) || ! getUserId().equals(event.getUserId())){
				return false;
			}
		}
		// Both the message and the throwable's message must contain a match when both are present.
		// An event with a message but a throwable that has a null message is tested on the message
		// alone. An event with neither text is rejected.
		if (event.isFilterSupported(Type.Regex) && getPattern() != null){
			if (event.getMessage() == null && event.getThrowable() == null){
				return false;
			}
			if (event.getMessage() == null && event.getThrowable() != null && event.getThrowable().getMessage() == null){
				return false;
			}
			if (event.getMessage() != null && ! getPattern().matcher(event.getMessage()).find()){
				return false;
			}
			if (event.getThrowable() != null && event.getThrowable().getMessage() != null && ! getPattern().matcher(event.getThrowable().getMessage()).find()){
				return false;
			}
		}
		return true;
	}

	private long getContextSessionId()
	{
		ContextManager cm = ContextManagerFactory.getInstance();
		if (cm.isContextSet()){
			return cm.getContext().getSession().getBbSessionKey();
		} else {
			String msg = "No session could be found.  Thread filtering by session requires a currently active session.";
			throw new IllegalStateException(msg);
		}
	}
}
