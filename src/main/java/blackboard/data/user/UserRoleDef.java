package blackboard.data.user;

import blackboard.data.BbObjectDef;
import blackboard.platform.api.PublicAPI;

/**
 * Attribute names of a {@link UserRole}.
 */
@PublicAPI
public interface UserRoleDef extends BbObjectDef {
	
    /**
     * DATA_SOURCE_ID - reference to the data_src_pk1 attribute
     */
	public static final String DATA_SOURCE_ID = "DataSourceId";
	
	/**
	 * USER_ID - reference to the users_pk1 attribute
	 */
	public static final String USER_ID = "UserId";

	/**
	 * PORTAL_ROLE_ID - reference to the institution_roles_pk1 attribute
	 */
	public static final String PORTAL_ROLE_ID = "PortalRoleId";
	
	/**
	 * USER - reference to the associated User object
	 */
	public static final String USER = "User";
	
	/**
     * ROW_STATUS - reference to the row status attribute
     */
    public static final String ROW_STATUS = "RowStatus";
}
