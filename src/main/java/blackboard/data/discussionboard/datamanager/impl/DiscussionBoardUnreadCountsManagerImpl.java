package blackboard.data.discussionboard.datamanager.impl;

import blackboard.persist.Id;
import blackboard.persist.impl.JdbcQueryHelper;

/**
 * Counts the discussion messages a user has not read yet.
 */
public class DiscussionBoardUnreadCountsManagerImpl
{
  /**
   * count(1) always yields exactly one row, so the next() below always lands on a row, which is
   * zero when nothing matches.
   */
  private static final String UNREAD_IN_COURSE =
      "select count(1) from msg_main m join forum_main f on f.pk1 = m.forummain_pk1"
      + " join conference_main c on c.pk1 = f.confmain_pk1"
      + " where c.crsmain_pk1 = ? and m.lifecycle = 'PUBLISHED' and m.users_pk1 <> ?"
      + " and not exists (select 1 from user_msg_state s where s.msgmain_pk1 = m.pk1 and s.users_pk1 = ?"
      + " and s.read_state_ind = 'Y')";

  /**
   * @param methodType the delivery method the count is for (such as "EM" for email); every method
   *          sees the same messages
   * @return the number of published messages of the course's discussion boards that the user
   *         neither wrote nor read
   */
  public static int getDBTotalUnreadCountsForUserAndCourse( Id userId, Id courseId, String methodType )
  {
    JdbcQueryHelper query = new JdbcQueryHelper( UNREAD_IN_COURSE );
    try
    {
      query.setId( 1, courseId );
      // The user id is bound twice: once to leave out the user's own messages, once to find the
      // user's read state.
      query.setId( 2, userId );
      query.setId( 3, userId );
      query.executeQuery();
      query.next();
      return query.getInt( 1 );
    }
    finally
    {
      // Closed in finally so the statement is released even when the query throws.
      query.close();
    }
  }
}
