package blackboard.data.message.domain;

import blackboard.data.AbstractIdentifiable;
import blackboard.data.course.Course;
import blackboard.data.message.MessageBox;
import blackboard.data.user.User;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;
import blackboard.persist.impl.mapping.annotation.UpdateUse;
import blackboard.persist.impl.mapping.annotation.Use;
import blackboard.util.StringUtil;

/**
 * A message folder in a course, owned by a user when _userId is set. The label is the only column
 * an update writes back.
 */
@Table(value = "course_msg_folder")
public class CourseMessageFolder extends AbstractIdentifiable
{
    public CourseMessageFolder()
    {
        super();
    }

    /**
     * Returns the label for this folder.
     * 
     * @return the label for this folder
     */
    public String getLabel()
    {
        return _label;
    }

    /**
     * Sets the label for this folder.
     * 
     * @param label
     *            The Localized Message label for the folder
     */
    public void setLabel(String label)
    {
        this._label = label;
    }

    /**
     * Returns the courseId for this folder.
     * 
     * @return the courseId for this folder
     */
    public Id getCourseId()
    {
        return _courseId;
    }

    /**
     * Sets the courseId for this folder.
     * 
     * @param courseId
     *            The course Id the folder is associated with
     */
    public void setCourseId(final Id courseId)
    {
        this._courseId = courseId;
    }

    /**
     * Returns the userId for this folder.
     * 
     * @return the userId for this folder
     */
    public Id getUserId()
    {
        return _userId;
    }

    /**
     * Sets the userId for this folder.
     * 
     * @param userId
     *            The user Id, is nullable.
     */
    public void setUserId(Id userId)
    {
        this._userId = userId;
    }

    /**
     * Get if the folder is default one
     * 
     * @return boolean
     */
    public boolean isDefault()
    {
        return _default;
    }

    /**
     * Set if the folder is default one
     * 
     * @param defaultInd
     *            Default flag
     */
    public void setDefault(boolean defaultInd)
    {
        this._default = defaultInd;
    }

    /**
     * get the MessageFolderType name
     * 
     * @return String
     */
    public String getMessageFolderTypeName()
    {
        String name = null;
        if (_default)
        {
            if (StringUtil.isEqual(MESSSAGE_SENT, _label))
            {
                name = MessageBox.FolderType.Sent.getDirectoryName();
            }
            else if (StringUtil.isEqual(MESSAGE_INBOX, _label))
            {
                name = MessageBox.FolderType.Inbox.getDirectoryName();
            }
        }
        else
        {
            // getId() must be non-null here, so this is only usable after the folder has an id.
            String id = getId().toExternalString();
            name = StringUtil.notEmpty(id) ? id : null;
        }
        return name;
    }

    @Column("default_ind")
    @UpdateUse(Use.None)
    private boolean _default;

    /**
     * multiByte marks the label column as holding non-ASCII text.
     */
    @Column(value = "label", multiByte = true)
    private String _label;

    @Column("crsmain_pk1")
    @UpdateUse(Use.None)
    @RefersTo(Course.class)
    private Id _courseId;

    @Column("users_pk1")
    @UpdateUse(Use.None)
    @RefersTo(User.class)
    private Id _userId;

    public static final DataType DATA_TYPE = new DataType(CourseMessageFolder.class);
    /**
     * The constant name is spelled with three S's and is matched as written; renaming it breaks
     * callers.
     */
    public static final String MESSSAGE_SENT = "message.sent";
    public static final String MESSAGE_INBOX = "message.inbox";
}
