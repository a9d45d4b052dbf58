/*
 * A course group persisted in the "groups" table through column annotations; the same class
 * represents both single groups and group sets (set flag) and their members (set id pointing at
 * the set). Besides the mapped columns, it carries extensions that persistence does not manage,
 * the tool list and the sign-up sheet, which are loaded lazily through DAOs and cached on the
 * object. The discussion board, email and file exchange flags are views onto that tool list, not
 * columns. validate checks the course id and then fills default values. Equality and hashing
 * depend only on the id.
 */
package blackboard.data.course;

import blackboard.base.FormattedText;
import blackboard.data.AbstractIdentifiable;
import blackboard.data.Available;
import blackboard.data.UniversallyIdentifiable;
import blackboard.data.UniversallyIdentifiableUtil;
import blackboard.data.ValidationException;
import blackboard.data.ValidationWarning;
import blackboard.data.discussionboard.GroupDiscussionBoardGradableItemUtils;
import blackboard.data.navigation.Tab;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.PkId;
import blackboard.persist.course.impl.AvailableGroupToolDAO;
import blackboard.persist.course.impl.GroupDAO;
import blackboard.persist.course.impl.GroupMembershipDAO;
import blackboard.persist.course.impl.GroupSignUpSheetDAO;
import blackboard.persist.impl.UUIDPersister;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;
import blackboard.persist.impl.mapping.annotation.UpdateUse;
import blackboard.persist.impl.mapping.annotation.Use;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.course.CourseGroupHandlerManager;
import blackboard.platform.course.CourseGroupToolSingleGradeHandler;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.intl.BbLocale;
import blackboard.platform.intl.LocaleManagerFactory;
import blackboard.platform.validation.constraints.Length;
import blackboard.platform.validation.constraints.NotNull;
import blackboard.util.StringUtil;
import blackboard.util.UuidFactory;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

@Table(value = "groups")
@PublicAPI
public class Group extends AbstractIdentifiable implements Available, UniversallyIdentifiable
{
    public static final DataType DATA_TYPE = new DataType(Group.class);
    /**
     * Used by setTitle, which cuts longer titles to this many characters.
     */
    public static final int TITLE_MAX_LENGTH = 255;
    public static final String DISCUSSION_BOARD_HANDLE = "discussion_board";
    private static final String EMAIL_HANDLE = "course_email";
    private static final String FILE_EXCHANGE = "file_exchange";    
    /**
     * Maps this type to the "groups" table, the "pk1" key and the "uuid" column. getUuid uses it
     * to resolve the uuid.
     */
    public static final UUIDPersister<Group> UUID_PERSISTER = new UUIDPersister<Group>("groups", "pk1", "uuid");
    
    @Column(value = "crsmain_pk1")
    @RefersTo(Course.class)
    @UpdateUse(Use.None)
    private Id _courseId;

    @Column(value = "available_ind")
    private boolean _isAvailable;

    @Column(value = "group_name", multiByte = true)
    private String _title;

    /**
     * One FormattedText spans two columns: the description text, stored as a multi-byte LOB, and
     * its text format type.
     */
    @Column(value = {"group_desc", "text_format_type"}, lob = true, multiByte = true)
    private FormattedText _description;

    @Column(value = "dtmodified")
    private Calendar _modifiedDate;

    /**
     * For a group inside a set, this points at the row of the set group itself; isInGroupSet
     * reports whether it is non-null.
     */
    @Column(value = "set_pk1")
    @UpdateUse(Use.None)
    @RefersTo(Group.class)
    private Id _setId;

    @Column(value = "set_ind")
    @UpdateUse(Use.None)
    private boolean _isGroupSet;

    @Column(value = "self_enroll_ind")
    @UpdateUse(Use.None)
    private boolean _selfEnrolledAllowed;

    @Column(value = "show_self_enroll_ind")
    private boolean _showSignUp;

    @Column(value = "signup_ind")
    private boolean _isSignUpOnly;

