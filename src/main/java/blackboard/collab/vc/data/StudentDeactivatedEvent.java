package blackboard.collab.vc.data;

import blackboard.persist.DataType;
import blackboard.persist.Id;

import java.util.Date;

/**
 * Represents a ArchiveEvent.StudentDeactivated.
 */
public class StudentDeactivatedEvent extends ArchiveEvent {
	/**
	 * Changing this value breaks deserialization of instances serialized under the current one.
	 */
	private static final long serialVersionUID = -9185764657804694836L;
	public static final DataType DATA_TYPE = new DataType(StudentDeactivatedEvent.class);

	/**
	 * Constructor for the StudentDeactivatedEvent
	 */
	public StudentDeactivatedEvent() {
	}

	/**
	 * Constructor for the StudentDeactivatedEvent
	 * @param SOURCE_USER_ID
	 * @param ARCHIVE_ID
	 * @param timestamp
	 * @param targetUserId
	 */
	public StudentDeactivatedEvent(Id SOURCE_USER_ID, Id ARCHIVE_ID, 
			Date timestamp, Id targetUserId)
	{
		this.setSourceUserId(SOURCE_USER_ID);
		this.setArchiveId(ARCHIVE_ID);
		this.setTimestamp(timestamp);
		this.setEventType(Type.STUDENT_DEACTIVATED);
		// The deactivated student goes in TargetUserId; the source user is the one acting.
		this.setTargetUserId(targetUserId);
	}
	
}
