package blackboard.data.message;

import blackboard.base.FormattedText;
import blackboard.data.message.domain.CourseMessage;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.PersistUtil;
import blackboard.util.StringUtil;
import blackboard.util.UuidFactory;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

/**
 * This class carries data for a course message.  
 *
 *
 */

public class CourseMessageDataHolder 
{
	/**
	 * Plain mutable holder with no validation: every field starts as null, false or 0 and holds
	 * whatever the setters are given.
	 */
	private MessageBox _box;
	private MessageFolder _folder;
	private Date _dateCreated;
	private User _from;
	private String _strRecipientNames;
	
	private String _id;
	private String _parentId;
	private String _conversationId; 
	private boolean _hasBeenRead;
	private String _subject;
	private String _attachmentId;
	private String _attachmentName;
	private String _strFrom;
	private String _strTo;
	private String _strCc;
	private String _strBcc;
	private String _strFormat;
	
	/**
	 * The recipient lists are stored as passed, not copied, so changes the caller makes to the
	 * list afterwards show up here.
	 */
	private List<User> _to;
	private List<User> _cc;
	private List<User> _bcc;
	private FormattedText _body;
	private MessageAttachment _attachment;
	private Message.MessageType _type;
	/**
	 * These counts are set independently of the lists above and are never derived from them, so
	 * they may differ from the sizes of _to, _cc and _bcc.
	 */
	private int _totalNumOfTo;
	private int _totalNumOfCc;
	private int _totalNumOfBcc;
	/**
	 * Instantiates a new instance
	 */
	public CourseMessageDataHolder() {}

	/**
	 * Get the Box 
	 * 
	 * @return _box Box 
	 */
	public MessageBox getBox() {
		return _box;
	}

	/**
	 * Set the Box 
	 * 
	 * @param box
	 */
	public void setBox(MessageBox box) {
		this._box = box;
	}

	/**
     * Get the folder 
     * 
     * @return the course message folder
     */
    public MessageFolder getFolder() {
    
    	return _folder;
    }
    /**
     * Set the folder 
     * 
     * @param folder
     */
    public void setFolder(MessageFolder folder) {
    
    	this._folder= folder;
    }

	/**
	 * Get the date the message was created
	 * 
	 * @return date the message was created
	 */
	public java.util.Date getDateCreated()
	{
	    return _dateCreated;
	}
	
	/**
	 * Set the date the message was created; assigns a new message id if none is set yet
	 * 
	 * @param dateCreated date the message was created
	 */
	public void setDateCreated(java.util.Date dateCreated)
	{
	    this._dateCreated = dateCreated;

	    // The id is only generated when blank, so an id set earlier through setMessageId survives;
	    // calling setMessageId after this call replaces the generated one. Setting the date is
	    // therefore what gives a new message its identity.
	    if (StringUtil.isEmpty(_id))
	    {
	    	this._id = UuidFactory.createUuid();
	    }
	}

	/**
	 * Get the user who created the message
	 * 
	 * @return user who created the message
	 */
	public User getFrom()
	{
	    return _from;
	}
	
	/**
	 * Set the user who created the message
	 * 
	 * @param from user who created the message
	 */
	public void setFrom(User from)
	{
	    this._from = from;
	}

	/**
	 * Get the concatenated string of recipient names
	 * 
	 * @return string to recipient names
	 */
	public String getStrRecipientNames()
	{
	    return _strRecipientNames;
	}

	/**
	 * Set the recipient names
	 * @param recipientNames recipient names
	 */
	public void setStrRecipientNames(String recipientNames)
	{
	    this._strRecipientNames = recipientNames;
	}

    /**
     * Get the message ID
     * 
     * @return the message ID
     */
    public String getMessageId()
    {
        return _id;
    }
    
    
    /**
     * Get the message ID as an Id type
     * 
     * @return the message ID as an Id type, or null if it is not a valid primary key
     */
    public Id getCourseMessageId()
    {
       // Returns null instead of building an Id when the stored string is not a valid primary key,
       // for example a freshly generated UUID that has not been persisted yet; callers must check
       // for null.
       return PersistUtil.isValidPkId(_id) ? Id.toId(CourseMessage.DATA_TYPE, _id) : null;
    }
    
    /**
     * Set the message id
     * @param id
     */
    public void setMessageId(String id)
    {
        this._id = id;
    }

    /**
     * Gets the parent message id
     * @return parent message id
     */
    public String getParentId()
    {
        return _parentId;
    }
    
    /**
     * Sets the parent message id
     * @param id
     */
    public void setParentId(String id)
    {
        this._parentId = id;
    }
    
    /**
     * Gets the conversation id
     * @return conversation id
     */
    public String getConversationId()
    {
        return _conversationId;
    }
    
