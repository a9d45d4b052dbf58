package blackboard.collab.vc.data;

import blackboard.persist.DataType;
import blackboard.persist.Id;

import java.util.Date;

/**
 * Represents a ArchiveEvent.AllStudentsActivated.
 */
public class AllStudentsActivatedEvent extends ArchiveEvent
{
	/**
	 * Changing this value breaks deserialization of instances serialized under the current one.
	 */
	private static final long serialVersionUID = 6543591285685941161L;
	public static final DataType DATA_TYPE = new DataType(AllStudentsActivatedEvent.class);

	/**
	 * Constructor for the "AllStudentsActivatedEvent" class.
	 */
	public AllStudentsActivatedEvent() {}

	/**
	 * Constructor for the "AllStudentsActivatedEvent" class.
	 * @param SOURCE_USER_ID
	 * @param ARCHIVE_ID
	 * @param timestamp
	 */
	public AllStudentsActivatedEvent(Id SOURCE_USER_ID, Id ARCHIVE_ID, Date timestamp)
	{
		this.setSourceUserId(SOURCE_USER_ID);
		this.setArchiveId(ARCHIVE_ID);
		this.setTimestamp(timestamp);
		// The event type is fixed by the class and set last, after the shared fields; no other
		// argument carries it.
		this.setEventType(Type.ALL_STUDENTS_ACTIVATED);
	}
}
