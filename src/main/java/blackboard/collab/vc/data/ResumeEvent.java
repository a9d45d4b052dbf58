package blackboard.collab.vc.data;

import blackboard.persist.DataType;
import blackboard.persist.Id;

import java.util.Date;

/**
 * Represents a ArchiveEvent.Resume.
 */
public class ResumeEvent extends ArchiveEvent {
	/**
	 * Changing this value breaks deserialization of instances serialized under the current one.
	 */
	private static final long serialVersionUID = 1065527420588043475L;
	public static final DataType DATA_TYPE = new DataType(ResumeEvent.class);

	/**
	 * Constructor for the ResumeEvent
	 */
	public ResumeEvent()
	{
	}

	/**
	 * Constructor for the ResumeEvent
	 * @param SOURCE_USER_ID
	 * @param ARCHIVE_ID
	 * @param timestamp
	 */
	public ResumeEvent(Id SOURCE_USER_ID, Id ARCHIVE_ID, Date timestamp)
	{
		this.setSourceUserId(SOURCE_USER_ID);
		this.setArchiveId(ARCHIVE_ID);
		this.setTimestamp(timestamp);
		// Only the shared fields are set for this event.
		this.setEventType(Type.RESUME);
	}

}
