package blackboard.platform.user.impl;

import blackboard.data.user.BlockedUser;
import blackboard.persist.Id;
import blackboard.platform.user.BlockedUserManager;

import java.util.List;

/**
 * Manager Implementation class for BlockedUser.
 */
public class BlockedUserManagerImpl implements BlockedUserManager
{
    /**
     * Each manager owns its own DAO instance; every method just delegates to it.
     */
    BlockedUserDAO _blockedUserDAO = new BlockedUserDAO();

    /**
     * Implementation of getting all of the blocked users for a particular user
     * 
     * @param userId 
     * @return List<BlockedUser>
     */
    @Override
    public List<BlockedUser> getAllBlocked(final Id userId)
    {
        return _blockedUserDAO.getAllBlocked(userId);
    }
    
    /**
     * Implementation of getting all of the users who have blocked a particular user
     * 
     * @param userId 
     * @return List<BlockedUser>
     */
    @Override
    public List<BlockedUser> getAllBlockers(final Id userId)
    {
        return _blockedUserDAO.getAllBlockers(userId);
    }
   
    /**
     * Implementation of finding whether or not the current user has been blocked
     * 
     * @param userId : the blocker
     * @param blockedUserId : the blocked
     * @return Boolean
     */
    @Override
    public Boolean isBlocked(final Id userId, final Id blockedUserId)
    {
        // Argument order matters: the first id is the blocker, the second the blocked.
        return _blockedUserDAO.isBlocked(userId, blockedUserId);
    }

    /*
     * Implementation of inserting to the block list
     * 
     * @param userId : the blocker
     * @param blockedUserId : the blocked
     */
    @Override
    public void blockUser(final Id userId, final Id blockedUserId)
    {
        // Blocks are one-directional; the reverse pair is not added.
        _blockedUserDAO.blockUser(userId, blockedUserId);
    }

    /**
     * Implementation to remove an entry in the block list.
     * 
     * @param userId : the blocker
     * @param blockedUserId : the blocked
     */
    @Override
    public   void unblockUser(final Id userId, final Id blockedUserId)
    {
        _blockedUserDAO.unblockUser(userId, blockedUserId);
    }
}
