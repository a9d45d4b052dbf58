/*
 * Holds one user's state for one discussion message in the inherited _bbAttributes map, keyed by
 * the UserMsgStateDef constants. The constructor seeds every key, so each getter reads a value
 * that has been set. validate() checks the two ids and the rating, collects a warning for each
 * failed check, and throws only after all checks have run.
 */
package blackboard.data.discussionboard;

import blackboard.data.BbObject;
import blackboard.data.ValidationException;
import blackboard.data.ValidationWarning;
import blackboard.data.user.User;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.platform.api.PublicAPI;
import blackboard.util.lang.Prerelease;

/**
 * A data bean holding a user's state for a discussion message.
 *
 * @see UserMsgStateDef
 */
@PublicAPI
@Prerelease
public class UserMsgState extends BbObject
{

  private static final long serialVersionUID = -8381267143162867932L;
  
  /**
   * One DataType is shared by every instance and returned by getDataType().
   */
  public static final DataType DATA_TYPE = new DataType(UserMsgState.class);
  
  /**
   * (non-Javadoc)
   * 
   * @see blackboard.data.BbObject#getDataType()
   */
  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }
  public UserMsgState()
  {    
    // Both ids start unset, so validate() rejects a new bean until setUserId and setMsgMainId are
    // called.
    _bbAttributes.setId(UserMsgStateDef.USER_ID, Id.UNSET_ID);
    _bbAttributes.setId(UserMsgStateDef.MSGMAIN_ID, Id.UNSET_ID);
    // The indicator flags default to "N" and the counters to 0, so a fresh bean means not
    // important, not subscribed and never read.
    _bbAttributes.setString(UserMsgStateDef.IMPORTANT_IND, "N");
    _bbAttributes.setInteger(UserMsgStateDef.MSG_READ_COUNT, 0);
    _bbAttributes.setInteger(UserMsgStateDef.RATING, 0);
    _bbAttributes.setString(UserMsgStateDef.SUBSCRIBED_IND, "N");
    // getReadState uses getBoolean rather than a safe getter, so this seeded false is the value
    // returned until setReadState is called.
    _bbAttributes.setBoolean(UserMsgStateDef.READ_STATE_IND, false);
    // The related User starts as null and is only filled in by setUser.
    _bbAttributes.setBbObject(UserMsgStateDef.USER, null);
  }

  /**
   * @see blackboard.data.discussionboard.UserMsgStateDef#USER_ID
   * @return
   */
  public Id getUserId()
  {
    return _bbAttributes.getSafeId(UserMsgStateDef.USER_ID);
  }
  
  /**
   * @see blackboard.data.discussionboard.UserMsgStateDef#USER_ID
   * @param iUserId
   */
  public void setUserId(Id iUserId)
  {
    _bbAttributes.setId(UserMsgStateDef.USER_ID, iUserId);
  }
  
  /**
   * @see blackboard.data.discussionboard.UserMsgStateDef#MSGMAIN_ID
   * @return
   */
  public Id getMsgMainId()
  {
    return _bbAttributes.getSafeId(UserMsgStateDef.MSGMAIN_ID);
  }
  
  /**
   * @see blackboard.data.discussionboard.UserMsgStateDef#MSGMAIN_ID
   * @param iMsgMainId
   */
  public void setMsgMainId(Id iMsgMainId)
  {
    _bbAttributes.setId(UserMsgStateDef.MSGMAIN_ID, iMsgMainId);
  }

  /**
   * @see blackboard.data.discussionboard.UserMsgStateDef#MSG_READ_COUNT
   * @return
   */
  public int getMsgReadCount()
  {
    return _bbAttributes.getSafeInteger(UserMsgStateDef.MSG_READ_COUNT);
  }

  /**
   * @see blackboard.data.discussionboard.UserMsgStateDef#MSG_READ_COUNT
   * @param nHitCount
   */
  public void setMsgReadCount(int nHitCount)
  {
    _bbAttributes.setInteger(UserMsgStateDef.MSG_READ_COUNT, nHitCount);
  }
  
  /** 
   * @see blackboard.data.discussionboard.UserMsgStateDef#SUBSCRIBED_IND
   * @return
   */
  public String getSubscribedInd()
  {
    return _bbAttributes.getSafeString(UserMsgStateDef.SUBSCRIBED_IND);
  }
  
  /**
   * @see blackboard.data.discussionboard.UserMsgStateDef#SUBSCRIBED_IND
   * @param subscribedInd
   */
  public void setSubscribedInd(String subscribedInd)
  {
    _bbAttributes.setString(UserMsgStateDef.SUBSCRIBED_IND,subscribedInd);
  }
  
  /**
   * @see blackboard.data.discussionboard.UserMsgStateDef#IMPORTANT_IND
   * @return
   */
  public String getImportantInd()
  {
    return _bbAttributes.getSafeString(UserMsgStateDef.IMPORTANT_IND);
  }
  
  /**
   * @see blackboard.data.discussionboard.UserMsgStateDef#IMPORTANT_IND
   * @param importantInd
   */
  public void setImportantInd(String importantInd)
  {
    _bbAttributes.setString(UserMsgStateDef.IMPORTANT_IND, importantInd);
  }
  
  /**
   * @see blackboard.data.discussionboard.UserMsgStateDef#RATING
   * @return
   */
  public int getRating()
  {
    return _bbAttributes.getSafeInteger(UserMsgStateDef.RATING);
  }
  
  /**
   * @see blackboard.data.discussionboard.UserMsgStateDef#RATING
   * @param rating
   */
  public void setRating(int rating)
  {
    _bbAttributes.setInteger(UserMsgStateDef.RATING, rating);
  }
  
  /**
   * @see blackboard.data.discussionboard.UserMsgStateDef#READ_STATE_IND
   * @return
   */
  public boolean getReadState()
  {
    return _bbAttributes.getBoolean(UserMsgStateDef.READ_STATE_IND);
  }
  
  /**
   * @see blackboard.data.discussionboard.UserMsgStateDef#READ_STATE_IND
   * @param readState
   */
  public void setReadState(boolean readState)
  {
    _bbAttributes.setBoolean(UserMsgStateDef.READ_STATE_IND, readState);
  }
  
  /**
   * @see blackboard.data.discussionboard.UserMsgStateDef#USER
   * @param user
   */
  public void setUser(User user)
  {
    _bbAttributes.setBbObject(UserMsgStateDef.USER, user);
  }
  
  /**
   * @see blackboard.data.discussionboard.UserMsgStateDef#USER
   * @return
   */
  public User getUser()
  {
    // The cast holds for values stored through setUser, which accepts only a User. The
    // constructor's null casts to null.
    return (User) _bbAttributes.getBbObject(UserMsgStateDef.USER);
  }
  
  //
  // VALIDATE
  //
  @Override
  public void validate() throws ValidationException
  {
    ValidationException ve = new ValidationException();

    // The key names appear literally in the warning text, so they stay readable even if the Def
    // constant values differ.
    if(!getUserId().isSet())
      ve.addWarning(new ValidationWarning("Required field not set","users_pk1 must be set"));

    if(!getMsgMainId().isSet())
      ve.addWarning(new ValidationWarning("Required field not set","msgmain_pk1 must be set"));
    
    // Only negative ratings are rejected. A rating of 0, the constructor default, passes, and -1
    // adds a warning.
    if(getRating() < 0)
      ve.addWarning(new ValidationWarning("Rating must be a positive value"));

    // Throwing once at the end reports every problem together. For example, a new bean with no ids
    // set throws with two warnings.
    if(ve.getWarnings().size() > 0)
      throw ve;
  }
}