    @Column(value = "customize_ind")
    private boolean _isCustomizable;

    /**
     * The setter stores any int, so range rules are left to callers.
     */
    @Column(value = "enroll_limit")
    private int _maximumEnrollment;

    @Column(value = "tab_pk1")
    @RefersTo(Tab.class)
    private Id _tabId;

    @Column(value = "allow_edit_to_group_ind")
    private boolean _allowEditToGroup;

    @Column(value = "student_create_forum_ind")
    private boolean _studentCreateForum;

    @Column(value = "create_collab_recordings_ind")
    private boolean _studentCreateCollabRecordings;

    /**
     * If this is empty, setDefaultValues fills it with a new UUID during validate.
     */
    @Column(value = "batch_uid")
    private String _batchUid;
    
    @Column("uuid")
    @UpdateUse(Use.None)
    private String _uuid;

    /**
     * @return the _isSignUpOnly
     */
    public boolean isSignUpOnly()
    {
        return _isSignUpOnly;
    }

    /**
     * @param isSignUpOnly the _isSignUpOnly to set
     */
    public void setSignUpOnly(boolean isSignUpOnly)
    {
        this._isSignUpOnly = isSignUpOnly;
    }

    // extensions to group object
    // these objects are used by api but not managed by persistence
    private List<AvailableGroupTool> _availableTools;
    private GroupSignUpSheet _signupSheet;
    
    /**
     * Not mapped to a column; it only marks a group created together with a discussion board in
     * the current request.
     */
    private boolean withForum = false;

    /**
     * Not mapped to a column; it holds whatever name the caller stores here.
     */
    private String previousGroupName;

    @NotNull(message = "group.course.id.required", bundle = "groups")
    public Id getCourseId()
    {
        return _courseId;
    }

    public void setCourseId(Id courseId)
    {
        this._courseId = courseId;
    }

    /**
     * @return the _title
     */
    @Length(max = 333, message = "groups.validation.column.title.length")
    public String getTitle()
    {
        return _title;
    }

    /**
     * @param title the _title to set
     */
    public void setTitle(String title)
    {
        // title must not be null, since length() is called on it. For example, a 300-character
        // title keeps only its first 255 characters.
        _title = title;
        if (title.length() > TITLE_MAX_LENGTH)
        {
            this._title = title.substring(0, TITLE_MAX_LENGTH);
        }

    }

    /**
     * @return the _description
     */
    public FormattedText getDescription()
    {
        return _description;
    }

    /**
     * @param desc the _description to set
     */
    public void setDescription(FormattedText desc)
    {
        _description = desc;
    }
 
    /**
     * @return the _isAvailable
     */
    @Override
    public boolean getIsAvailable()
    {
        return _isAvailable;
    }

    /**
     * @param isAvailable the _isAvailable to set
     */
    @Override
    public void setIsAvailable(boolean isAvailable)
    {
        this._isAvailable = isAvailable;
    }

    public Calendar getModifiedDate()
    {
        return _modifiedDate;
    }

    public void setModifiedDate(Calendar modifiedDate)
    {
        this._modifiedDate = modifiedDate;
    }

    /**
     * @return the _setId
     */
    public Id getSetId()
    {
        return _setId;
    }

    /**
     * @param setId the _setId to set
     */
    public void setSetId(Id setId)
    {
        this._setId = setId;
    }

    public boolean isInGroupSet()
    {
        // True for any non-null set id, without checking whether the id is valid.
        return _setId != null;
    }

    public boolean isGroupSet()
    {
        return _isGroupSet;
    }

    public void setGroupSet(boolean isSet)
    {
        this._isGroupSet = isSet;
    }
    
    public List<Group> loadSetGroups()
    {
      // Precondition: the group is persisted and is itself a set; otherwise an
      // IllegalStateException is thrown before the DAO is queried.
      if( !Id.isValidPkId( getId() )) 
      {
        throw new IllegalStateException("Group is not persisted yet, cannot load groups");
      }
      if( !this.isGroupSet() ) 
      {
        throw new IllegalStateException("This group is not a set; id:"+ getId().toExternalString());
      }
      
      return GroupDAO.get().loadGroupSetList( getId() );
    }

