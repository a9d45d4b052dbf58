package blackboard.collab.vc.data;

import blackboard.persist.DataType;
import blackboard.persist.Id;

import java.util.Date;

/**
 * Represents a ArchiveEvent.QuestionResponse.
 */
public class QuestionResponseEvent extends ArchiveEvent {
	/**
	 * Changing this value breaks deserialization of instances serialized under the current one.
	 */
	private static final long serialVersionUID = 1595584305206197721L;
	public static final DataType DATA_TYPE = new DataType(QuestionResponseEvent.class);
	// kept outside the persisted attributes
	private boolean _isArchived = false;

	/**
	 * Constructor for the QuestionResponseEvent
	 */
	public QuestionResponseEvent()
	{
	}

	/**
	 * Constructor for the QuestionResponseEvent
	 * @param SOURCE_USER_ID
	 * @param ARCHIVE_ID
	 * @param timestamp
	 * @param responseText
	 * @param questionId
	 */
	public QuestionResponseEvent(Id SOURCE_USER_ID, Id ARCHIVE_ID,
			Date timestamp, String responseText, int questionId)
	{
		this.setSourceUserId(SOURCE_USER_ID);
		this.setArchiveId(ARCHIVE_ID);
		this.setTimestamp(timestamp);
		this.setEventType(Type.QUESTION_RESPONSE);
		this.setTextArg(responseText);
		// The question id goes in ParentEventId, not EventId, so the response links to the
		// question's EventId.
		this.setParentEventId(questionId);
	}

	/**
	 * getResponse - returns TEXT
	 * @return String - The TEXT the response to the question
	 */
	public String getResponseText()
	{
		return this.getTextArg();
	}

	/**
	 * setResponse - sets TEXT
	 * @param String - The answer to be associated with the question
	 */
	public void setResponseText(String value)
	{
		this.setTextArg(value);
	}

	/**
	 * getQuestionId - returns PARENT_EVENT_ID
	 * @return Integer representing the PARENT_EVENT_ID
	 */
	public int getQuestionId()
	{
		// Reads ParentEventId; this response's own EventId is a different attribute.
		return this.getParentEventId();
	}

	/**
	 *  setQuestionId - sets PARENT_EVENT_ID
	 * @param integer representing the parent or question ID
	 */
	public void setQuestionId(int value)
	{
		this.setParentEventId(value);
	}

	/**
	 * This flag is a plain field, so it is not stored with the attributes and starts false on each
	 * new instance.
	 */
	public void setIsArchived(boolean isArchived)
	{
		this._isArchived = isArchived;
	}

	public boolean isArchived()
	{
		return _isArchived;
	}
}
