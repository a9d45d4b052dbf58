package blackboard.collab.vc.data;

import blackboard.persist.DataType;
import blackboard.persist.Id;

import java.util.Date;

/**
 * Represents a ArchiveEvent.HandLowered.
 */
public class HandLoweredEvent extends ArchiveEvent {

	/**
	 * Changing this value breaks deserialization of instances serialized under the current one.
	 */
	private static final long serialVersionUID = -4511002017570557623L;
	public static final DataType DATA_TYPE = new DataType(HandLoweredEvent.class);

	/**
	 * Constructor for the HandLoweredEvent
	 */
	public HandLoweredEvent()
	{
	}

	/**
	 * Constructor for the HandLoweredEvent
	 * @param SOURCE_USER_ID - user lowering hand
	 * @param ARCHIVE_ID - medianote session
	 * @param timestamp of when the hand was lowered
	 */
	public HandLoweredEvent(Id SOURCE_USER_ID, Id ARCHIVE_ID, 
			Date timestamp)
	{
		this.setSourceUserId(SOURCE_USER_ID);
		this.setArchiveId(ARCHIVE_ID);
		this.setTimestamp(timestamp);
		// Only the shared fields are set; this event carries no target user or text.
		this.setEventType(Type.HAND_LOWERED);
	}

}