    /**
     * Sets the conversation id
     * @param id
     */
    public void setConversationId(String id)
    {
        this._conversationId = id;
    }

    /**
     * Has the message been read before
     * @return has message been read
     */
    public boolean isHasBeenRead()
    {
        return _hasBeenRead;
    }
    
    /**
     * Sets if the message has been read
     * @param hasBeenRead
     */
    public void setHasBeenRead(boolean hasBeenRead)
    {
        this._hasBeenRead = hasBeenRead;
    }
    
    /**
     * Gets the subject
     * @return subject
     */
    public String getSubject()
    {
        return _subject;
    }
    
    /**
     * Sets the message subject
     * @param subject
     */
    public void setSubject(String subject)
    {
        this._subject = subject;
    }
    
    /**
     * Gets the attachment id
     * @return attachment id
     */
    public String getAttachmentId()
    {
    	return _attachmentId;
    }
    /**
     * Sets the attachment id
     * @param attachmentId
     */
    public void setAttachmentId(String attachmentId)
    {
        this._attachmentId = attachmentId;
    }
    
    /**
     * Gets the attachment name
     * @return attachment name
     */
    public String getAttachmentName()
    {
    	return _attachmentName;
    }
    /**
     * Sets the attachment name
     * @param attachmentName
     */
    public void setAttachmentName(String attachmentName)
    {
        this._attachmentName = attachmentName;
    }    
    
    /**
     * Gets the concatenated string of from users
     * @return string from users
     */
    public String getStrFrom()
    {
        return _strFrom;
    }
    
    /**
     * Sets the concatenated string of from users
     * @param strFrom
     */
    public void setStrFrom(String strFrom)
    {
     this._strFrom = strFrom;
   }
    
    /**
     * Gets the concatenated string of to users
     * @return string to users
     */
    public String getStrTo()
    {
        return _strTo;
    }
    
    /**
     * Sets the concatenated string of "to" users
     * @param strTo
     */
    public void setStrTo(String strTo)
    {
        this._strTo = strTo;
    }
    
    /**
     * Gets the concatenated string of cc users
     * @return string cc users
     */
    public String getStrCc()
    {
        return _strCc;
    }

    /**
     * Sets the concatenated string of "cc" users 
     * @param strCc
     */
    public void setStrCc(String strCc)
    {
        this._strCc = strCc;
    }

    /***
     * Gets the concatenated string of bcc users
     * @return string bcc users
     */
    public String getStrBcc()
    {
        return _strBcc;
    }
    
    /**
     * Sets the concatenated string of the bcc users
     * @param strBcc
     */
    public void setStrBcc(String strBcc)
    {
        this._strBcc = strBcc;
    }
     
    /**
     * Gets the string defining the format of the message body
     * @return format of the message body
     */
    public String getStrFormat()
    {
        return _strFormat;
    }

    /**
     * Sets the format of the message body
     * @param strFormat
     */
    public void setStrFormat(String strFormat)
    {   
        this._strFormat = strFormat;
    }
    
    /**
     * Get the list of to users in a message
     * 
     * @return list of to users
     */
    public List<User> getTo()
    {
        return _to;
    }
    
    /**
     * Sets a list of users in the TO field of the message.
     * @param to
     */
    public void setTo(List<User> to)
    {
        this._to = to;
    }
    
    /**
     * Get the number of the "To" recipients for this message
     * 
     * @return number of the TO recipients
     */
    public int getTotalNumOfTo()
    {
    	return _totalNumOfTo;
    }
    
    /**
     * Set the number of the "To" recipients for this message
     * 
     * @param numOfTo  number of the To recipients
     */
    public void setTotalNumOfTo(int numOfTo)
    {
    	this._totalNumOfTo = numOfTo;
    }

    /**
     * Get the total number of the "CC" recipients for this message
     * 
     * @return number of the CC recipients
     */
    public int getTotalNumOfCc()
    {
    	return _totalNumOfCc;
    }
    
    /**
     * Set the number of the "CC" recipients for this message
     * 
     * @param numOfCc number of the CC recipeints
     */
    public void setTotalNumOfCc(int numOfCc)
    {
    	this._totalNumOfCc = numOfCc;
    }

    
    /**
     * Get the total number of the "BCC" recipients for this message
     * 
     * @return the numberof the BCC recipients
     */
    public int getTotalNumOfBcc()
    {
    	return _totalNumOfBcc;
    }
    
    /**
     * Set the number of BCC recipients for this message
     * @param numOfBcc number of BCC recipients
     */
    public void setTotalNumOfBcc(int numOfBcc)
    {
    	this._totalNumOfBcc = numOfBcc;
    }
    