    public int getGroupSetSize()
    {
        // An unsaved group reports 0 without querying the DAO.
        if( !Id.isValidPkId( getId() )) 
        {
          return 0;
        }
        
        return GroupDAO.get().getGroupSetSize(getId());

    }
    
    public boolean isShowSignUp()
    {
        return _showSignUp;
    }

    /**
     * @param showSignUp the _showSignUp to set
     */
    public void setShowSignUp(boolean showSignUp)
    {
        this._showSignUp = showSignUp;
    }

    /**
     * @return the _isCustomizable
     */
    public boolean isCustomizable()
    {
        return _isCustomizable;
    }

    /**
     * @param isCustomizable the _isCustomizable to set
     */
    public void setCustomizable(boolean isCustomizable)
    {
        this._isCustomizable = isCustomizable;
    }

    /**
     * @return the maximumEnrollment
     */
    public int getMaximumEnrollment()
    {
        return _maximumEnrollment;
    }

    /**
     * @param enrollLimit the maximumEnrollment to set
     */
    public void setMaximumEnrollment(int enrollLimit)
    {
        this._maximumEnrollment = enrollLimit;
    }

    /**
     * @return the _selfEnrolledAllowed
     */
    public boolean isSelfEnrolledAllowed()
    {
        return _selfEnrolledAllowed;
    }

    /**
     * @param selfEnrolledEnabled the _selfEnrolledAllowed to set
     */
    public void setSelfEnrolledAllowed(boolean selfEnrolledEnabled)
    {
        this._selfEnrolledAllowed = selfEnrolledEnabled;
    }

    /**
     * @return the _signupSheet
     */
    public GroupSignUpSheet getSignUpSheet()
    {
        return _signupSheet;
    }

    /**
     * Loads the sheet at most once; after a successful load, the cached sheet is returned without
     * rechecking the database.
     */
    public GroupSignUpSheet loadSignUpSheet()
    {
        if (_signupSheet != null)
            return _signupSheet;
        // An unsaved group has no stored sheet, so it returns null. If the DAO returns null,
        // nothing is cached and the next call queries again.
        if (getId() == null || !Id.isValidPkId(getId()))
            return null;

        _signupSheet = GroupSignUpSheetDAO.get().loadByGroupId(getId());
        return _signupSheet;
    }

    /**
     * @param signupSheet the _signupSheet to set
     */
    public void setSignUpSheet(GroupSignUpSheet signupSheet)
    {
        this._signupSheet = signupSheet;
    }

    // Tools already set on the object are returned as they are;
    // loadFromDb controls whether tools not yet loaded are read from the database
    public List<AvailableGroupTool> getAvailableTools()
    {
      return getAvailableTools(true);
    }
    
    /**
     * Has three outcomes. A cached list is returned after each tool is re-linked to this group and
     * its current id, so tools added before save pick up the new id. A group without a persisted
     * PkId gets an empty list that is cached, so tools added before save are kept. For a persisted
     * group with loadFromDb false and nothing cached, the result is null and nothing is cached.
     */
    public List<AvailableGroupTool> getAvailableTools(boolean loadFromDb)
    {

        if (_availableTools != null)
        {
            for (AvailableGroupTool tool : _availableTools)
            {
                tool.setGroup(this);
                tool.setGroupId(getId());
            }

            return _availableTools;
        }
        else if (getId() == null || !getId().isSet() || !(getId() instanceof PkId))
        {
            _availableTools = new ArrayList<AvailableGroupTool>();
            return _availableTools;
        }

        if(loadFromDb)
        {
          // After a load, only the group back-reference is set; each tool's group id comes from
          // the DAO, which loaded by that id.
          _availableTools = AvailableGroupToolDAO.get().loadByGroupId(getId());
  
          if (_availableTools != null)
          {
              for (AvailableGroupTool tool : _availableTools)
              {
                  tool.setGroup(this);
              }
          }
        }
        return _availableTools;
    }

