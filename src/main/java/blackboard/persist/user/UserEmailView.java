/*
 * Holds a read-only snapshot of a user's id, user name, email address and name parts, copied from
 * a User when the view is built. It can also turn a list of users into a list of these views.
 */
package blackboard.persist.user;

import blackboard.data.Identifiable;
import blackboard.data.user.User;
import blackboard.persist.DataType;
import blackboard.persist.Id;

import java.util.ArrayList;
import java.util.List;

public class UserEmailView
  implements Identifiable
{
  /**
   * The only non-final field, so setId can replace the id after construction.
   */
  private Id _id;
  private final String _userName;
  private final String _emailAddress;
  private final String _givenName;
  private final String _familyName;
  private final String _middleName;
  private final String _title;
  private final String _otherName;
  private final String _suffix;

  /**
   * Copies each value once, so later changes to the User are not seen here; a null user throws
   * NullPointerException.
   */
  public UserEmailView(User user)
  {
    this._id = user.getId();
    this._userName = user.getUserName();
    this._emailAddress = user.getEmailAddress();
    this._givenName = user.getGivenName();
    this._familyName = user.getFamilyName();
    this._middleName = user.getMiddleName();
    this._title = user.getTitle();
    this._otherName = user.getOtherName();
    this._suffix = user.getSuffix();
  }

  /**
   * Builds one view per user in list order; an empty list yields an empty list, and a null list or
   * a null element throws NullPointerException.
   */
  public static List<UserEmailView> fromUsersList(List<User> users) {
    List<UserEmailView> result = new ArrayList<>();
    for (User user : users) {
      result.add(new UserEmailView(user));
    }
    return result;
  }

  /**
   * Reports the User data type, so code that dispatches on DataType treats the view as a user.
   */
  public DataType getDataType() {
    return User.DATA_TYPE;
  }

  public void setId(Id id) {
    this._id = id;
  }

  public Id getId() {
    return this._id;
  }

  public String getUserName() {
    return this._userName;
  }

  public String getEmailAddress() {
    return this._emailAddress;
  }

  public String getGivenName() {
    return this._givenName;
  }

  public String getFamilyName() {
    return this._familyName;
  }

  public String getMiddleName() {
    return this._middleName;
  }

  public String getTitle() {
    return this._title;
  }

  public String getOtherName() {
    return this._otherName;
  }

  public String getSuffix() {
    return this._suffix;
  }
}
