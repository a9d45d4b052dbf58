package blackboard.collab.vc.data;

import blackboard.persist.DataType;
import blackboard.persist.Id;

import java.util.Date;

/**
 * Represents a ArchiveEvent.HandRaised.
 */
public class HandRaisedEvent extends ArchiveEvent {

	/**
	 * Changing this value breaks deserialization of instances serialized under the current one.
	 */
	private static final long serialVersionUID = -8454128218511463551L;
	public static final DataType DATA_TYPE = new DataType(HandRaisedEvent.class);

	/**
	 * Constructor for the HandRaisedEvent
	 */
	public HandRaisedEvent()
	{
	}

	/**
	 * Constructor for the HandRaisedEvent
	 * @param SOURCE_USER_ID - user raising hand
	 * @param ARCHIVE_ID - medianote session
	 * @param timestamp of when the hand was raised
	 */
	public HandRaisedEvent(Id SOURCE_USER_ID, Id ARCHIVE_ID, 
			Date timestamp)
	{
		this.setSourceUserId(SOURCE_USER_ID);
		this.setArchiveId(ARCHIVE_ID);
		this.setTimestamp(timestamp);
		// Only the shared fields are set; this event carries no target user or text.
		this.setEventType(Type.HAND_RAISED);
	}

}
