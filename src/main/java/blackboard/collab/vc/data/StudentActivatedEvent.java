package blackboard.collab.vc.data;

import blackboard.persist.DataType;
import blackboard.persist.Id;

import java.util.Date;

/**
 * Represents a ArchiveEvent.StudentActivated.
 */
public class StudentActivatedEvent extends ArchiveEvent {
	/**
	 * Changing this value breaks deserialization of instances serialized under the current one.
	 */
	private static final long serialVersionUID = 7089468054363747511L;
	public static final DataType DATA_TYPE = new DataType(StudentActivatedEvent.class);

	/**
	 * Constructor for the StudentActivatedEvent
	 */
	public StudentActivatedEvent() {
	}

	/**
	 * Constructor for the StudentActivatedEvent
	 * @param SOURCE_USER_ID
	 * @param ARCHIVE_ID
	 * @param timestamp
	 * @param targetUserId
	 */
	public StudentActivatedEvent(Id SOURCE_USER_ID, Id ARCHIVE_ID, 
			Date timestamp, Id targetUserId)
	{
		this.setSourceUserId(SOURCE_USER_ID);
		this.setArchiveId(ARCHIVE_ID);
		this.setTimestamp(timestamp);
		this.setEventType(Type.STUDENT_ACTIVATED);
		// The activated student goes in TargetUserId; the source user is the one acting.
		this.setTargetUserId(targetUserId);
	}
	
}
