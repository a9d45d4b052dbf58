package blackboard.platform.impl.services.task;

import blackboard.platform.log.LogServiceFactory;

import java.util.TimerTask;

/**
 * Defines base class for batch tasks
 */
public abstract class BbTimerTask extends TimerTask {

	private boolean _initialized = false;

	/**
	 * Has this task been initialized
	 * 
	 * @return true if the task has been initialized
	 */
	public boolean isInitialized() {
		return _initialized;
	}

	public void setInitialized(boolean initialized) {
		_initialized = initialized;
	}

	/**
	 * Provide an init method to allow the configuration of tasks after
	 * instantiations
	 * 
	 * @param td
	 */
	public abstract void init(TaskDescriptor td);

	/**
	 * Register this task as a known entity in the system
	 * 
	 * @throws TaskException
	 */
	public void registerTask() throws TaskException {
		// A factory failure is logged and registration is skipped rather than thrown.
		TaskManagerService tm = getSafeTaskManagerService();
		if (null != tm) {
			TaskDescriptor td = getTaskDescriptor();

			tm.registerTask(td);
		}
	}

	/**
	 * Unregister this task
	 */
	public void unregisterTask() {
		TaskManagerService tm = getSafeTaskManagerService();
		// Also skipped silently if the task manager could not be obtained.
		if (null != tm)
			tm.unRegisterTask(getRegisteredTaskName());
	}

	/**
	 * Returns null instead of throwing when the factory throws a RuntimeException.
	 */
	private TaskManagerService getSafeTaskManagerService() {
		TaskManagerService tm = null;
		try {
			tm = TaskManagerServiceFactory.getInstance();
		} catch (final RuntimeException e) {
			LogServiceFactory.getInstance().logWarning(
					"Unable to retrieve task manager", e);
		}

		return tm;
	}

	/**
	 * This should be the name of the task as defined in the task configuration
	 * 
	 * @return Registered name of the task.
	 */
	protected String getRegisteredTaskName() {
		// Subclasses that register themselves must override this; the default throws, so
		// registerTask and unregisterTask fail.
		throw new RuntimeException("Method not implemented");
	}

	/**
	 * Task Delay
	 * 
	 * @return Registration delay
	 */
	protected long getRegisterTaskDelay() {
		return 0;
	}

	/**
	 * Task period (i.e., how frequently it runs)
	 * 
	 * @return task period
	 */
	protected long getRegisterTaskPeriod() {
		// Must be overridden as well; getTaskDescriptor calls it and throws with the default.
		throw new RuntimeException("Method not implemented");
	}

	/**
	 * The task descriptor that describes this task (XML equivalent).
	 * 
	 * @return Task descriptor
	 */
	protected TaskDescriptor getTaskDescriptor() {
		// Builds a descriptor in code in place of a task-entry in the configuration XML, bound to
		// this instance so no new task is created.
		final TaskDescriptor td = new TaskDescriptor();
		td.setTimerTask(this);
		td.setClassName(getClass().getName());
		td.setKey(getRegisteredTaskName());
		td.setDelay(getRegisterTaskDelay());
		td.setPeriod(getRegisterTaskPeriod());

		return td;
	}
}
