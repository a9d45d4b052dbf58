/*
 * Carries an attempt's numeric keys for the user, attempt, group attempt and group, plus the group
 * name, converting platform Ids to Long keys. The group setters overwrite the user and attempt
 * keys, so after they run, getUid and getAid report the group and group attempt instead.
 */
package blackboard.platform.gradebook2;

import blackboard.persist.Id;
import blackboard.persist.PkId;

/**
 * A <code>Attempt*DTO</code> represents some attributes of student_attempt or
 * group_attempt All group_attempts has the same pk as the student_attempt
 */
public class AttemptDTO
{
  Long uid;
  Long aid;
  Long gaid;
  Long gid;
  String gn;

  public AttemptDTO(Id uid, Id aid)
  {
    this.uid = id2Long(uid);
    this.aid = id2Long(aid);
  }

  /**
   * A null Id gives null; any other Id is cast to PkId and its key is returned.
   */
  Long id2Long(Id id)
  {
    if (id == null) {
      return null;
    }
    return ((PkId) id).getKey();

  }

  /**
   * Attempt keys are kept, so the row can still be identified while the user and group identity is
   * hidden.
   */
  public void makeAnonymous()
  {
    this.uid = null;
    this.gid = null;
    this.gn = null;
  }

  public Long getUid()
  {
    return uid;
  }

  public Long getAid()
  {
    return aid;
  }


  public Long getGroupId()
  {
    return this.gid;
  }

  public void setGroupId(Long groupId)
  {
    this.gid = groupId;
    // Mirrors the group key into uid; calling this after makeAnonymous puts an identity back into
    // uid.
    this.uid = this.gid;
  }

  public void setGroupId(Id groupId)
  {
    setGroupId(id2Long(groupId));
  }

  public String getGroupName()
  {
    return gn;
  }

  public void setGroupName(String groupName)
  {
    this.gn = groupName;
  }

  public Long getGroupAttemptId()
  {
    return gaid;
  }

  public void setGroupAttemptId(Long groupAttemptId)
  {
    this.gaid = groupAttemptId;
    this.aid = this.gaid;
  }

  public void setGroupAttemptId(Id groupAttemptId)
  {
    setGroupAttemptId(id2Long(groupAttemptId));
  }


}
