package blackboard.platform.coursemessage;

import blackboard.platform.coursemessage.impl.CourseConversationManagerImpl;

/**
 * Creates managers for course conversations.
 *
 */
public class CourseConversationManagerFactory
{
    /**
     * Gets an instance of a CourseConversation manager.
     * @return a new CourseConversationManager
     */
    public static CourseConversationManager getInstance()
    {
       // Each call returns a new CourseConversationManagerImpl. Callers should not expect a shared
       // instance.
       return new CourseConversationManagerImpl();
    }
}
