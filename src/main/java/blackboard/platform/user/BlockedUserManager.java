/*
 * Declares the block-list operations, served through Factory. Factory comes from
 * SingletonFactory.getTransactionWrappedFactory and wraps one BlockedUserManagerImpl. isBlocked
 * returns a boxed Boolean rather than a primitive.
 */
package blackboard.platform.user;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;
import blackboard.data.user.BlockedUser;
import blackboard.persist.Id;
import blackboard.platform.user.impl.BlockedUserManagerImpl;

import java.util.List;

/**
 * Manages the one-directional block list between users (table users_blocks).
 */
public interface BlockedUserManager
{
  public static final IFactory<BlockedUserManager> Factory = SingletonFactory
      .getTransactionWrappedFactory(BlockedUserManager.class, new BlockedUserManagerImpl());

  public List<BlockedUser> getAllBlocked(Id userId);

  public List<BlockedUser> getAllBlockers(Id userId);

  public Boolean isBlocked(Id userId, Id blockedUserId);

  public void blockUser(Id userId, Id blockedUserId);

  public void unblockUser(Id userId, Id blockedUserId);
}
