package blackboard.platform.coursemessage;

import blackboard.platform.coursemessage.impl.CourseMessageEmailManagerImpl;

/**
 * A factory used to get an instance of an e-mail message manager. 
 *
 */
public class CourseMessageEmailManagerFactory 
{
	/**
	 * Get an e-mail message manager.
	 * @return the e-mail manager.
	 */
	public static CourseMessageEmailManager getInstance()
    {
       // Each call creates a new CourseMessageEmailManagerImpl, so no state carries over between
       // callers.
       return new CourseMessageEmailManagerImpl();
    }
}
