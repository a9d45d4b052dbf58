package blackboard.data.discussionboard;

import blackboard.base.BbEnum;
import blackboard.base.BbList;
import blackboard.base.FormattedText;
import blackboard.data.BbObject;
import blackboard.data.Positionable;
import blackboard.data.UniversallyIdentifiable;
import blackboard.data.UniversallyIdentifiableUtil;
import blackboard.data.ValidationException;
import blackboard.data.ValidationWarning;
import blackboard.data.discussionboard.datamanager.ForumManagerFactory;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.UUIDPersister;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.validation.ConstraintViolation;
import blackboard.platform.validation.constraints.Length;
import blackboard.platform.validation.service.ValidatorFactory;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * <p>
 * This class encapsulates the top-level container for discussion topics.  Each Forum belongs to a single Conference
 * instance.
 * </p>
 */
@PublicAPI
public class Forum extends BbObject implements Positionable, UniversallyIdentifiable
{
    private static final long serialVersionUID = -5250049026425249308L;
    /**
     * All Forum instances share this one DataType, and getDataType returns it, so code that
     * switches on data type can compare by identity.
     */
    public static final DataType DATA_TYPE = new DataType(Forum.class);
    /**
     * The three strings name the table, its key column and the uuid column that getUuid reads
     * through this persister when the in-memory UUID attribute is empty.
     */
    public static final UUIDPersister<Forum> UUID_PERSISTER = new UUIDPersister<Forum>(
      "forum_main", "pk1", "uuid");

    /**
     * Default constructor
     */
    public Forum()
    {
        // Every attribute is registered here with a default so later getters find the key; an
        // unset conference id is what makes validate add its warning.
        _bbAttributes.setId("ConferenceId", Id.UNSET_ID);
        // A position of -1 means no position has been assigned yet; getPosition returns it
        // unchanged.
        _bbAttributes.setInteger("Position", -1);
        _bbAttributes.setString("Title", null);
        // An empty FormattedText rather than null, so a new forum's description can be read
        // without a null check.
        _bbAttributes.setFormattedText("Description", new FormattedText());
        _bbAttributes.setBoolean("IsAvailable", true);
        // Status stays null unless a load by user fills it, so callers of getStatus must handle
        // null.
        _bbAttributes.setBbObject("Status", null);
        // Null here is the signal getProperties uses to load properties lazily on first access.
        _bbAttributes.setBbObject("Properties", null);
        _bbAttributes.setString("MOST_RECENT_POST", null);
        _bbAttributes.setString("MAX_POST_SIZE", null);
        _bbAttributes.setString("MIN_POST_SIZE", null);
        // The key spelling, with a trailing lowercase s, must match ForumDef.AVG_POST_POSITION and
        // the getter and setter below, or the value is written and read under different names.
        _bbAttributes.setString("AVG_POST_POSITIONs", null);
        _bbAttributes.setString("AVG_POST_SIZE", null);
        /* Default Posting Rights */
        _bbAttributes.setBbEnum("PostFirst", postFirstSetting.NO_POST_FIRST);
        // A null start or end date means no restriction on that side in
        // getIsAvailableWithinDateRestrictions.
        _bbAttributes.setCalendar("startDate", (Calendar)null);
        _bbAttributes.setCalendar("endDate", (Calendar)null);
        // Registers the key with no value, so getTopLevelThreadsList returns null until threads
        // are populated or appended.
        _bbAttributes.setObject("TopLevelThreads");
        _bbAttributes.setString("UUID", null);
    }

    /**
     * Gets the ID for the conference to which this forum belongs.
     *
     * @return The db-level key value for the parent conference instance.
     */
    public Id getConferenceId()
    {
        return _bbAttributes.getSafeId("ConferenceId");
    }

    /**
     * Sets the ID for the conference to which this forum belongs.
     *
     * @param iConfId The db-level key value for the parent conference instance.
     */
    public void setConferenceId(Id iConfId)
    {
        _bbAttributes.setId("ConferenceId", iConfId);
    }

