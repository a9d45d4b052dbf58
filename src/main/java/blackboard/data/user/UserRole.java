package blackboard.data.user;

import blackboard.data.BbObject;
import blackboard.data.ValidationException;
import blackboard.data.ValidationWarning;
import blackboard.data.datasource.BbDataSource;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.platform.api.PublicAPI;

/**
 * Associates a user with a portal role.
 */
@PublicAPI
public class UserRole extends BbObject
{
  /**
   * Required serial version UID  
   */
  private static final long serialVersionUID = -4645732460601695907L;

  /**
   * Instance of DataType - UserRole
   */
  public static final DataType DATA_TYPE = new DataType(UserRole.class);
  
  /**
   * Default constructor
   */
  public UserRole()
  {
    // Ids start unset, so validate() reports a missing user or portal role until they are
    // assigned.
    _bbAttributes.setId(UserRoleDef.USER_ID, Id.UNSET_ID);
    _bbAttributes.setId(UserRoleDef.PORTAL_ROLE_ID, Id.UNSET_ID);
    _bbAttributes.setObject(UserRoleDef.USER, null);
    // Row status starts at 0.
    _bbAttributes.setInteger(UserRoleDef.ROW_STATUS, 0);
    _bbAttributes.setId(UserRoleDef.DATA_SOURCE_ID, Id.UNSET_ID);
  }
  
  /**
   * Gets the unique identifier of the user associated with this object.
   */
  public Id getUserId()
  {
    return _bbAttributes.getSafeId(UserRoleDef.USER_ID);
  }
  
  /**
   * <p>Set the unique identifier of the user associated with this object.</p>
   * <p><strong>Note:</strong> this will not set the associated object, use setUser()</p>
   * 
   * @param iId - Id of the user. 
   * @see blackboard.data.user.User
   */
  public void setUserId(Id iId)
  {
    _bbAttributes.setId(UserRoleDef.USER_ID, iId);
  }

  /**
   * Gets portal role id. 
   * 
   * @return returns the portal role id associated with this user
   */
  public Id getPortalRoleId()
  {
    return _bbAttributes.getSafeId(UserRoleDef.PORTAL_ROLE_ID);
  }
  
  /**
   * Sets role id. 
   * 
   * @param id Role id.
   */
  public void setPortalRoleId(Id id)
  {
    _bbAttributes.setId(UserRoleDef.PORTAL_ROLE_ID, id);
  }
  
  /**
   * <p>Returns the User object associated with this user role.</p>
   * 
   * @return user Object representing the user
   */
  public User getUser()
  {
    return (User)_bbAttributes.getObject(UserRoleDef.USER);
  }
  
  /**
   * <p>Set the User object that is associated with this user role.</p> 
   * 
   * @param user - User object to be associated with this user role 
   * @see blackboard.data.user.User
   */
  public void setUser(User user)
  {
    //must set the associated user id
    setUserId(user.getId());
    // The id is copied from the user before the object is stored. A null user throws in getId()
    // before either attribute changes.
    _bbAttributes.setObject(UserRoleDef.USER, user);
  }
  
  
  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }

  @Override
  public void validate() throws ValidationException {
		ValidationException ve = new ValidationException();
		
		// Warnings are collected first and thrown together at the end, so the caller sees every
		// missing field at once.
		if( !getUserId().isSet() )
		{
			ve.addWarning(new ValidationWarning("Required field not set.","UserId value must be set."));
		}
		
		if( !getPortalRoleId().isSet() )
		{
			ve.addWarning(new ValidationWarning("Required field not set.", "PortalRoleId value must be set."));
		}
		
		// An invalid or unset data source id is replaced with the fixed id 2 of BbDataSource type.
		// This change happens even when validation then throws.
		Id dsId = getBbAttributes().getId(UserRoleDef.DATA_SOURCE_ID);
		if( !Id.isValid(dsId) )
		{
			getBbAttributes().setId(UserRoleDef.DATA_SOURCE_ID, Id.toId(BbDataSource.DATA_TYPE, 2L));
		}
		
		// The exception is thrown only when at least one warning was added.
		if( ve.getWarnings().size() > 0 )
		{
			throw ve;
		}

  }
}
