/*
 * Builds an archive event that marks a pause. The empty constructor keeps ArchiveEvent's defaults,
 * and the other constructor fills the shared attributes.
 */
package blackboard.collab.vc.data;

import blackboard.persist.DataType;
import blackboard.persist.Id;

import java.util.Date;

/**
 * Represents a ArchiveEvent.Pause.
 */
public class PauseEvent extends ArchiveEvent {
	private static final long serialVersionUID = -7899761193473966403L;
	public static final DataType DATA_TYPE = new DataType(PauseEvent.class);

	/**
	 * Constructor for the PauseEvent
	 */
	public PauseEvent()
	{
	}

	/**
	 * Constructor for the PauseEvent
	 */
	public PauseEvent(Id SOURCE_USER_ID, Id ARCHIVE_ID, 
			Date timestamp)
	{
		this.setSourceUserId(SOURCE_USER_ID);
		this.setArchiveId(ARCHIVE_ID);
		// The date is copied into a Calendar, so a null timestamp throws NullPointerException
		// here.
		this.setTimestamp(timestamp);
		this.setEventType(Type.PAUSE);
	}

}