    /**
     * Gets true if this forum is currently available.
     *
     * @return true if this forum is currently available.
     */
    public boolean getIsAvailable()
    {
        return _bbAttributes.getBoolean("IsAvailable");
    }

    /**
     * Sets the available field of this forum.
     *
     * @param bIsAvailable true to make the forum available
     */
    public void setIsAvailable(boolean bIsAvailable)
    {
        _bbAttributes.setBoolean("IsAvailable", bIsAvailable);
    }

  /**
   * Get the active start date for this forum.
   *
   * @return the active beginning date.
   */
  public Calendar getStartDate()
  {
    return _bbAttributes.getCalendar("startDate");
  }

  /**
   * Set the active beginning date for this forum.
   *
   * @param startDate the active beginning date
   */
  public void setStartDate(Calendar startDate)
  {
    _bbAttributes.setCalendar("startDate", startDate);
  }

  /**
   * Get the active ending date for this forum.
   *
   * @return the active ending date.
   */
  public Calendar getEndDate()
  {
    return _bbAttributes.getCalendar("endDate");
  }

  /**
   * Set the active ending date for this forum.
   *
   * @param endDate the active ending date.
   */
  public void setEndDate(Calendar endDate)
  {
    _bbAttributes.setCalendar("endDate", endDate);
  }

  /**
   * Gets true if this forum is available and the current time lies within its start and end dates.
   *
   * @return true if this forum is currently available.
   */
  public boolean getIsAvailableWithinDateRestrictions()
  {
    // The availability flag is the starting point; either date check can only turn the result off,
    // never on.
    boolean result = getIsAvailable();
    Calendar startDate = getStartDate();
    Calendar endDate = getEndDate();
    Calendar now = Calendar.getInstance();
    // The bounds are exclusive: at the exact start or end instant neither before nor after is
    // true, so the forum still counts as available.
    if ((startDate != null) && (now.before(startDate)))
      result = false;
    if ((endDate != null) && (now.after(endDate)))
      result = false;
    return result;
  }

    /**
     * Gets the position for this forum.
     *
     * @return The position for this forum.  Value will be -1 if no position has yet to be defined.
     */
    @Override
    public int getPosition()
    {
        return _bbAttributes.getSafeInteger("Position");
    }

    /**
     * Sets the position for this forum.
     *
     * @param nPos The position for this forum.
     */
    @Override
    public void setPosition(int nPos)
    {
        _bbAttributes.setInteger("Position", nPos);
    }

    /**
     * Gets the title for this forum.
     *
     * @return The title for this forum.
     */
    @Length(max = 333, message = "discussion.validation.column.title.length")
    public String getTitle()
    {
        return _bbAttributes.getSafeString("Title");
    }

    /**
     * Sets the title for this forum.
     *
     * @param strTitle The title for this forum.
     */
    public void setTitle(String strTitle)
    {
        _bbAttributes.setString("Title", strTitle);
    }

    /**
     * Returns string representation of message with most recent activity
     *
     * @return A string value for most recent activity
     */
    public String getMostRecentPost()
    {
        return _bbAttributes.getString("MOST_RECENT_POST");
    }

    /**
     * Sets string representation of message with most recent activity
     *
     * @param mostRecentPost string value for most recent activity
     */
    public void setMostRecentPost(String mostRecentPost)
    {
        _bbAttributes.setString("MOST_RECENT_POST", mostRecentPost);
    }

    /**
     * Gets the minimum post size.
     *
     * @deprecated
     */
    @Deprecated
    public String getMinPostSize()
    {
        return _bbAttributes.getString("MIN_POST_SIZE");
    }

    /**
     * Sets the minimum post size.
     *
     * @deprecated
     */
    @Deprecated
    public void setMinPostSize(String minPostSize)
    {
        _bbAttributes.setString("MIN_POST_SIZE", minPostSize);
    }

