/*
 * Receives one row of a per-user message count result: a total, counts of initial posts and of
 * top-level and second-level replies, plus the user's primary key, name parts and avatar URL.
 * Fields are filled through their @Column annotations, and @Table is empty.
 */
package blackboard.data.discussionboard;

import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;

@Table("")
public class MessageGroupByUserIdWhereColumnEquals
{
 
  public MessageGroupByUserIdWhereColumnEquals()
  {
  }

  /**
   * The counts are boxed Long, so any count the mapping does not fill stays null, and callers that
   * unbox them must check for null first.
   */
  @Column("totalcount")
  private Long _count;

  @Column("secondLevelReplyCount")
  private Long _secondLevelReplyCount;

  @Column("topLevelReplyCount")
  private Long _topLevelReplyCount;

  @Column("initialPostCount")
  private Long _initialPostCount;



  /**
   * pk1 refers to User and identifies the user the counts belong to.
   */
  @Column("pk1")
  @RefersTo(User.class)
  private Id _userPk1;

  @Column("firstname")
  @RefersTo(User.class)
  private String _givenname;

  @Column("lastname")
  @RefersTo(User.class)
  private String _familyname;

  @Column("middlename")
  @RefersTo(User.class)
  private String _middlename;

  @Column("cld_avatar_url")
  @RefersTo(User.class)
  private String _avatarUrl;

  public Long getCount()
  {
    return _count;
  }

  public void setCount(Long count)
  {
    this._count = count;
  }

  public Id getUserPk1()
  {
    return _userPk1;
  }

  public void setUserPk1(Id userPk1)
  {
    this._userPk1 = userPk1;
  }

  public String getGivenname()
  {
    return _givenname;
  }

  public void setGivenname(String givenname)
  {
    this._givenname = givenname;
  }

  public String getFamilyname()
  {
    return _familyname;
  }

  public void setFamilyname(String familyname)
  {
    this._familyname = familyname;
  }

  public String getMiddlename()
  {
    return _middlename;
  }

  public void setMiddlename(String middlename)
  {
    this._middlename = middlename;
  }

  public String getAvatarUrl()
  {
    return _avatarUrl;
  }

  public void setAvatarUrl(String avatarUrl)
  {
    _avatarUrl = avatarUrl;
  }

  public Long getSecondLevelReplyCount()
  {
    return _secondLevelReplyCount;
  }

  public void setSecondLevelReplyCount(Long secondCount)
  {
    this._secondLevelReplyCount = secondCount;
  }

  public Long getTopLevelReplyCount()
  {
    return _topLevelReplyCount;
  }

  public void setTopLevelReplyCount(Long topCount)
  {
    this._topLevelReplyCount = topCount;
  }

  public Long getInitialPostCount()
  {
    return _initialPostCount;
  }

  public void setInitialPostCount(Long initialPostCount)
  {
    this._initialPostCount = initialPostCount;
  }
}
