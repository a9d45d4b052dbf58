package blackboard.platform.user.impl;

import blackboard.data.user.BlockedUser;
import blackboard.persist.Id;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.SimpleDeleteQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.platform.query.Criteria;

import java.util.List;

/**
 * DAO Class that implements the data access support of the per-user block list
 */
public class BlockedUserDAO  extends SimpleDAO<BlockedUser>
    {
    public static final int DATE_PENDING_EXPIRATION_TIME = 15;
    public static final String PERMISSION_TARGET = "users_blocks";

    public BlockedUserDAO()
        {
        // This target string also names the table the select queries run against.
        super(BlockedUser.class, PERMISSION_TARGET);
        }

    /**
     * Method to obtain the list of blocked users by a user.
     * 
     * @param userPk1
     * @return List<BlockedUser>
     */
    public List<BlockedUser> getAllBlocked(final Id userPk1)
    {
        SimpleSelectQuery query = new SimpleSelectQuery(this.getDAOSupport().getMap(), PERMISSION_TARGET);
        Criteria criteria = query.getCriteria();
        // Rows where this user is the blocker, i.e. the users they have blocked.
        criteria.add(criteria.equal("blocking_pk1", userPk1));

        return this.getDAOSupport().loadList(query);
    }

    /**
     * Returns the block list entries of the users that have blocked the userPk1 user 
     * 
     * @param userPk1 : the person you might block or is being blocked.
     * @return List<BlockedUser>
     */
    public List<BlockedUser> getAllBlockers(final Id userPk1)
    {
        SimpleSelectQuery query = new SimpleSelectQuery(this.getDAOSupport().getMap(), PERMISSION_TARGET);
        // Reverse lookup: rows where this user is the one blocked.
        query.addWhere("blocked_pk1", userPk1);
        return this.getDAOSupport().loadList(query);
    }
    
    /**
     * Returns a boolean on whether or not an entry into the block list exist
     * 
     * @param userPk1 : the blocker
     * @param blockedPk1 : the blocked
     * @return Boolean
     */
    public Boolean isBlocked(final Id userPk1, final Id blockedPk1)
    {
        SimpleSelectQuery query = new SimpleSelectQuery(this.getDAOSupport().getMap(), PERMISSION_TARGET);
        Criteria criteria = query.getCriteria();
        criteria.add(criteria.equal("blocking_pk1", userPk1));
        criteria.add(criteria.equal("blocked_pk1", blockedPk1));

        // True if at least one matching row exists; duplicate rows still give true.
        return !this.getDAOSupport().loadList(query).isEmpty();
    }

    /**
     * Inserts the user and their blocked user into the block list.
     * 
     * @param userPk1 : the blocker
     * @param blockedPk1 : the blocked
     */
    public void blockUser(final Id userPk1, final Id blockedPk1)
    {
        BlockedUser blockedUser = new BlockedUser();
        blockedUser.setUserId(userPk1);
        blockedUser.setBlockedUserId(blockedPk1);
        // No existence check is made, so blocking the same pair twice can insert a duplicate row.
        getDAOSupport().persist(blockedUser);
    }

    /**
     * Removes the corresponding entry in the block list.
     * 
     * @param userPk1 : the blocker
     * @param blockedPk1 : the blocked
     */
    public void unblockUser(final Id userPk1, final Id blockedPk1)
    {
        SimpleDeleteQuery query = new SimpleDeleteQuery(this.getDAOSupport().getMap());
        query.addWhere("blocking_pk1", userPk1);
        query.addWhere("blocked_pk1", blockedPk1);
        // Deletes every row for the pair, including any duplicates left by blockUser.
        getDAOSupport().delete(query);
    }    
}
