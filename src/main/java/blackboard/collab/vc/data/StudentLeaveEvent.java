package blackboard.collab.vc.data;

import blackboard.persist.DataType;
import blackboard.persist.Id;

import java.util.Date;

/**
 * Represents a ArchiveEvent.StudentLeave.
 */
public class StudentLeaveEvent extends ArchiveEvent {
	/**
	 * Changing this value breaks deserialization of instances serialized under the current one.
	 */
	private static final long serialVersionUID = 5425983983440849532L;
	public static final DataType DATA_TYPE = new DataType(StudentLeaveEvent.class);

	/**
	 * Constructor for the StudentLeaveEvent
	 */
	public StudentLeaveEvent() {
	}

	/**
	 * Constructor for the StudentLeaveEvent
	 * @param SOURCE_USER_ID 
	 * @param ARCHIVE_ID
	 * @param Date - time when student left
	 */
	public StudentLeaveEvent(Id SOURCE_USER_ID, Id ARCHIVE_ID, 
			Date timestamp)
	{
		this.setSourceUserId(SOURCE_USER_ID);
		this.setArchiveId(ARCHIVE_ID);
		this.setTimestamp(timestamp);
		// Only the shared fields are set; the leaving student is the source user.
		this.setEventType(Type.STUDENT_LEAVE);
	}

}
