/*
 * Holds the attribute-name constants used to look up each field of an observer association.
 */
package blackboard.data.user;

import blackboard.data.BbObjectDef;
import blackboard.platform.api.PublicAPI;

@PublicAPI
public interface ObserverAssociationDef extends BbObjectDef {
	
	/**
	 * ObserverId
	 */
	public static final String OBSERVER_ID = "ObserverId";
	
	/**
	 * UsersId
	 */
	public static final String USERS_ID = "UsersId";
	
	/**
	 * Key for the data source Id attribute; ROW_STATUS below is the key for the row status
	 * attribute.
	 */
	public static final String DATA_SOURCE_ID = "dataSourceId";
	
	public static final String ROW_STATUS = "rowStatus";
	
	/**
	 * batch_uid
	 */
	public static final String BATCH_UID = "BatchUID";
	
}
