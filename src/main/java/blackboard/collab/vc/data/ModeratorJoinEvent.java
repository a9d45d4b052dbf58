package blackboard.collab.vc.data;

import blackboard.persist.DataType;
import blackboard.persist.Id;

import java.util.Date;

/**
 * Represents a ArchiveEvent.ModeratorJoin.
 */
public class ModeratorJoinEvent extends ArchiveEvent {

	/**
	 * Changing this value breaks deserialization of instances serialized under the current one.
	 */
	private static final long serialVersionUID = 4391603155638122699L;
	public static final DataType DATA_TYPE = new DataType(ModeratorJoinEvent.class);

	/**
	 * Constructor for the ModeratorJoinEvent
	 */
	public ModeratorJoinEvent()
	{
	}

	/**
	 * Constructor for the ModeratorJoinEvent
	 * @param SOURCE_USER_ID - moderator joining
	 * @param ARCHIVE_ID - medianote session
	 * @param timestamp of when the moderator joined
	 */
	public ModeratorJoinEvent(Id SOURCE_USER_ID, Id ARCHIVE_ID, 
			Date timestamp)
	{
		this.setSourceUserId(SOURCE_USER_ID);
		this.setArchiveId(ARCHIVE_ID);
		this.setTimestamp(timestamp);
		// Only the shared fields are set; the joining moderator is the source user.
		this.setEventType(Type.MODERATOR_JOIN);
	}

}
