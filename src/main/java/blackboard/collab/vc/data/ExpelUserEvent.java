package blackboard.collab.vc.data;

import blackboard.persist.DataType;
import blackboard.persist.Id;

import java.util.Date;

/**
 * Represents a ArchiveEvent.ExpelUser.
 */
public class ExpelUserEvent extends ArchiveEvent {
	/**
	 * Changing this value breaks deserialization of instances serialized under the current one.
	 */
	private static final long serialVersionUID = 1175540768730086141L;
	public static final DataType DATA_TYPE = new DataType(ExpelUserEvent.class);

	/**
	 * Constructor for the ExpelUserEvent
	 */
	public ExpelUserEvent()
	{
	}
	
	/**
	 * Constructor for the ExpelUserEvent
	 */
	public ExpelUserEvent(Id SOURCE_USER_ID, Id ARCHIVE_ID, 
			Date timestamp, Id expelledUserId)
	{
		this.setSourceUserId(SOURCE_USER_ID);
		this.setArchiveId(ARCHIVE_ID);
		this.setTimestamp(timestamp);
		this.setEventType(Type.EXPEL_USER);
		// The expelled user goes in TargetUserId; the source user is the one doing the expelling.
		this.setTargetUserId(expelledUserId);
	}

	/**
	 * setExpelledUserId - sets TARGET_USER_ID
	 * @param target user id
	 */
	public void setExpelledUserId(Id targetUser)
	{
		this.setTargetUserId(targetUser);
	}
	
	/**
	 * getExpelledUserId - returns TARGET_USER_ID
	 * @return Id 
	 */
	public Id getExpelledUserId()
	{
		// Reads the same TargetUserId attribute that the constructor and the setter write.
		return this.getTargetUserId();
	}
}
