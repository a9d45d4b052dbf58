/*
 * Builds a paged SQL search that lists the user forum settings of one forum together with each
 * user's name fields. The base search query assembles the statement from the select, from, where
 * and order-by pieces overridden here. The unmarshaller turns each row into a settings object with
 * its user nested under "user". The forum id given to the constructor is the only bound parameter,
 * and it is added while the where clause is generated.
 */
package blackboard.persist.discussionboard.impl;

import blackboard.persist.Id;
import blackboard.persist.impl.AbstractSearchQuery;
import blackboard.persist.impl.DbBbObjectMapUnmarshaller;
import blackboard.persist.impl.DbUnmarshaller;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.FilteredDbObjectMap;
import blackboard.persist.user.impl.UserDbMap;
import blackboard.util.StringUtil;

public class UserForumSettingsPagingQuery extends AbstractSearchQuery {
	
	private Id forumId;
	
	private static final String USER_MAP_ALIAS = "u";
	
	private static final String USER_FORUM_SETTINGS_ALIAS = "ufs";
	
	private static final String LAST_NAME_SORT_PARAM = "lastname";
	
	private static final String FIRST_NAME_SORT_PARAM = "firstname";
	
	private static final String USER_NAME_SORT_PARAM = "user_id";
	
	/**
	 * Limits the user columns read to the id and the name parts, so the nested user carries little
	 * beyond its name.
	 */
	private final DbObjectMap USER_MAP = new FilteredDbObjectMap(UserDbMap.MAP, new String[] { "id",  "GivenName","FamilyName","Title","MiddleName","OtherName","Suffix" });

	/**
	 * Only the settings id and the user key are selected; the user key is the join column to
	 * users.
	 */
	private final DbObjectMap USER_FORUM_SETTINGS_MAP = new FilteredDbObjectMap(UserForumSettingsDbMap.MAP, new String[] { "id", "users_pk1" });

	public UserForumSettingsPagingQuery(Id forumId) {
		setUsePaging(true);
		this.forumId = forumId;
	}
	
	@Override
	protected String generateOrderByClause() {
		
		String sortCol = LAST_NAME_SORT_PARAM;
		// An empty sort becomes "FamilyName", which matches no case below and falls to the
		// default. Any other unknown string, such as "email", likewise yields "lastname", so only
		// the three listed column names ever reach the SQL text.
		String sortStr = StringUtil.isEmpty(getSort()) ? "FamilyName" : getSort();
		switch( sortStr ) {
		case LAST_NAME_SORT_PARAM:
		case FIRST_NAME_SORT_PARAM:
		case USER_NAME_SORT_PARAM:
			sortCol = sortStr;
			break;
		default:
			sortCol = LAST_NAME_SORT_PARAM;
		}
		return " order by " + USER_MAP_ALIAS + "." + sortCol + " " + ( isAscending() ? "asc" : "desc" );		
	}

	@Override
	protected String generateWhereClause() {

		// Only available users whose row status is 0 are kept. The single placeholder takes the
		// forum id, which is added as a parameter in this same method.
		String whereClause = " where " + USER_MAP_ALIAS + ".available_ind = 'Y' and " + USER_MAP_ALIAS + ".row_status=0 and " + USER_FORUM_SETTINGS_ALIAS + ".forummain_pk1=?";
      addParameter(forumId);
		return whereClause;
	}

	@Override
	protected String generateSelectColumns() {
	    return String.format("select %s,%s",
	    		USER_FORUM_SETTINGS_MAP.getSelectColumnListSql( USER_FORUM_SETTINGS_ALIAS),
                USER_MAP.getSelectColumnListSql( USER_MAP_ALIAS)
                );
	    }


	@Override
	protected String generateFromClause() {
		// The inner join drops any settings row whose user row does not exist.
		String fromClause = " from user_forum_settings " + USER_FORUM_SETTINGS_ALIAS + " inner join users " + USER_MAP_ALIAS + " on " + USER_MAP_ALIAS + ".pk1=" + USER_FORUM_SETTINGS_ALIAS
				+ ".users_pk1";
		return fromClause;
	}

	@Override
	protected DbUnmarshaller createUnmarshaller( ) {
		DbBbObjectMapUnmarshaller dbUn = new DbBbObjectMapUnmarshaller(USER_FORUM_SETTINGS_MAP, USER_FORUM_SETTINGS_ALIAS);
		
		dbUn.addNestedMapping("user", USER_MAP, USER_MAP_ALIAS);
		
		return dbUn; 
	}

}
