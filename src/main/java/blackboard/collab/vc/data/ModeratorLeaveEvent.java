package blackboard.collab.vc.data;

import blackboard.persist.DataType;
import blackboard.persist.Id;

import java.util.Date;

/**
 * Represents a ArchiveEvent.ModeratorLeave.
 */
public class ModeratorLeaveEvent extends ArchiveEvent {
	/**
	 * Changing this value breaks deserialization of instances serialized under the current one.
	 */
	private static final long serialVersionUID = -8942357373155807238L;
	public static final DataType DATA_TYPE = new DataType(ModeratorLeaveEvent.class);

	/**
	 * Constructor for the ModeratorLeaveEvent
	 */
	public ModeratorLeaveEvent()
	{
	}

	/**
	 * Constructor for the ModeratorLeaveEvent
	 * @param SOURCE_USER_ID - moderator leaving
	 * @param ARCHIVE_ID - medianote session
	 * @param timestamp of when the moderator left
	 */
	public ModeratorLeaveEvent(Id SOURCE_USER_ID, Id ARCHIVE_ID, 
			Date timestamp)
	{
		this.setSourceUserId(SOURCE_USER_ID);
		this.setArchiveId(ARCHIVE_ID);
		this.setTimestamp(timestamp);
		// Only the shared fields are set; the leaving moderator is the source user.
		this.setEventType(Type.MODERATOR_LEAVE);
	}

}
