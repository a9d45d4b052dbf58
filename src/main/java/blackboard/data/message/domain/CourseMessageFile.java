package blackboard.data.message.domain;

import blackboard.data.AbstractIdentifiable;
import blackboard.data.content.ContentFile;
import blackboard.data.message.Message;
import blackboard.data.message.MessageAttachment;
import blackboard.persist.DataType;
import blackboard.persist.FileAttachment;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;
import blackboard.persist.impl.mapping.annotation.UpdateUse;
import blackboard.persist.impl.mapping.annotation.Use;

import java.util.Calendar;

/**
 * Read-only mapping of a message attachment row; every column is marked UpdateUse None, so an
 * update through the mapper leaves these values unchanged once the row exists.
 */
@Table("course_msg_files")
public class CourseMessageFile
        extends AbstractIdentifiable
        implements FileAttachment
{
    public CourseMessageFile()
    {
        super();
    }


    /**
     * Get the course message id associated with this attachment.
     *
     * @return course message id
     */
    public Id getCourseMessageId()
    {
        return _courseMessageId;
    }

    /**
     * Set the course message id associated with this attachment.
     *
     * @param courseMessageId
     *            The course message id
     */
    public void setCourseMessageId(final Id courseMessageId)
    {
        _courseMessageId = courseMessageId;
    }

    /**
     * Returns the name of the file.
     * 
     * @return the name of the file
     */
    @Override
    public String getName()
    {
        return _name;
    }

    /**
     * Sets the name for this file.
     * 
     * @param name
     *            the name for this file
     */
    public void setName(String name)
    {
        this._name = name;
    }

    /**
     * @return the _linkName
     */
    @Override
    public String getLinkName() {
        return _linkName;
    }

    /**
     * @param linkName the _linkName to set
     */
    public void setLinkName(String linkName) {
        this._linkName = linkName;
    }

    /**
     * Returns the size of the file.
     * 
     * @return the size of the file
     */
    public long getSize()
    {
        return _size;
    }

    /**
     * Sets the size for this file.
     * 
     * @param size
     *            the size for this file
     */
    public void setSize(long size)
    {
        this._size = size;
    }

    /**
     * Returns the modifiedDate for this file.
     * 
     * @return the modifiedDate for this file
     */
    public Calendar getModifiedDate()
    {
        return _modifiedDate;
    }

    /**
     * Sets the modifiedDate for this file.
     * 
     * @param modifiedDate
     *            the modifiedDate for this file
     */
    public void setModifiedDate(Calendar modifiedDate)
    {
        this._modifiedDate = modifiedDate;
    }

    /**
     * Returns the fileId for this file.
     * 
     * @return the fileId for this file
     */
    public Id getFileId()
    {
        return _fileId;
    }

    /**
     * Sets the fileId for this file.
     * 
     * @param fileId
     *            the fileId for this file
     */
    public void setFileId(Id fileId)
    {
        this._fileId = fileId;
    }


    /**
     * Builds the attachment view of this row for the given message. _fileId must be non-null,
     * otherwise toExternalString throws a NullPointerException. The link name becomes the
     * attachment file name and the stored name becomes the file name.
     */
    public MessageAttachment toMessageAttachment(Message message)
    {
        MessageAttachment matt = new MessageAttachment(message);
        matt.setAttachmentFileName(_linkName);
        matt.setFileName(_name);
        // The attachment id is the external string of the ContentFile id, not of this row's own
        // id.
        matt.setId(_fileId.toExternalString());
        
        return matt;
    }

    /**
     * The Id of CourseMessage object that owns the attachment data
     */
    @Column("course_msg_pk1")
    @RefersTo(CourseMessage.class)
    @UpdateUse(Use.None)
    private Id _courseMessageId;

    /**
     * The name for the file (the full path, if provided when added).
     */
    @Column("file_name")
    @UpdateUse(Use.None)
    private String _name;

    /**
     * The name used to download this file (aka: linkName).
     */
    @Column("link_name")
    @UpdateUse(Use.None)
    private String _linkName;

    /**
     * The size of the file.
     */
    @Column("file_size")
    @UpdateUse(Use.None)
    private long _size;

    /**
     * The modifiedDate time for the file.
     */
    @Column("dtmodified")
    @UpdateUse(Use.None)
    private Calendar _modifiedDate;

    /**
     * The Id of the ContentFile that holds the attachment data
     */
    @Column("files_pk1")
    @UpdateUse(Use.None)
    @RefersTo(ContentFile.class)
    private Id _fileId;

    /**
     * Data type key used by the persistence layer to identify this class.
     */
    public static final DataType DATA_TYPE = new DataType(CourseMessageFile.class);

}
