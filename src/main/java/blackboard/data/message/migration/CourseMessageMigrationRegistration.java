package blackboard.data.message.migration;

import blackboard.base.NestedRuntimeException;
import blackboard.data.registry.CourseRegistryEntry;
import blackboard.data.registry.CourseRegistryUtil;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.PkId;
import blackboard.persist.registry.CourseRegistryEntryDbLoader;
import blackboard.persist.registry.CourseRegistryEntryDbPersister;
import blackboard.util.CollectionUtils;
import blackboard.util.StringUtil;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Tracks which courses are mid-migration through a course registry entry whose value is "true".
 * The per-course flag only counts while the system-wide flag is on.
 */
public class CourseMessageMigrationRegistration
{
    /**
     * @param courseId
     * @return true if the parameter courseId is currently undergoing a conversion to Relational Message.
     * Returns false if not (false can be returned if a conversion is not underway, or if underway, is
     * converting another course). 
     */
    public static boolean isMigrationInProgressForCourse(Id courseId)
    {
    	// The system flag must be set, and the course flag must be set.
    	boolean isMigrationInProgressForCourse = false;
    	// An invalid course id or a system flag that is off gives false without a registry read.
    	if (PkId.isValidPkId(courseId) && CourseMessageMigrationStatus.isMigrationInProgress()) {
    		Set<Id> values = loadIdsOfCoursesCurrentlyBeingMigrated();
    		isMigrationInProgressForCourse = values.contains(courseId);
    	}
    	return isMigrationInProgressForCourse;
    }
    
    /**
     * Flags the course as being migrated.
     * 
     * @param courseId
     */
    public static void setMigrationInProgressForCourse(Id courseId)
    {
    	// The system flag must be set.
    	if (PkId.isValidPkId(courseId) && CourseMessageMigrationStatus.isMigrationInProgress()) {
    		CourseRegistryUtil.setString(courseId, COURSE_ID_OF_MIGRATING_COURSE, Boolean.TRUE.toString());
    	}
    }

    /**
     * Removes the migration flag of the course.
     * 
     * @param courseId
     */
    public static void clearMigrationInProgressForCourse(Id courseId)
    {
        // Failures are logged and swallowed so that cleanup never aborts the caller. courseId must
        // be non-null, otherwise the log message itself throws inside the catch.
        try {
            CourseRegistryEntryDbPersister cDbPersister = CourseRegistryEntryDbPersister.Default.getInstance();
            cDbPersister.deleteByKeyAndCourseId(COURSE_ID_OF_MIGRATING_COURSE, courseId);
    	} catch (Exception e) {
    		// catch any exception and eat it. Log it.
    		MigrationLogHelper.logError("Failed to clear migration flag for " + courseId.getExternalString(), e);
    	}
    }
    
    /**
     * Removes the migration flag of all courses.
     */
    public static void clearMigrationInProgressForAllCourses()
    {
    	// Only PersistenceException is swallowed here; other runtime exceptions propagate.
    	try {
                CourseRegistryEntryDbPersister cDbPersister = CourseRegistryEntryDbPersister.Default.getInstance();
                cDbPersister.deleteByKey(COURSE_ID_OF_MIGRATING_COURSE);
    	} catch (PersistenceException e) {
    		// catch the exception and eat it. Log it.
    		MigrationLogHelper.logError("Failed to clear migration flag for all courses", e);
    	}
    }
    
    /**
     * @return Ids of courses currently being migrated, if a migration is underway.
     */
    public static Set<Id> getIdsOfCoursesCurrentlyBeingMigrated()
    {
    	// Always returns a new mutable set, which is empty when no migration is running.
    	Set<Id> ids = new HashSet<Id>();
    	if (CourseMessageMigrationStatus.isMigrationInProgress()) {
    		ids.addAll(loadIdsOfCoursesCurrentlyBeingMigrated());
    	} 
    	return ids;
    }
    
    private static Set<Id> loadIdsOfCoursesCurrentlyBeingMigrated()
    {
    	Set<Id> values = new HashSet<Id>();
    	
		// A load failure becomes an unchecked NestedRuntimeException, unlike the clear methods,
		// which swallow their failures.
		try {
			CourseRegistryEntryDbLoader loader = CourseRegistryEntryDbLoader.Default.getInstance();
	    	final List<CourseRegistryEntry> registryEntries = loader.loadByKey(COURSE_ID_OF_MIGRATING_COURSE);
	    	if (CollectionUtils.notEmpty(registryEntries)) 
	    	{
	    		for (CourseRegistryEntry entry : registryEntries) {
	    			// Only entries whose value is exactly "true" count; other values are ignored.
	    			if (StringUtil.isEqual(Boolean.TRUE.toString(), entry.getValue())) {
	    				values.add(entry.getCourseId());
	    			}
	    		}
	    	}
		} catch (PersistenceException e) {
    		throw new NestedRuntimeException(e);
		}
		
		return values;
    }
    
    
    static final String COURSE_ID_OF_MIGRATING_COURSE = "COURSE_ID_OF_MIGRATING_COURSE";
    
}
