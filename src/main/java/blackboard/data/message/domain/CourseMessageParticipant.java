package blackboard.data.message.domain;

import blackboard.data.AbstractIdentifiable;
import blackboard.data.user.User;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;
import blackboard.persist.impl.mapping.annotation.UpdateUse;
import blackboard.persist.impl.mapping.annotation.Use;

/**
 * This is the java domain object class for the table course_msg_participant. It matches up a
 * course message with a user.
 * 
 */

@Table("course_msg_participant")
public class CourseMessageParticipant extends AbstractIdentifiable
{
    /**
     * Links one user to one course message. Only the folder and read flag are written back on
     * update; the message and user are fixed once stored.
     */
    public CourseMessageParticipant()
    {
        super();
    }

    /**
     * Get the associated course message id.
     * 
     * @return The course message id.
     */
    public Id getCourseMessageId()
    {
        return _courseMessageId;
    }

    /**
     * Set the associated course message id.
     * 
     * @param courseMessageId
     *            The course message id.
     */
    public void setCourseMessageId(Id courseMessageId)
    {
        _courseMessageId = courseMessageId;
    }

    /**
     * Get the associated user id.
     * 
     * @return The user id.
     */
    public Id getUserId()
    {
        return _userId;
    }

    /**
     * Set the associated user id.
     * 
     * @param userId
     *            The user id.
     */
    public void setUserId(Id userId)
    {
        _userId = userId;
    }

    /**
     * Get the folder id
     * 
     * @return Id
     */
    public Id getCourseMessageFolderId()
    {
        return _courseMessageFolderId;
    }

    /**
     * Set the folder id
     * 
     * @param courseMessageFolderId
     *            Id
     */
    public void setCourseMessageFolderId(Id courseMessageFolderId)
    {
        _courseMessageFolderId = courseMessageFolderId;
    }

    /**
     * Check if the message has been read or not ?
     * 
     * @return boolean
     */
    public boolean isRead()
    {
        return _read;
    }

    /**
     * Set the message as read or not read
     * 
     * @param read
     *            Read Flag
     */
    public void setRead(boolean read)
    {
        this._read = read;
    }


    /**
     * The Id of CourseMessage object that owns the participant data
     */
    @UpdateUse(Use.None)
    @Column(value = "course_msg_pk1")
    @RefersTo(CourseMessage.class)
    private Id _courseMessageId;
    
    /**
     * The User Id.
     */
    @UpdateUse(Use.None)
    @Column(value = "users_pk1")
    @RefersTo(User.class)
    private Id _userId;

    /**
     * The Id of CourseMessageFolder in which it appears
     */
    @Column(value = "course_msg_folder_pk1")
    @RefersTo(CourseMessageFolder.class)
    private Id _courseMessageFolderId;

    /**
     * Whether the participant has read the message
     */
    @Column(value = "read_ind")
    private boolean _read;

    /**
     * Data type key used by the persistence layer to identify this class.
     */
    public static final DataType DATA_TYPE = new DataType(CourseMessageParticipant.class);
}