    /**
     * @param toolHandle
     */
    public void addAvailableTool(String toolHandle)
    {
        // Adding is idempotent by handle: an existing tool with the same handle makes this a
        // no-op. getAvailableTools() may load the list from the database first.
        for (AvailableGroupTool tool : this.getAvailableTools())
        {
            if (tool.getApplicationHandle().equals(toolHandle))
                return;
        }

        AvailableGroupTool tool = new AvailableGroupTool();
        tool.setGroupId(this.getId());
        tool.setGroup(this);
        tool.setApplicationHandle(toolHandle);

        this.getAvailableTools().add(tool);
    }

    /**
     * Only each tool's handle is used; the passed objects are not kept, and a new tool is built
     * for each handle not already present.
     */
    public void addAvailableTool(Collection<AvailableGroupTool> tools)
    {
        for (AvailableGroupTool tool : tools)
        {
            addAvailableTool(tool.getApplicationHandle());
        }
    }

    public void removeAvailableTool(String toolHandle)
    {
        // An explicit iterator is used so tools can be removed while looping. Every tool with a
        // matching handle is removed, not just the first.
        for (Iterator<AvailableGroupTool> it = getAvailableTools().iterator(); it.hasNext();)
        {
            AvailableGroupTool tool = it.next();

            if (tool.getApplicationHandle().equals(toolHandle))
                it.remove();
        }
    }

    public boolean isAvailableTool(String toolHandle)
    {
        for (AvailableGroupTool tool : this.getAvailableTools())
        {
            if (tool.getApplicationHandle().equals(toolHandle))
                return true;
        }

        return false;
    }

    public void updateGroupToolAvailability(boolean available, String handle)
    {
        if (available)
            addAvailableTool(handle);
        else
            removeAvailableTool(handle);
    }
    
    /**
     * Returns true if the group has grading item associated from any of the group tools
     */
    public boolean hasGroupToolWithGradeableItem()
        throws PersistenceException
    {
        // flag to indicate the object has any tool with grading item
        boolean hasGradableItem = false;

        List<AvailableGroupTool> tools = this.getAvailableTools(true);
        if (tools == null)
        {
            return false;
        }
        // Without a course context the answer is false, even if tools exist.
        Context context = ContextManagerFactory.getInstance().getContext();
        if (!context.hasCourseContext())
        {
            return false;
        }

        for (AvailableGroupTool tool : tools)
        {
            // Tools without a grade handler are skipped, and the loop stops at the first tool
            // whose gradable item exists and is not deleted.
            CourseGroupToolSingleGradeHandler gradeHandler = CourseGroupHandlerManager.get()
                .getGradeHandler(tool.getApplicationHandle());

            if (gradeHandler == null)
            {
                continue;
            }

            GradableItem item = gradeHandler.getGradableItem(this);

            if ((item != null) && !item.isDeleted())
            {
                hasGradableItem = true;
                break;
            }
        }
        // group discussion board gradable items are checked separately
        if (!hasGradableItem)
        {
          // Runs only when no tool reported an item, so the discussion board query is avoided once
          // an item is found.
          hasGradableItem = GroupDiscussionBoardGradableItemUtils.hasGradableItem(getCourseId(), getId());
        }

        return hasGradableItem;
    }
    
    /**
     * Return false, no chat room supported by group tool anymore
     */
    @Deprecated
    public boolean getIsChatRoomAvailable()
    {
        return false;
    }

    /**
     * no Chat Room, not support set
     */
    @Deprecated
    public void setIsChatRoomAvailable(boolean isChatRoomAvailable)
    {
    }

    public boolean getIsDiscussionBoardAvailable()
    {
        // The three availability flags have no column of their own; on a persisted group, reading
        // one can trigger the tool list load.
        return isAvailableTool(DISCUSSION_BOARD_HANDLE);
    }

