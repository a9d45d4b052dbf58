/*
 * Locates course messaging user directories on disk for the migration, either by walking the
 * course file tree or by looking up given course ids, and returns them newest-modified first. Both
 * public loaders run a finder that assigns a new list to _messageUserDirectories and then sort
 * that list in place, so the returned list is the field itself. Any exception from finding or
 * sorting is logged and rethrown wrapped in a RuntimeException.
 */
package blackboard.data.message.migration;

import blackboard.data.course.Course;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.filesystem.manager.CourseFileManager;
import blackboard.util.FileUtil;
import blackboard.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;

/**
 * Finds the root directories that contain the course message directory
 * structure ("messaging/users") for the migration, sorted by most recently
 * modified first.
 * 
 */
public class FlatFileCourseMessageRootUsersDirectories
{
    /**
     * Null until a finder runs, so the sort must only be called after one of them.
     */
    private List<File> _messageUserDirectories;
    
    private void findAllMessagingUsersDirectories() throws FileSystemException, IOException
    {
        CourseFileManager courseFileMgr = (CourseFileManager) FileSystemServiceFactory.getInstance().getFileManager(Course.DATA_TYPE);
        // The search starts under the "1" subdirectory of the course file root.
        File courseRootDir = new File(courseFileMgr.getRootDirectory(), VI_DATA_DIRECTORY); 
        // Files.find looks at most three levels below that start and keeps paths ending in
        // separator, messaging, separator, users; with '/' a path ending /messaging/users matches
        // but one ending /messaging/users/x does not.
        _messageUserDirectories = Files.find(
                Paths.get(courseRootDir.toURI()), 
                MAX_DIRECTORIES_DEEP,
                (p, bfa) -> p.toString().endsWith(File.separatorChar + "messaging" + File.separatorChar + "users"))
                .map(Path::toFile)
                .collect(Collectors.toList());
    }
    
    private void sortMessagingUsersDirectoriesByMostRecentlyModifiedDate()
    {
        Collections.sort(_messageUserDirectories, new Comparator<File>() {
                    @Override
                    public int compare(File usersDir1, File usersDir2) {
                        // Compares the second file's time to the first, giving descending order:
                        // times 200 and 100 put the 200 file first.
                        return Long.valueOf(usersDir2.lastModified()).compareTo(Long.valueOf(usersDir1.lastModified()));
                    }
                });        
    }
    
    /**
     * Walks the whole course tree instead of a chosen set of courses.
     */
    public List<File> loadAllCourseMessageUserRootDirectories()
    {
        try {
            findAllMessagingUsersDirectories();
            sortMessagingUsersDirectoriesByMostRecentlyModifiedDate();
        } catch (Exception e) {
            MigrationLogHelper.logError("Failed to init FlatFileCourseMessageDirectories", e);
            throw new RuntimeException(e);
        }
        return _messageUserDirectories;
    }
    
    /**
     * Loads locations of all course messaging user directories for specified courses. 
     * @param courseIdsToMigrate 
     * @return will return empty List if empty/null set of courseIds is passed in.  
     */
    public List<File> loadCourseMessageUserRootDirectories(final Set<String> courseIdsToMigrate)
    {
        final List<File> courseRoots;
        
        // Null or empty input returns a new empty list and leaves _messageUserDirectories as it
        // was.
        if (CollectionUtils.isEmpty(courseIdsToMigrate)) {
            // If no courses to be found, return an empty list and short circuit the process of finding new ones.
            courseRoots = new ArrayList<File>();
        }
        else {
        	try {
        		findSpecifiedMessagingUsersDirectories(courseIdsToMigrate);
        		sortMessagingUsersDirectoriesByMostRecentlyModifiedDate();
        	} catch (Exception e) {
                MigrationLogHelper.logError("Failed to load specified course messaging user directories", e);
                throw new RuntimeException(e);
        	}
            // This is the field's own list, already sorted by the call above.
            courseRoots = _messageUserDirectories;

        } 
        return courseRoots;
    }

    private void findSpecifiedMessagingUsersDirectories(final Set<String> courseIdsToMigrate) throws FileSystemException
    {
		_messageUserDirectories = new ArrayList<File>();
		CourseFileManager courseFileMgr = (CourseFileManager) FileSystemServiceFactory.getInstance().getFileManager(Course.DATA_TYPE);
		for (String courseIdToMigrate : courseIdsToMigrate) {
			// Blank ids are skipped, and ids whose users directory does not exist add nothing, so
			// the result can be shorter than the input set or empty.
			if (StringUtil.notEmpty(courseIdToMigrate)) 
			{
				// The users directory is taken directly under the messaging directory the file
				// manager gives for that course id.
				File messagingUsersDir = new File(courseFileMgr.getMessagingDirectory(courseIdToMigrate), "users");
		    	if (FileUtil.exists(messagingUsersDir)) {
		    		_messageUserDirectories.add(messagingUsersDir);
		    	}
			}
			
		}
    }

    private static final int MAX_DIRECTORIES_DEEP = 3;
    
    private static final String VI_DATA_DIRECTORY = "1";
    
}
