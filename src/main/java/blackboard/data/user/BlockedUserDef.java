/*
 * Names the attribute keys of a block pair; both values equal the def names in BlockedUser's
 * Column annotations.
 */
package blackboard.data.user;

import blackboard.data.BbObjectDef;
import blackboard.platform.api.PublicAPI;

/**
 * Def class for user blocking.
 */
@PublicAPI
public interface BlockedUserDef extends BbObjectDef 
{
	public static final String USERS_PK1 = "blocking_pk1";
	
	public static final String BLOCKED_USERS_PK1 = "blocked_pk1";
}