    /**
     * Get a list of CC recipients
     * 
     * @return list of CC recipients
     */
    public List<User> getCc()
    {
        return _cc;
    }
    
    /**
     * Set the list of CC recipients
     * @param cc list of CC recipients
     */
    public void setCc(List<User> cc)
    {
        this._cc = cc;
    }

    /**
     * Get all BCC recipients
     * 
     * @return all BCC recipients
     */
    public List<User> getBcc()
    {
        return _bcc;
    }
    
    /**
     * Set a list of BCC recipients
     * @param bcc list of BCC recipients
     */
    public void setBcc(List<User> bcc)
    {
        this._bcc = bcc;
    }
    
    /*
     * Get the body of the message
     * 
     * @return body of the message
     */
    public FormattedText getBody()
    {
        return _body;
    }
    
    /**
     * Set the body of this message
     * @param body
     */
    public void setBody(FormattedText body)
    {
        this._body = body;
    }
    
    public boolean hasBody() {
    	// Only checks that a FormattedText object is present; the body text inside it may still be
    	// null or empty.
    	return _body != null;
    }
    
    /**
     * Get the message attachment information
     * 
     * @return message attachment information
     */
    public MessageAttachment getAttachment()
    {
        return _attachment;
    }
    
    /**
     * Set the attachment
     * @param attachment the message attachment
     */
    public void setAttachment(MessageAttachment attachment)
    {
        this._attachment = attachment;
    }
    
    /**
     * Get the message type
     * 
     * @return type of message
     */
    public Message.MessageType getType()
    {
        return _type;
    }
    
    /**
     * Set the message type
     * @param type
     */
    public void setType(Message.MessageType type)
    {
        this._type = type;
    }
        
    
 /**
  * Returns the string representation of the course message 
  */   
	@Override
	public String toString() {
	
		// Debug rendering with one "name = value" pair per field, separated by HTML line breaks.
		// Null objects print as an empty string, but null plain strings such as subject or id
		// print as "null".
		StringBuilder temp = new StringBuilder();
		// Folder
        temp.append("_folder = ");
        temp.append(getFolder()!= null?getFolder().toString():"");
        temp.append("<br>");
		// id
        temp.append("_id = ");
        temp.append(getMessageId());
        temp.append("<br>");
        
        // parentId
        temp.append("_parentId = ");
        temp.append(getParentId());
        temp.append("<br>");
        
        temp.append("_dateCreated = ");
        // Uses the default locale's date-only format, so the time of creation is left out of the
        // output.
        DateFormat df =  DateFormat.getDateInstance();
        temp.append(getDateCreated()!=null?df.format(getDateCreated()):"");
        temp.append("<br>");
        
        temp.append("_hasBeenRead = ");
        temp.append(isHasBeenRead());
        temp.append("<br>");
        
        temp.append("_subject = ");
        temp.append(getSubject());
        temp.append("<br>");
        
        temp.append("_strFormat = ");
        temp.append(getStrFormat());
        temp.append("<br>");
        
        temp.append("_attachmentId = ");
        temp.append(getAttachmentId());
        temp.append("<br>");
        
        
        temp.append("_attachment = ");
        temp.append(getAttachment()!=null? getAttachment().toString():"");
        temp.append("<br>");
        
        
        
        temp.append("_strFrom = ");
        temp.append(getStrFrom());
        temp.append("<br>");
        
        temp.append("_strTo = ");
        temp.append(getStrTo());
        temp.append("<br>");
        
        temp.append("_strCc = ");
        temp.append(getStrCc());
        temp.append("<br>");
        
        temp.append("_strBcc = ");
        // Unlike the other string fields, a null bcc string is printed as empty rather than
        // "null".
        temp.append(getStrBcc()!=null?getStrBcc():"");
        temp.append("<br>");
        
        temp.append("_from = ");
        temp.append(getFrom()!=null?getFrom().toString():"");
        temp.append("<br>");
        
        temp.append("_to = ");
        temp.append(getTo()!=null?getTo().toString():"");
        temp.append("<br>");
        
        temp.append("_cc = ");
        temp.append(getCc()!=null?getCc().toString():"");
        temp.append("<br>");
                
        
        temp.append("_bcc = ");
        temp.append(getBcc()!=null?getBcc().toString():"");
        temp.append("<br>");
 
        temp.append("_body = ");
        temp.append((getBody() != null && getBody().getText()!=null) ? getBody().getText():"");
        temp.append("<br>");
        
        // The body format is written without a label, directly after the body text line.
        temp.append((getBody() != null && getBody().getType() !=null) ? getBody().getType().toExternalString():"");
        temp.append("<br>");
        
        return temp.toString();
	}

}
