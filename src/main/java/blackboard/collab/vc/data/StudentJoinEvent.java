package blackboard.collab.vc.data;

import blackboard.persist.DataType;
import blackboard.persist.Id;

import java.util.Date;

/**
 * Represents a ArchiveEvent.StudentJoin.
 */
public class StudentJoinEvent extends ArchiveEvent {
	/**
	 * Changing this value breaks deserialization of instances serialized under the current one.
	 */
	private static final long serialVersionUID = 494217299917212852L;
	public static final DataType DATA_TYPE = new DataType(StudentJoinEvent.class);

	/**
	 * Constructor for the StudentJoinEvent
	 */
	public StudentJoinEvent() {
	}

	/**
	 * Constructor for the StudentJoinEvent
	 * @param SOURCE_USER_ID 
	 * @param ARCHIVE_ID
	 * @param Date - time when student joined
	 */
	public StudentJoinEvent(Id SOURCE_USER_ID, Id ARCHIVE_ID, 
			Date timestamp)
	{
		this.setSourceUserId(SOURCE_USER_ID);
		this.setArchiveId(ARCHIVE_ID);
		this.setTimestamp(timestamp);
		// Only the shared fields are set; the joining student is the source user.
		this.setEventType(Type.STUDENT_JOIN);
	}

}