    public void setIsDiscussionBoardAvailable(boolean isDiscussionBoardAvailable)
    {
        // Passing false removes every tool with this handle from the cached list; passing true
        // adds one only if it is missing.
        updateGroupToolAvailability(isDiscussionBoardAvailable, DISCUSSION_BOARD_HANDLE);
    }

    public boolean getIsEmailAvailable()
    {
        return isAvailableTool(EMAIL_HANDLE);
    }

    public void setIsEmailAvailable(boolean isEmailAvailable)
    {
        updateGroupToolAvailability(isEmailAvailable, EMAIL_HANDLE);
    }

    public boolean getIsTransferAreaAvailable()
    {
        return isAvailableTool(FILE_EXCHANGE);
    }

    public void setIsTransferAreaAvailable(boolean isTransferAreaAvailable)
    {
        updateGroupToolAvailability(isTransferAreaAvailable, FILE_EXCHANGE);
    }

    /**
     * @return the _tabId
     */
    public Id getTabId()
    {
        return _tabId;
    }

    /**
     * @param tabId the _tabId to set
     */
    public void setTabId(Id tabId)
    {
        this._tabId = tabId;
    }

    public String getBatchUid()
    {
        return _batchUid;
    }

    public void setBatchUid(String batchUid)
    {
        this._batchUid = batchUid;
    }

    /*
     * @see blackboard.data.AbstractIdentifiable#getDataType()
     */
    @Override
    public DataType getDataType()
    {
        return DATA_TYPE;
    }
    
    /**
     * Makes sure courseId is provided, then fills in default values.
     */
    public void validate() throws ValidationException
    {

        // Warnings are collected first and thrown together. Only the course id is checked, and a
        // null id or Id.UNSET_ID both fail.
        ValidationException ve = new ValidationException();

        // Get the course id
        Id iCourseId = getCourseId();

        // check if CourseID has been set
        if (iCourseId == null || iCourseId.equals(Id.UNSET_ID))
        {
            ve.addWarning( new ValidationWarning("Required field not set", "CourseId value must be set.") );
        }

        if( ve.getWarnings().size() > 0) 
        {
            throw ve;
        }
        
        // Defaults are applied only after validation passes, so a group missing its course id gets
        // no batch uid here.
        setDefaultValues();
    }

    
    /**
     * Give the group default values if there not set yet
     */
    public void setDefaultValues()
    {
        // Only an empty batch uid is replaced, so a value set by the caller is never overwritten.
        if (StringUtil.isEmpty(_batchUid)) 
        {
            setBatchUid(UuidFactory.createUuid());
        }
    }
    
    public List<GroupMembership> getGroupMemberships()
    {
      // An unsaved group yields an empty list; otherwise memberships are queried fresh on every
      // call and not cached.
      if( !Id.isValidPkId( this.getId() ))
      {
        return new ArrayList<GroupMembership>(); 
      }
      return GroupMembershipDAO.get().loadByGroupId( this.getId() );
    }
    
    /**
     * The argument is a course membership id, not a user id. An unsaved group is never reported as
     * having members.
     */
    public boolean isUserAMember(Id courseMembershipId)
    {
      if( !Id.isValidPkId( this.getId() ))
      {
        return false; 
      }
      GroupMembership groupMembership = GroupMembershipDAO.get().loadByGroupIdAndCourseMembershipId( this.getId(), courseMembershipId);
      return groupMembership!=null;
    }
    
    
    /**
     * A read-only holder of a member's user id and names; its fields have package access and no
     * setters.
     */
    public static class GroupMember 
    {
      Id userId;
      String firstName;
      String lastName;
      String userName;
      
