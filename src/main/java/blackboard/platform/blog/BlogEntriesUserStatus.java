package blackboard.platform.blog;

import blackboard.persist.Id;
import blackboard.platform.blog.impl.BlogEntryUserStatusDAO;

import java.util.Calendar;

/**
 * What one course member has seen of a blog's entries and comments.
 */
public class BlogEntriesUserStatus
  {
  private final Id _courseUserId;

  public BlogEntriesUserStatus(Id courseUserId)
    {
    _courseUserId = courseUserId;
    }

  public void markEntryAsRead(Id blogEntryId, Calendar seen)
    {
    BlogEntryUserStatusDAO.get().updateLastEntrySeenDate(_courseUserId, blogEntryId, seen);
    }

  public void markCommentsAsRead(Id blogEntryId, Calendar seen)
    {
    BlogEntryUserStatusDAO.get().updateLastCommentSeenDate(_courseUserId, blogEntryId, seen);
    }
  }
