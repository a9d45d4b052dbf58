package blackboard.platform.user.event;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;
import blackboard.data.user.User;
import blackboard.db.Transaction;
import blackboard.persist.Id;
import blackboard.platform.user.event.impl.UserLifecycleEventManagerImpl;

/**
 * Manager that records lifecycle events when a user has been created, modified or deleted.
 */
public interface UserLifecycleEventManager
    {
    /**
     * Every caller shares one transaction-wrapped instance built with the default constructor, so
     * tracked properties come from the full user mapping.
     */
    public static final IFactory<UserLifecycleEventManager> Factory = SingletonFactory
            .getTransactionWrappedFactory(UserLifecycleEventManager.class,
                    new UserLifecycleEventManagerImpl());

    /**
     * Notify the listeners that the user has been created.
     * @param p_UserId
     */
    void handleUserCreated(final Id p_UserId);

    /**
     * Notify the listeners that the user has been deleted.
     * @param p_UserId
     */
    void handleUserDeleted(final Id p_UserId);
    
    /**
     * Notify the listeners that the user has been deleted and allow us to capture the username of the user so the listeners can use it, too.
     * @param p_DeletedUser
     */
    @Transaction
    void handleUserDeleted(final User p_DeletedUser);
    
    /**
     * Takes a snapshot of the given user before and after the user has been modified and computes the difference between the two.
     * @param p_OldValue A snapshot of the user data BEFORE modifications were persisted.
     * @param p_NewValue A snapshot of the user data AFTER modifications were persisted.
     */
    @Transaction
    void handleUserModified(User p_OldValue, User p_NewValue);

    }
