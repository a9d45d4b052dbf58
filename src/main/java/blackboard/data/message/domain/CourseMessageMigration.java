package blackboard.data.message.domain;

import blackboard.data.AbstractIdentifiable;
import blackboard.data.course.Course;
import blackboard.data.message.Conversation;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.PkId;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;
import blackboard.persist.impl.mapping.annotation.UpdateUse;
import blackboard.persist.impl.mapping.annotation.Use;

/**
 * This table links the original flat-file objects with their relational
 * equivalents: a message, a conversation or a personal folder, keyed to the
 * original flat-file id.
 */
@Table("course_msg_migration")
public class CourseMessageMigration extends AbstractIdentifiable
{
    /**
     * No-argument constructor for the persistence mapper; the factory methods below are the
     * intended way to build a row.
     */
    public CourseMessageMigration()
    {
    	
    }
    
    /**
     * Exactly one of the three relational ids is expected to be non-null, and each factory method
     * below sets just one of them.
     */
    private CourseMessageMigration(Id courseId, String flatFileId, Id relationalMsgId, Id relationalConvId, Id relationalPersonalFolderId)
    {
        _courseId = courseId;
    	_flatFileId = flatFileId;
        _relationalMsgId = relationalMsgId;
        _relationalConvId = relationalConvId;
        _relationalPersonalFolderId = relationalPersonalFolderId;
    }
    
    /**
     * Returns the old (flat file) Id of the migrated object.
     * 
     * @return the old (flat file) Id of the migrated object
     */
    public String getFlatFileId()
    {
        return _flatFileId;
    }

    /**
     * Sets the old (flat file) Id of the migrated object.
     * 
     * @param flatFileId
     *            the old Id of the migrated object
     */
    public void setFlatFileId(String flatFileId)
    {
    	_flatFileId = flatFileId;
    }
    
    /**
     * Returns the relational Id of the PersonalFolder.
     * 
     * @return the relational Id of the PersonalFolder
     */
    public Id getRelationalPersonalMessageFolderId()
    {
        return _relationalPersonalFolderId;
    }

    /**
     * Sets the relational Id of the PersonalFolder.
     * 
     * @param relationalPersonalFolderId
     *            the relational Id of the PersonalFolder
     */
    public void setPersonalMessageFolderId(Id relationalPersonalFolderId)
    {
        _relationalPersonalFolderId = relationalPersonalFolderId;
    }
    
    /**
     * Returns the relational Id of the Message.
     * 
     * @return the relational Id of the Message
     */
    public Id getRelationalMessageId()
    {
        return _relationalMsgId;
    }

    /**
     * Sets the relational Id of the Message.
     * 
     * @param relationalMsgId
     *            the relational Id of the Message
     */
    public void setRelationalMessageId(Id relationalMsgId)
    {
    	_relationalMsgId = relationalMsgId;
    }    

    /**
     * Returns the relational Id of the Conversation.
     * 
     * @return the relational Id of the Conversation
     */
    public Id getRelationalConversationId()
    {
        return _relationalConvId;
    }

    /**
     * Sets the relational Id of the Conversation.
     * 
     * @param relationalConvId
     *            the relational Id of the Conversation
     */
    public void setRelationalConversationId(Id relationalConvId)
    {
        _relationalConvId = relationalConvId;
    }

    /**
     * Get the coursemain id
     * 
     * @return Id
     */
    public Id getCourseId()
    {
        return _courseId;
    }

    /**
     * Set course id
     * 
     * @param courseId
     *            Course Id
     */
    public void setCourseId(Id courseId)
    {
        this._courseId = courseId;
    }
    
    
    /**
     * "Set" means a valid PkId, not merely non-null, so an invalid placeholder id counts as unset.
     */
    public boolean isRelationalConversationIdSet()
    {
    	return PkId.isValidPkId(_relationalConvId);
    }
    
    public boolean isRelationalMessageIdSet()
    {
    	return PkId.isValidPkId(_relationalMsgId);
    }

    public boolean isRelationalPersonalFolderIdSet()
    {
    	return PkId.isValidPkId(_relationalPersonalFolderId);
    }
    
    /**
     * True only when exactly one target is set. Zero targets or two or more both give false, for
     * example a message id plus a conversation id gives a count of 2 and so false.
     */
    public boolean isOnlyOneRelationalIdSet()
    {
    	int count = 0;
    	if (isRelationalConversationIdSet())
    		count++;
    	if (isRelationalMessageIdSet())
    		count++;
    	if (isRelationalPersonalFolderIdSet())
    		count++;
    	return (count == 1);
    }
    
    
    /**
     * Maps a flat-file message id to its relational course message.
     */
    public static CourseMessageMigration newMessageMigration(Id courseId, String flatFileId, Id relationalMessageId)
    {
    	return new CourseMessageMigration(courseId, flatFileId, relationalMessageId, null, null);
    }
    
    /**
     * Maps a flat-file conversation id to its ConversationMetadata row.
     */
    public static CourseMessageMigration newConversationMigration(Id courseId, String flatFileId, Id relationalConversationId)
    {
    	return new CourseMessageMigration(courseId, flatFileId, null, relationalConversationId, null);
    }
    
    /**
     * Maps a flat-file personal folder id to its relational CourseMessageFolder.
     */
    public static CourseMessageMigration newPersonalFolderMigration(Id courseId, String flatFileId, Id relationalPersonalFolderId)
    {
    	return new CourseMessageMigration(courseId, flatFileId, null, null, relationalPersonalFolderId);
    }
    
    
    /**
     * The original flat-file id.
     */
    @Column(value = "flatfile_id")
    @UpdateUse(Use.None)
    private String _flatFileId;

    @UpdateUse(Use.None)
    @Column(value = "relational_msg_pk1")
    @RefersTo(CourseMessage.class)
    private Id _relationalMsgId;
    
    @UpdateUse(Use.None)
    @Column(value = "relational_folder_pk1")
    @RefersTo(CourseMessageFolder.class)
    private Id _relationalPersonalFolderId;

    @UpdateUse(Use.None)
    @Column(value = "relational_conv_pk1")
    @RefersTo(Conversation.class)
    private Id _relationalConvId;

    /**
     * The courseId for the migrated object.
     */
    @Column("crsmain_pk1")
    @UpdateUse(Use.None)
    @RefersTo(Course.class)
    private Id _courseId;

    /**
     * Data type key used by the persistence layer to identify this class.
     */
    public static final DataType DATA_TYPE = new DataType(CourseMessageMigration.class);
    
	
}
