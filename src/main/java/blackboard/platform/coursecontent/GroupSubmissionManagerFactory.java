package blackboard.platform.coursecontent;

import blackboard.db.TransactionInterfaceFactory;
import blackboard.platform.coursecontent.impl.GroupSubmissionManagerImpl;

/**
 * Factory for the GroupSubmissionManager
 */
public class GroupSubmissionManagerFactory
{

    /**
     * Private constructor so the class only serves instances through its static methods.
     */
    private GroupSubmissionManagerFactory(){;}
    /**
     * Try to use getInstance only below
     *
     * Static variable that holds the singleton instance
     */    
    private static final GroupSubmissionManager _manager =  TransactionInterfaceFactory.getInstance(GroupSubmissionManager.class,
            new GroupSubmissionManagerImpl());


    /**
     * Use this method <br />
     * Invoke in your code:  GroupSubmissionManagerFactory.getInstance();
     *
     * @return the GroupSubmissionManager
     */
    public static GroupSubmissionManager getInstance()
    {
      // Returns one shared proxy built at class load, so every caller gets the same transactional
      // instance.
      return _manager;

    }

    /**
     * Use this method ONLY when needed<br />
     *
     * @return a new GroupSubmissionManager without transaction handling
     */
    public static GroupSubmissionManager getInstanceNoTransaction(){
        // Builds a fresh implementation on every call with no transaction proxy, so @Transaction
        // on the interface has no effect through this instance.
        return new GroupSubmissionManagerImpl();
    }
}