      public GroupMember(Id userId, String firstName, String lastName, String userName)
      {
        this.userId = userId;
        this.firstName = firstName;
        this.lastName = lastName;
        this.userName = userName;
      }
      /**
       * @return the firstName
       */
      public String getFirstName()
      {
        return firstName;
      }
      /**
       * @return the lastName
       */
      public String getLastName()
      {
        return lastName;
      }
      /**
       * @return the userName
       */
      public String getUserName()
      {
        return userName;
      }
      /**
       * @return locale formatted name
       */
      public String getShortLocaleName()
      {
        // The name is formatted with the current locale in SHORT style; only the first and last
        // names are supplied, and the other name parts are passed as empty strings.
        BbLocale locale = LocaleManagerFactory.getInstance().getLocale();
        return locale.formatName(getFirstName(),"",getLastName(),"","","",BbLocale.Name.SHORT);
      }
      /**
       * @return the userId
       */
      public Id getUserId()
      {
        return userId;
      }
    }
    
    public void clearAvailableTools()
    {
      // Uses an empty list rather than null, so a later getAvailableTools returns no tools instead
      // of reloading them from the database.
      this._availableTools = new ArrayList<AvailableGroupTool>();
    }

    /**
     * Returns true if students are allowed to edit the group
     */
    public boolean isAllowEditToGroup()
    {
      return _allowEditToGroup;
    }

    public void setAllowEditToGroup(boolean allowEditToGroup)
    {
      _allowEditToGroup = allowEditToGroup;
    }

    public boolean isStudentCreateForum()
    {
      return _studentCreateForum;
    }

    public void setStudentCreateForum(boolean allowStudentCreateForum)
    {
      _studentCreateForum = allowStudentCreateForum;
    }

    /**
     * Gets the student create collab recordings flag. If true, students can create Collab Ultra recordings.
     *
     * @return <code>true</code> if students can create Collab Ultra recordings; <code>false</code> otherwise.
     */
    public boolean isStudentCreateCollabRecordings()
    {
      return _studentCreateCollabRecordings;
    }

    /**
     * Sets the student create collab recordings flag. If true, students can create Collab Ultra recordings.
     *
     * @param studentCreateCollabRecordings <code>true</code> if students can create Collab Ultra recordings; <code>false</code> otherwise.
     */
    public void setStudentCreateCollabRecordings(boolean studentCreateCollabRecordings)
    {
      this._studentCreateCollabRecordings = studentCreateCollabRecordings;
    }

    /**
     * Returns true if this group was just created with a group discussion board.
     * Does not mean that a group discussion board exists in the database for this group.
     */
    public boolean isWithForum()
    {
      return withForum;
    }
    
    public void setWithForum(boolean withForum)
    {
      this.withForum = withForum;
    }

    public void setPreviousGroupName(String previousGroupName)
    {
      this.previousGroupName = previousGroupName;
    }
    
    public String getPreviousGroupName()
    {
      return previousGroupName;
    }

    @Override
    public String getUuid()
    {
        // Resolves the uuid through UniversallyIdentifiableUtil with UUID_PERSISTER; getRawUuid
        // returns only the field.
        return UniversallyIdentifiableUtil.getUuid(this, UUID_PERSISTER);
    }

    @Override
    public String getRawUuid()
    {
        return _uuid;
    }

    @Override
    public void setUuid(String uuid)
    {
        // The value actually stored is whatever UniversallyIdentifiableUtil.getUuidToSet returns
        // for this object and the given uuid.
        _uuid = UniversallyIdentifiableUtil.getUuidToSet(this, uuid);
    }

    @Override
    public boolean equals(Object otherGroupObject)
    {
      if(otherGroupObject == this)
      {
        return true;
      }
      if(!(otherGroupObject instanceof Group))
      {
        return false;
      }
      Group otherGroup = (Group)otherGroupObject;
      // Two groups are equal when their ids are equal, whatever their other fields hold; hashCode
      // uses the same id, so the two methods agree.
      return otherGroup.getId().equals(this.getId());
    }
    
    @Override
    public int hashCode()
    {
      return this.getId().hashCode();
    }
}
