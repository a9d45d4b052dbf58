package blackboard.platform.impl.services.task;

import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.log.impl.LogArchiver;
import blackboard.util.singleton.AppserverSingletonTimerTask;

import java.io.File;

/**
 * Timer Task to rotate the log files
 * 
 */
public class LogRotationTask extends AppserverSingletonTimerTask {

	private static final String LOCK_ID = "bb.log.rotation";

	/**
	 * Create a new Singleton log task
	 */
	public LogRotationTask() {
		// The fixed lock ID keeps rotation to one run at a time under this lock.
		super(LOCK_ID);
	}

	/**
	 * Execute the task.
	 * 
	 * @throws Exception
	 */
	@Override
	public void execute() throws Exception {
		rotateLogs();
	}

	/**
	 * Static so the rotation can run without scheduling the task; returns what LogArchiver.run
	 * returns.
	 */
	public static File rotateLogs() {
		final File bbDir = ConfigurationServiceFactory.getInstance()
				.getBlackboardDir();
		final LogArchiver logArch = new LogArchiver(bbDir);
		return logArch.run();
	}
}