    /**
     * Gets the maximum post size.
     *
     * @deprecated
     */
    @Deprecated
    public String getMaxPostSize()
    {
        return _bbAttributes.getString("MAX_POST_SIZE");
    }

    /**
     * Sets the maximum post size.
     *
     * @deprecated
     */
    @Deprecated
    public void setMaxPostSize(String maxPostSize)
    {
        _bbAttributes.setString("MAX_POST_SIZE", maxPostSize);
    }

    /**
     * Gets the average post size.
     *
     * @deprecated
     */
    @Deprecated
    public String getAvgPostSize()
    {
        return _bbAttributes.getString("AVG_POST_SIZE");
    }

    /**
     * Sets the average post size.
     *
     * @deprecated
     */
    @Deprecated
    public void setAvgPostSize(String avgPostSize)
    {
        _bbAttributes.setString("AVG_POST_SIZE", avgPostSize);
    }

    /**
     * Gets the average post position.
     *
     * @deprecated
     */
    @Deprecated
    public String getAvgPostPosition()
    {
        return _bbAttributes.getString("AVG_POST_POSITIONs");
    }

    /**
     * Sets the average post position.
     *
     * @deprecated
     */
    @Deprecated
    public void setAvgPostPosition(int avgPostPosition)
    {
        _bbAttributes.setInteger("AVG_POST_POSITIONs", avgPostPosition);
    }

    /**
     * <p>
     * Gets the status indicating if user has read all of the posts in this forum.  This
     * field is only populated when the forum is search by user.
     * </p>
     *
     * @return The status indicating if user has read all of the posts in this forum.
     */
    public ForumStatus getStatus()
    {
        return (ForumStatus)_bbAttributes.getBbObject("Status");
    }

    /**
     * <p>
     * Sets the status indicating if user has read all of the posts in this forum.
     * </p>
     *
     * @param status Indicating if user has read all of the posts in this forum.
     */
    public void setStatus(ForumStatus status)
    {
        _bbAttributes.setBbObject("Status", status);
    }

    /**
     * <p>
     * Sets the properties belongs to this forum
     * </p>
     *
     * @param properties The properties associated with this forum.
     */
    public void setProperties(ForumProperties properties)
    {
        _bbAttributes.setBbObject("Properties", properties);
    }

    /**
     *  <p>
     * Gets the properties belongs to this forum, loading them if they are not yet set.
     * </p>
     * @return forum properties.
     */
    public ForumProperties getProperties()
    {
        // A null Properties attribute triggers a load by this forum's id; a forum with no id yet
        // is passed as is to the manager.
        ForumProperties fp= (ForumProperties)_bbAttributes.getBbObject("Properties");
        if(null == fp)
        {
            try
            {
                // On success the loaded object is cached so later calls skip the database.
                fp = ForumManagerFactory.getInstance().loadPropertiesById(getId());
                setProperties(fp);
            }
            catch (KeyNotFoundException e)
            {
                //eat exception when there is no forum properties record in db
            }
            catch (PersistenceException e)
            {
                //just log when errors occur
               LogServiceFactory.getInstance().logError("Failed to load forum properties ", e);
            }
        }
        // Null is returned when no properties record exists or loading failed; in both cases
        // nothing is cached, so the next call tries to load again.
        return fp;
    }

    /**
     * <p>
     * Gets the description of this forum.
     * </p>
     * @return The description of this forum.  This string may be encoded with HTML and is in not in sanitized format.
     */
    public FormattedText getDescription()
    {
        return _bbAttributes.getSafeFormattedText("Description");
    }

    /**
     * <p>
     * Sets the description of this forum.
     * </p>
     * @param desc The FormatedString description. The FormatedString may contain HTML, and should not be in the
     *		sanitized format.
     */
    public void setDescription(FormattedText desc)
    {
        _bbAttributes.setFormattedText("Description", desc);
    }

