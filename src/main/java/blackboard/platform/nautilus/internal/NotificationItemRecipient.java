/*
 * Maps one persisted row that links a user, and optionally a group, to a notification item,
 * together with that link's status, sender-or-receiver type, uuid and reminded and seen flags. The
 * nested Status and Type enums each carry the single-letter key stored for them, and a static
 * lookup turns a stored key back into a constant. Equality and hashing cover the id and every
 * persisted field, so two rows are equal only when all of them match.
 */
package blackboard.platform.nautilus.internal;

import blackboard.data.AbstractIdentifiable;
import blackboard.data.course.Group;
import blackboard.data.user.User;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.EnumValueMapping;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;
import blackboard.util.StringUtil;

import java.io.Serializable;

import org.apache.commons.lang.ObjectUtils;

@Table( "eud_item_recipient" )
public class NotificationItemRecipient extends AbstractIdentifiable implements Serializable
{
  private static final long serialVersionUID = 1L;

  /**
   * Shared type token for this entity, built from the class itself.
   */
  public static final DataType DATA_TYPE = new DataType(NotificationItemRecipient.class);

  @Column(value = "user_pk1", def = "userId")
  @RefersTo(User.class)
  private Id _userId;

  @Column(value = "eud_item_pk1", def = "eudItemId")
  @RefersTo(NotificationItem.class)
  private Id _notificationItemId;

  /**
   * Optional group link; the full constructor accepts null here.
   */
  @Column(value = "group_pk1", def = "groupId")
  @RefersTo(Group.class)
  private Id _groupId;

  @Column(value = "status", def = "status")
  private Status _status;

  @Column(value = "type", def = "type")
  private Type _type;

  /**
   * Only setUUID fills this; both constructors leave it null.
   */
  @Column(value = "uuid", def = "uuid", multiByte = true)
  private String _uuid;

  /**
   * Both flags start false for new objects; the constructors do not touch them.
   */
  @Column(value = "reminded_ind", def = "reminded_ind")
  private boolean _reminded = false;

  @Column(value = "seen_ind", def = "seen_ind")
  private boolean _seen = false;

  /**
   * Repeats, in declaration order, the same keys that the Status constants hold below.
   */
  @EnumValueMapping(values =
  {
      "U", "N", "F", "D", "Z"
  })
  public enum Status
  {
    UNPROCESSED("U"),
    NOTIFIED("N"),
    NOTIFIED_PENDING_DIGEST("F"),
    DELETED("D"),
    NEUTER("Z");


    private String _statusKey;
    private Status(String statusKey) {
      _statusKey = statusKey;
    }

    public String getStatusKey() {
      return _statusKey;
    }

    // Returns null for a null or empty key and for any key no constant holds. The match is exact
    // and case-sensitive, so "N" gives NOTIFIED but "n" gives null.
    public static Status getStatusByKey(String key) {
      if(StringUtil.notEmpty(key)) {
        for(Status status : Status.values()) {
          if(status.getStatusKey().equals(key)){
            return status;
          }
        }
      }
      return null;
    }
  }

  /**
   * Lists the same two keys the Type constants hold, in the same order.
   */
  @EnumValueMapping(values =
  {
      "S", "R"
  })
  public enum Type
  {
    SENDER("S"), RECEIVER("R");

    private String _typeKey;
    private Type(String typeKey) {
      _typeKey = typeKey;
    }

    public String getTypeKey() {
      return _typeKey;
    }

    // Works like Status.getStatusByKey: "R" gives RECEIVER, while an empty, unknown or lower-case
    // key gives null.
    public static Type getTypeByKey(String key) {
      if(StringUtil.notEmpty(key)) {
        for(Type type : Type.values()) {
          if(type.getTypeKey().equals(key)){
            return type;
          }
        }
      }
      return null;
    }
  }

  /**
   * Sets every link and state except the uuid, which stays null, and the reminded and seen flags,
   * which stay false.
   */
  public NotificationItemRecipient(Id notificationItemId, Id userId, Status status, Type type, Id groupId)
  {
    super();
    this._notificationItemId = notificationItemId;
    this._userId = userId;
    this._status = status;
    this._type = type;
    this._groupId = groupId;
  }

  public NotificationItemRecipient()
  {
    super();
  }

  public void setStatus(Status status)
  {
    this._status = status;
  }

  public void setType(Type type)
  {
    this._type = type;
  }

  public void setNotificationItemId(Id id)
  {
    this._notificationItemId = id;
  }

  public void setUserId(Id id)
  {
    _userId = id;
  }

  public void setGroupId(Id id) {
    _groupId = id;
  }

  public Status getStatus()
  {
    return this._status;
  }

  public Type getType()
  {
    return this._type;
  }

  public Id getUserId()
  {
    return this._userId;
  }

  public Id getGroupId() {
    return _groupId;
  }

  public Id getNotificationItemId()
  {
    return this._notificationItemId;
  }

  public boolean getReminded()
  {
    return _reminded;
  }

  public void setReminded( boolean reminded)
  {
    _reminded = reminded;
  }

  public String getUUID()
  {
    return _uuid;
  }

  public void setUUID( String uuid )
  {
    _uuid = uuid;
  }

  public boolean isSeen()
  {
    return _seen;
  }

  public void setSeen(boolean seen)
  {
    this._seen = seen;
  }

  /**
   * Starts from the superclass hash and folds in each field with the multiplier 31. Null fields
   * add 0, and booleans add 1231 for true or 1237 for false, the values Boolean.hashCode uses.
   */
  @Override
  public int hashCode()
  {
    final int prime = 31;
    int result = super.hashCode();
    result = prime * result + ( ( _groupId == null) ? 0 : _groupId.hashCode());
    result = prime * result + ( ( _notificationItemId == null) ? 0 : _notificationItemId.hashCode());
    result = prime * result + ( _reminded ? 1231 : 1237);
    result = prime * result + ( _seen ? 1231 : 1237);
    result = prime * result + ( ( _status == null) ? 0 : _status.hashCode());
    result = prime * result + ( ( _type == null) ? 0 : _type.hashCode());
    result = prime * result + ( ( _userId == null) ? 0 : _userId.hashCode());
    result = prime * result + ( ( _uuid == null) ? 0 : _uuid.hashCode());
    return result;
  }

  /**
   * Null-tolerant ObjectUtils.equals compares the ids, the item, user, group and uuid. Status and
   * type are enum singletons, so == compares them exactly. A null argument fails the instanceof
   * test and returns false.
   */
  @Override
  public boolean equals(Object other)
  {
    boolean isEqual = false;

    if(this == other) {
      isEqual = true;
    } else if(other instanceof NotificationItemRecipient) {
      NotificationItemRecipient recipient = (NotificationItemRecipient)other;

      isEqual = ObjectUtils.equals(getId(), recipient.getId()) &&
          ObjectUtils.equals(_notificationItemId, recipient._notificationItemId) &&
          ObjectUtils.equals(_userId, recipient._userId) &&
          _status == recipient._status &&
          _type == recipient._type &&
          _reminded == recipient._reminded &&
          _seen == recipient._seen &&
          ObjectUtils.equals(_groupId, recipient._groupId) &&
          ObjectUtils.equals(_uuid, recipient._uuid);
    }

    return isEqual;
  }


}
