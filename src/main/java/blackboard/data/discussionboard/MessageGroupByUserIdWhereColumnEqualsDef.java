package blackboard.data.discussionboard;

import blackboard.data.user.UserDef;

/**
 * Note the pairing: REPLYCOUNT names the second-level reply count and COMMENTCOUNT the top-level
 * one.
 */
public interface MessageGroupByUserIdWhereColumnEqualsDef extends UserDef
{
  static final String COUNT = "totalcount";
  static final String USERSPK1 = "pk1";
  static final String GIVENNAME = "firstname";
  static final String FAMILYNAME = "lastname";
  static final String MIDDLENAME = "middlename";
  static final String AVATAR = "cld_avatar_url";
  static final String REPLYCOUNT = "secondLevelReplyCount";
  static final String COMMENTCOUNT = "topLevelReplyCount";
  static final String INITIALPOSTCOUNT = "initialPostCount";
}