    /**
     * <p>
     * Get all top level threads of the current forum.
     * </p>
     *
     * @return A BbList containing the top level threads of the current
     *         forum. The BbList will be empty if the current forum contains
     *         no top level threads, or if the threads were not populated.
     */
    public BbList<Message> getTopLevelThreads()
    {
        // Wraps the list in a new BbList, so callers get a BbList type whatever list
        // implementation is stored.
        return new BbList<Message>(getTopLevelThreadsList());
    }

    /**
     * <p>
     * Get all top level threads of the current forum.
     * </p>
     *
     * @return A BbList containing the top level threads of the current
     *         forum. The BbList will be empty if the current forum contains
     *         no top level threads.
     *         A null list is returned if the contents were not populated
     *         prior to this call.
     */
    public List<Message> getTopLevelThreadsList()
    {
        @SuppressWarnings("unchecked")
        List<Message> topLevelThreads = (List<Message>)_bbAttributes.getObject("TopLevelThreads");

        // Null is passed through so callers can tell threads that were never populated from an
        // empty forum.
        if (null == topLevelThreads)
            return null;

        return topLevelThreads;
    }

    /**
     * <p>
     * Sets the top level threads of the current forum.
     * </p>
     *
     * @param msgs The current top level threads associated with the
     *             specified forum. set null for nothing upload
     */
    public void setTopLevelThreads( List<Message> msgs )
    {
        // With null, the attribute is removed and then set again with null, so the key still
        // exists and getTopLevelThreadsList reads null.
        _bbAttributes.setObject("TopLevelThreads", msgs);
        if ( msgs == null )
        {
            _bbAttributes.removeBbAttribute("TopLevelThreads");
            _bbAttributes.setObject("TopLevelThreads", null);
        }
    }

    /**
     * The postFirst setting for a forum. This is typed enum.
     * N - No setting, default
     * F - Forum Post First
     * T - Thread Post First
     */
    public static final class postFirstSetting extends BbEnum
    {
        private static final String FORUM_FIELD_NAME = "F";
        private static final String THREAD_FIELD_NAME = "T";
        private static final String DEFAULT_FIELD_NAME = "N";

        /**
         * Set Post Order by Forum
         */
        public static final postFirstSetting FORUM = new postFirstSetting(FORUM_FIELD_NAME);
        /**
         * Set Post Order by Thread
         */
        public static final postFirstSetting THREAD = new postFirstSetting(THREAD_FIELD_NAME);
        /**
         * Set Default Post Order
         */
        public static final postFirstSetting NO_POST_FIRST = new postFirstSetting(DEFAULT_FIELD_NAME);
        /**
         * Default setting, which is no post first
         */
        public static final postFirstSetting DEFAULT = (postFirstSetting)defineDefault(NO_POST_FIRST);

        private postFirstSetting(String enumFieldName) {
            super(enumFieldName);
        }

        /**
         * Get the postFirstSetting object based on the specified field name.
         * @param fieldName		The field name for the object.
         * @return	The postFirstSetting object.
         * @throws IllegalArgumentException if the field name is invalid.
         */
        public static postFirstSetting fromFieldName(String fieldName) throws IllegalArgumentException{
            return (postFirstSetting)BbEnum.fromFieldName(fieldName, postFirstSetting.class);
        }
    }

    /**
     * Get the postFirst for a forum
     * @return postFirstSetting
     */
    public postFirstSetting getPostFirst()
    {
    	return (postFirstSetting)_bbAttributes.getBbEnum("PostFirst");
    }

    /**
     * Sets the forum post first. This function should be called iff the
     * post first has not been set for this forum.
     *
     * @param postFirstSetting
     */
    public void setPostFirst( postFirstSetting postFirstSetting )
    {
    	_bbAttributes.setBbEnum("PostFirst", postFirstSetting);
    }

    /**
     * Convenience method to check if this forum is forum post first
     * @return boolean
     */
    public boolean isForumPostFirst()
    {
    	// getPostFirst is expected to be non-null; the constructor sets NO_POST_FIRST, but storing
    	// null through setPostFirst makes this throw NullPointerException.
    	return getPostFirst().equals(postFirstSetting.FORUM);
    }

