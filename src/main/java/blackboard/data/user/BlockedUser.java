/*
 * Maps one row of the users_blocks table to an identifiable object that pairs two User Ids: the
 * user doing the blocking and the user being blocked. The persistence layer reads and writes both
 * fields through their Column and RefersTo annotations.
 */
package blackboard.data.user;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;

import java.io.Serializable;

@Table("users_blocks")
public class BlockedUser extends AbstractIdentifiable implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	public static final DataType DATA_TYPE = new DataType(BlockedUser.class);
	
	/**
	 * Stored in column users_pk1. Its def name, blocking_pk1, equals BlockedUserDef.USERS_PK1.
	 */
	@Column(value="users_pk1", def="blocking_pk1")
	@RefersTo(User.class)
	private Id _userId;

	/**
	 * Column and def name are both blocked_pk1, matching BlockedUserDef.BLOCKED_USERS_PK1.
	 */
	@Column(value="blocked_pk1", def="blocked_pk1")
	@RefersTo(User.class)
	private Id _blockedUserId;
	
	public Id getUserId() 
	{
		return _userId;
	}

	public void setUserId(Id userId) 
	{
		this._userId = userId;
	}

	public Id getBlockedUserId() 
	{
		return _blockedUserId;
	}

	public void setBlockedUserId(Id blocked_userId) 
	{
		this._blockedUserId = blocked_userId;
	}
}
