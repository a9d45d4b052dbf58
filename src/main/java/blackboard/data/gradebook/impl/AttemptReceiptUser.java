/*
 * Records one user named on an attempt receipt: the user's id, login name and full name, plus
 * whether that user is the submitter. The names are copied from a CourseUserInformation at
 * construction time, so the receipt keeps them even if the user's details change later.
 */
package blackboard.data.gradebook.impl;

import blackboard.data.AbstractIdentifiable;
import blackboard.data.user.User;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;
import blackboard.persist.impl.mapping.annotation.UpdateUse;
import blackboard.persist.impl.mapping.annotation.Use;
import blackboard.platform.gradebook2.CourseUserInformation;

import java.io.Serializable;

@Table(value = "attempt_receipt_user")
public class AttemptReceiptUser extends AbstractIdentifiable implements Serializable
{
  private static final long serialVersionUID = 4397666401049537790L;

  public static final DataType DATA_TYPE = new DataType(AttemptReceiptUser.class);

  @Column(value = "attempt_receipt_pk1")
  @RefersTo(AttemptReceipt.class)
  @UpdateUse(Use.None)
  private Id _attemptReceiptId;

  @Column(value = "users_pk1")
  @RefersTo(User.class)
  @UpdateUse(Use.None)
  private Id _userId;

  @Column(value = "user_id")
  @UpdateUse(Use.None)
  private String _userName;

  @Column(value = "full_name", multiByte = true)
  @UpdateUse(Use.None)
  private String _fullName;

  /**
   * Defaults to true, so the no-argument and two-argument constructors both produce a submitter.
   * AttemptReceipt.getSubmitter returns the first user with this flag and throws if none has it.
   */
  @Column(value = "is_submitter")
  @UpdateUse(Use.None)
  private boolean _isSubmitter = true;

  /**
   * @see blackboard.data.BbObject#getDataType()
   */
  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }

  public AttemptReceiptUser()
  {
  }

  /**
   * Delegates with isSubmitter set to true.
   */
  public AttemptReceiptUser(Id userId, CourseUserInformation courseUserInfo)
  {
    this(userId, courseUserInfo, true);
  }
  
  /**
   * Pass false for any listed user who should not be returned by AttemptReceipt.getSubmitter. The
   * receipt id is not set here and must be supplied through setAttemptReceiptId.
   */
  public AttemptReceiptUser(Id userId, CourseUserInformation courseUserInfo, boolean isSubmitter)
  {
    _userId = userId;
    _userName = courseUserInfo.getUserName();
    _fullName = courseUserInfo.getFullName();
    _isSubmitter = isSubmitter;
  }
  
  public Id getAttemptReceiptId()
  {
    return _attemptReceiptId;
  }

  public void setAttemptReceiptId(Id attemptReceiptId)
  {
    _attemptReceiptId = attemptReceiptId;
  }

  /**
   * AttemptReceipt.getAttemptReceiptUser compares this value with equals against its own user id
   * to pick this entry.
   */
  public Id getUserId()
  {
    return _userId;
  }

  public void setUserId(Id userId)
  {
    _userId = userId;
  }

  public boolean isSubmitter()
  {
    return _isSubmitter;
  }

  public void setSubmitter(boolean isSubmitter)
  {
    _isSubmitter = isSubmitter;
  }

  public String getUserName()
  {
    return _userName;
  }

  public void setUserName(String userName)
  {
    _userName = userName;
  }

  public String getFullName()
  {
    return _fullName;
  }

  public void setFullName(String fullName)
  {
    _fullName = fullName;
  }

}