    /**
     * Convenience method to check if this forum is thread post first.
     * @return boolean
     */
    public boolean isThreadPostFirst()
    {
    	return getPostFirst().equals(postFirstSetting.THREAD);
    }

    /**
     * @return unique identifier or null if uuid was not set
     */
    @Override
    public String getRawUuid()
    {
        return _bbAttributes.getString("UUID");
    }

    /**
     * Get a unique, immutable identifier for this object
     *
     * Please note, there are different strategies in Blackboard for generating
     * object uuids. Some object types generate uuids upon insertion into the
     * database. Other types leave the responsibility to the developer to
     * generate the id. Yet other types ask the user to provide the uuid. In
     * other cases the uuid might have not initialized yet.
     *
     * This method should be used when the caller wants a non-null uuid to be
     * returned. One of the UUID strategies will be used to attempt to acquire
     * the uuid.
     *
     * @throws IllegalStateException
     *           thrown if uuid was not set. The uuid was not set because the
     *           object is not persisted yet. object type uuid generation
     *           strategy is set to MANUAL and developer has not generated a
     *           uuid. uuid was loaded via lightweight load and uuid has not
     *           been read into the context yet
     *
     * @return uuid
     */
    @Override
    public String getUuid()
    {
        // If the UUID attribute is empty, the shared helper falls back to UUID_PERSISTER; it
        // throws IllegalStateException when no uuid can be obtained.
        return UniversallyIdentifiableUtil.getUuid(this, UUID_PERSISTER);
    }

    /**
     * Set an immutable, unique id for the object. This method should only be
     * used when it is determined that the uuid generation strategy for the
     * object is set to MANUAL.
     *
     * @param strUuid
     */
    @Override
    public void setUuid(String strUuid)
    {
        // The value stored is whatever the helper returns for this object, which is not
        // necessarily strStuid as passed.
        _bbAttributes.setString("UUID", UniversallyIdentifiableUtil.getUuidToSet(this, strUuid));
    }

    /**
     * Appends this message as a top level thread of this forum. It is responsibility of
     * the calling class to insert the message into the database.
     * @param msg
     */
    public void appendTopLevelThread( Message msg )
    {
        // The message is bound to this forum's current id and marked as top level with an unset
        // parent before it is added, so setting the id after appending leaves the message with the
        // old id.
        msg.setForumId(getId());
        msg.setParentId( Id.UNSET_ID );
        List<Message> threads =(List<Message>) _bbAttributes.getObject("TopLevelThreads");
        // The list is created on first append; later appends add to that same stored list, so
        // earlier references returned by getTopLevelThreadsList see the new messages.
        if(threads == null)
        {
            threads = new ArrayList<Message>();
            setTopLevelThreads(threads);
        }
        threads.add(msg);
    }

    /* (non-Javadoc)
     * @see blackboard.data.BbObject#getDataType()
     */
    @Override
    public DataType getDataType() {
        return DATA_TYPE;
    }

    /* (non-Javadoc)
     * @see blackboard.data.BbObject#validate()
     */
    @Override
    public void validate() throws ValidationException
    {
        ValidationException ve = new ValidationException();
        // Annotation constraints, such as the 333-character limit on getTitle, are checked here,
        // and any violations are reported under the maxlength key with messages from the
        // discussion_board bundle.
        ConstraintViolation[] violations = ValidatorFactory.getInstance().validate(this);
        ve.addConstraintViolations("maxlength", violations, getDataValidationBundle());

        // A forum must belong to a conference before it can be saved.
        if (!getConferenceId().isSet()) {
            ve.addWarning(new ValidationWarning("Required field not set.", "ConferenceId value must be set."));
        }

        // Only the warnings count decides whether to throw, so violations and the missing
        // conference id both surface through a single exception.
        if (ve.getWarnings().size() > 0) {
            throw ve;
        }
    }

    private BbResourceBundle getDataValidationBundle()
    {
      return BundleManagerFactory.getInstance().getBundle("discussion_board");
    }
}
