package blackboard.collab.vc.data;

import blackboard.persist.DataType;
import blackboard.persist.Id;

import java.util.Date;

/**
 * Represents a ArchiveEvent.AllStudentsDeactivated.
 */
public class AllStudentsDeactivatedEvent extends ArchiveEvent
{
	/**
	 * Changing this value breaks deserialization of instances serialized under the current one.
	 */
	private static final long serialVersionUID = 6883421409629340983L;
	public static final DataType DATA_TYPE = new DataType(AllStudentsDeactivatedEvent.class);

	/**
	 * Constructor for the "AllStudentsDeactivatedEvent" class.
	 */
	public AllStudentsDeactivatedEvent() {}

	/**
	 * Constructor for the "AllStudentsDeactivatedEvent" class.
	 * @param SOURCE_USER_ID
	 * @param ARCHIVE_ID
	 * @param timestamp
	 */
	public AllStudentsDeactivatedEvent(Id SOURCE_USER_ID, Id ARCHIVE_ID, Date timestamp)
	{
		this.setSourceUserId(SOURCE_USER_ID);
		this.setArchiveId(ARCHIVE_ID);
		this.setTimestamp(timestamp);
		// The event type is fixed by the class; callers never pass it, so this class always
		// records ALL_STUDENTS_DEACTIVATED.
		this.setEventType(Type.ALL_STUDENTS_DEACTIVATED);
	}
}
