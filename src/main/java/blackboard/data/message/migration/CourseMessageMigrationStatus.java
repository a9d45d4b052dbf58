package blackboard.data.message.migration;

import blackboard.data.registry.SystemRegistryUtil;

/**
 * This "status flag" is turned on at the start of the conversion of the flat-file
 * course messages into relational ones, and turned off at the end of the conversion.
 */
public class CourseMessageMigrationStatus {

	
	/**
	 * Sets the system registry to remember that the migration has started. 
	 */
	public static void setMigrationStarted()
	{
		// Starting sets only the system flag. Courses still have to be flagged one by one.
		SystemRegistryUtil.setBoolean(COURSE_MESSAGE_MIGRATION_STATUS_FLAG, true);
	}
	
	/**
	 * Sets the system registry to remember that the migration has ended, and deletes
	 * all course registry flags now.
	 */
	public static void setMigrationEnded()
	{
		// The system flag is turned off before the per-course entries are deleted. A cleanup
		// failure is only logged, so stale course entries may remain but are ignored while the
		// flag is off.
		SystemRegistryUtil.setBoolean(COURSE_MESSAGE_MIGRATION_STATUS_FLAG, false);
		CourseMessageMigrationRegistration.clearMigrationInProgressForAllCourses();
	}

	/**
	 * @return true if a migration is currently underway, false if one is not.
	 */
	public static boolean isMigrationInProgress()
	{
		final boolean isMigrationInprogress = SystemRegistryUtil.getBoolean(COURSE_MESSAGE_MIGRATION_STATUS_FLAG, false);
		return isMigrationInprogress;
	}
	
	/**
	 * Direct call. Only use if someone has overriden intent and wants to reset it.
	 * 
	 * Normal processing should use setMigrationStarted() and setMigrationEnded().
	 * @param status
	 */
	public static void setMigrationStatus(boolean status)
	{
		SystemRegistryUtil.setBoolean(COURSE_MESSAGE_MIGRATION_STATUS_FLAG, status);		
	}

	private static final String COURSE_MESSAGE_MIGRATION_STATUS_FLAG = "COURSE_MESSAGE_MIGRATION_INPROGRESS_IND";

}
