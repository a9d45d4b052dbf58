/*
 * Manages discussion-board forums by delegating most storage work to the Default singletons of the
 * forum, message, registry and settings loaders and persisters. Saving a forum also registers the
 * resource links embedded in its description. Deleting a forum first collects every message id in
 * its tree and fires a delete event for each message, then removes the forum row, renumbers the
 * remaining forums, clears the course map cache and deletes post attachments. Forum options are
 * kept as per-forum key/value registry entries holding "Y" or "N". Subscription mail runs through
 * getSubscribers, then sendSubscriptionEmails, prepareSubscriptionEmails and createEmail; the only
 * state kept between calls is the per-user cache that hasUserPosted stores in the request context.
 */
package blackboard.data.discussionboard.datamanager.impl;

import blackboard.base.FormattedText;
import blackboard.data.ValidationException;
import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.course.GroupMembership;
import blackboard.data.discussionboard.Conference;
import blackboard.data.discussionboard.Forum;
import blackboard.data.discussionboard.ForumProperties;
import blackboard.data.discussionboard.Message;
import blackboard.data.discussionboard.UserForumSettings;
import blackboard.data.discussionboard.UserMsgState;
import blackboard.data.discussionboard.datamanager.DiscussionBoardGradeManagerEx;
import blackboard.data.discussionboard.datamanager.DiscussionBoardGradeManagerExFactory;
import blackboard.data.discussionboard.datamanager.DiscussionboardException;
import blackboard.data.discussionboard.datamanager.ForumManager;
import blackboard.data.discussionboard.datamanager.ForumManagerEx;
import blackboard.data.discussionboard.datamanager.ForumManagerExFactory;
import blackboard.data.discussionboard.datamanager.MessageManager;
import blackboard.data.discussionboard.datamanager.MessageManagerFactory;
import blackboard.data.registry.ForumRegistryEntry;
import blackboard.data.registry.Registry;
import blackboard.data.registry.RegistryEntry;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.GroupMembershipDbLoader;
import blackboard.persist.discussionboard.ConferenceDbLoader;
import blackboard.persist.discussionboard.ForumDbLoader;
import blackboard.persist.discussionboard.ForumDbPersister;
import blackboard.persist.discussionboard.MessageDbLoader;
import blackboard.persist.discussionboard.UserForumSettingsDbLoader;
import blackboard.persist.discussionboard.UserForumSettingsDbPersister;
import blackboard.persist.discussionboard.UserMsgStateDbLoader;
import blackboard.persist.discussionboard.impl.MessageTagDAO;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.registry.ForumRegistryEntryDbLoader;
import blackboard.persist.registry.ForumRegistryEntryDbPersister;
import blackboard.persist.user.UserDbLoader;
import blackboard.persist.user.UserEmailView;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.coursemap.CourseMapManagerFactory;
import blackboard.platform.email.BbMail;
import blackboard.platform.email.BbMailManagerFactory;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.tagging.Tag;
import blackboard.util.StringUtil;

import java.io.File;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Has no instance fields, so every instance behaves the same and the instances handed out by
 * getInstance share nothing but what they store in the database or the context.
 */
public class ForumManagerImpl implements ForumManagerEx
{

    /**
     * Prefix of the context attribute name that hasUserPosted uses for its cache; the user id is
     * appended after a dot, so each user gets a separate table.
     */
    private static final String FORUM_MANAGER_IMPL_HAS_USER_POSTED = "ForumManagerImpl.hasUserPosted";

    /**
     * Builds a new instance on every call rather than returning a shared one, which is harmless
     * because the class has no state of its own.
     */
    public static ForumManager getInstance()
    {
        return new ForumManagerImpl();
    }

   
    /**
     * Persists the forum, then finds its course so the links embedded in the description can be
     * registered against that course; unlike update, this registration step runs on every save.
     */
    public void save(Forum forum, java.sql.Connection con)
            throws PersistenceException, ValidationException
    {
        ForumDbPersister.Default.getInstance().persist(forum, con);
        // The conference is loaded on the same connection used for the persist, so a forum created
        // inside a caller's transaction can still be resolved here.
        Conference conf = new ConferenceManagerImpl().loadById(forum.getConferenceId(), con);
        Id courseId = conf.getCourseId();
        // When the conference carries no valid course id, the course is looked up instead by
        // joining the forum to its conference with the getCourseId query.
        if(!Id.isValid(courseId))
            courseId = ForumManagerExFactory.getInstance().getCourseId(forum.getId());
        ContentSystemServiceExFactory.getInstance().getResourceLinkManager().registerEmbeddedResourceLinks(courseId, forum.getId(), forum.getDescription());
    }

    public void save(Forum forum)
            throws PersistenceException, ValidationException
    {
        // A null connection leaves the choice of connection to the persister and loaders.
        save(forum, null);
    }
    @Override
    public void delete(Forum forum, java.sql.Connection con)
            throws PersistenceException
    {
        if(forum==null)
            return;
        Id forumId = forum.getId();
        List<Id> forumMessageIds = new ArrayList<Id>();
        Id courseId = null;
        Id conferenceId = forum.getConferenceId();
        try
        {
            Context ctx = ContextManagerFactory.getInstance().getContext();
            Conference c = ConferenceDbLoader.Default.getInstance().loadById(conferenceId, con);
            courseId = c.getCourseId();

            // Needs the course id from the conference, which is why the conference is loaded
            // first.
            ContentSystemServiceExFactory.getInstance().getResourceLinkManager().unregisterResourceLinks(courseId, forumId);//clean up resource links of this forum

            //internally load all the child messages under this forum
            forumMessageIds = getForumMessageIds(forumId);

            MessageDbLoader messageDbLoader = MessageDbLoader.Default.getInstance();
            MessageEventManager messageEventManager = MessageEventManager.Factory.getInstance();
            // Loads each message one at a time so the event carries the full Message; the current
            // context supplies the acting user and the group.
            for (Id id : forumMessageIds)
            {
                Message message = messageDbLoader.loadById(id, con);
                messageEventManager.processMessageDeleted(ctx.getUserId(), courseId, ctx.getGroupId(), message, null);
            }

            // now delete the forum
            ForumDbPersister.Default.getInstance().deleteById(forumId, con);
            ForumEventManager.Factory.getInstance().processForumDeleted(ctx.getUserId(),
                courseId, forum);

            // now reposition the remaining forums starting at 0
            List<Forum> forums = loadByConferenceId(conferenceId);
            Integer num = forums.size();
            for (int i = 0; i < num; i++)
            {
                Forum forumNow = forums.get(i);
                forumNow.setPosition(i);
                // save persists through save(forum, null), so the renumbering does not use the con
                // passed in, and each forum's embedded links are registered again.
                save(forumNow);
            }
        }
        catch (KeyNotFoundException e)
        {
            // Key and validation failures leave this method as PersistenceException, the only
            // checked exception it declares.
            throw new PersistenceException(e.getMessage(), e);
        }
        catch (ValidationException ve)
        {
            throw new PersistenceException(ve.getMessage(), ve);
        }
        
        // If the conference gave no valid course id, the cache invalidation and the deletion of
        // post files are skipped.
        if(Id.isValid(courseId))
        {
            CourseMapManagerFactory.getInstance().invalidateCache(courseId);
            MessageManagerFactory.getMessageManagerExInstance().deleteFilesAttachedToPosts(courseId, forumMessageIds);
        }
    }

    public void delete(Forum forum)
            throws PersistenceException
    {
        delete(forum, null);
    }

    /**
     * Loads the forum first because delete needs its conference id and description.
     */
    public void deleteById(Id forumId)
            throws PersistenceException, KeyNotFoundException
    {
        Forum f = ForumDbLoader.Default.getInstance().loadById(forumId);
        this.delete(f);
    }

    /**
     * Does not go through delete here; each forum of the conference is handed to the grade
     * manager's deleteForum with true.
     */
    public void deleteByConferenceId(Id conferenceId)
            throws PersistenceException, KeyNotFoundException
    {
        List<Forum> forumList = ForumDbLoader.Default.getInstance().loadByConferenceId(conferenceId);
        DiscussionBoardGradeManagerEx gradeManagerEx = DiscussionBoardGradeManagerExFactory.getInstance();
        for (Forum f : forumList)
            gradeManagerEx.deleteForum(f.getId(), true);
    }

    /**
     * Only persists the forum; unlike save, it does not register the resource links embedded in
     * the description.
     */
    public void update(Forum forum)
            throws PersistenceException, ValidationException
    {
        ForumDbPersister.Default.getInstance().persist(forum);
    }

    public List<Forum> loadByConferenceId(Id conferenceId)
            throws PersistenceException, KeyNotFoundException
    {

        return ForumDbLoader.Default.getInstance().loadByConferenceId(conferenceId);
    }

    /**
     * Resolves the course to its conference id and then loads that conference's forums.
     */
    public List<Forum> loadByCourseId(Id courseId)
            throws PersistenceException, KeyNotFoundException
    {

        Id conf_id = new ConferenceManagerImpl().getConferenceIdFromCourseId(courseId);

        return loadByConferenceId(conf_id);
    }
    
    /**
     * Same two-step lookup as loadByCourseId, starting from the group's conference.
     */
    public List<Forum> loadByGroupId(Id groupId)
        throws PersistenceException, KeyNotFoundException
    {   
        Id conf_id = new ConferenceManagerImpl().getConferenceIdFromGroupId(groupId);
        return this.loadByConferenceId(conf_id);    
    }

    public Forum loadById(Id forumId)
            throws PersistenceException, KeyNotFoundException
    {

        return ForumDbLoader.Default.getInstance().loadById(forumId);
    }

    /**
     * Each entry of usernames is looked up as a batch UID. A missing settings row for the forum
     * and user is created before the admin flag is set. A failed lookup propagates, and users
     * handled earlier in the array stay persisted.
     */
    public void setForumAdminByUsernames(Id forumId, String[] usernames, boolean isAdmin)
            throws PersistenceException, KeyNotFoundException, ValidationException
    {
        UserForumSettings ufs = null;
        for (String username : usernames)
        {
            User user = UserDbLoader.Default.getInstance().loadByBatchUid(username);
            ufs = UserForumSettingsDbLoader.Default.getInstance().loadByForumIdAndUserId(forumId, user.getId());
            if (ufs == null)
            {
                ufs = new UserForumSettings();
                ufs.setForumId(forumId);
                ufs.setUserId(user.getId());
            }
            ufs.setAdminInd(isAdmin);
            UserForumSettingsDbPersister.Default.getInstance().persist(ufs);
        }
    }

    /**
     * When isBlock is true the user's forum role becomes BLOCKED. When it is false the role is
     * left as it was, but the settings row is still persisted, so a missing row gets created with
     * default values.
     */
    public void setBlockUsersByUsernames(Id forumId, String[] usernames, boolean isBlock)
            throws PersistenceException, KeyNotFoundException, ValidationException
    {
        UserForumSettings ufs = null;
        for (String username : usernames)
        {
            User user = UserDbLoader.Default.getInstance().loadByBatchUid(username);
            ufs = UserForumSettingsDbLoader.Default.getInstance().loadByForumIdAndUserId(forumId, user.getId());
            if (ufs == null)
            {
                ufs = new UserForumSettings();
                ufs.setForumId(forumId);
                ufs.setUserId(user.getId());
            }
            if (isBlock)
            {
                ufs.setForumRole(UserForumSettings.ForumRole.BLOCKED);
            }
            UserForumSettingsDbPersister.Default.getInstance().persist(ufs);
        }
    }

    /**
     * Delegates to the loader's status-aware query, which takes the user id alongside the
     * conference id.
     */
    public List<Forum> loadWithStatusByConferenceId(Id conferenceId, Id userId)
            throws PersistenceException, KeyNotFoundException
    {

        return ForumDbLoader.Default.getInstance().loadForumsByConferenceIdWithStatus(conferenceId, userId);
    }

    /**
     * Builds ForumProperties from the forum's registry. Most flags go through
     * getBooleanRegistryValue, so a missing entry, a null value or anything other than "Y"/"y"
     * reads as false. The exceptions are ALLOW_QUOTE, ALLOW_THREAD_ALIGNMENTS and ANONYMOUS_USER,
     * which have their own defaults.
     */
    public ForumProperties loadPropertiesById(Id forumId)
            throws PersistenceException, KeyNotFoundException
    {

        Registry fr = ForumRegistryEntryDbLoader.Default.getInstance().loadRegistryByForumId(forumId);
        ForumProperties fp = new ForumProperties();
        fp.setForumId(forumId);
        RegistryEntry tmp_entry = fr.getEntry("ALLOW_ANONYMOUS");
        fp.setAllowAnonymous(getBooleanRegistryValue(tmp_entry));
        tmp_entry = fr.getEntry("ALLOW_ATTACHMENT");
        fp.setAllowAttachment(getBooleanRegistryValue(tmp_entry));
        tmp_entry = fr.getEntry("ALLOW_CREATE");
        fp.setAllowCreate(getBooleanRegistryValue(tmp_entry));
        tmp_entry = fr.getEntry("ALLOW_DELETE");
        fp.setAllowDelete(getBooleanRegistryValue(tmp_entry));
        tmp_entry = fr.getEntry("ALLOW_DELETE_TREE");
        fp.setAllowDeleteTree(getBooleanRegistryValue(tmp_entry));
        tmp_entry = fr.getEntry("ALLOW_EDIT");
        fp.setAllowEdit(getBooleanRegistryValue(tmp_entry));
        tmp_entry = fr.getEntry("ALLOW_FORUM_GRADING");
        fp.setAllowForumGrading(getBooleanRegistryValue(tmp_entry));
        tmp_entry = fr.getEntry("ALLOW_FORUM_SUBSCRIBE");
        fp.setAllowForumSubscribe(getBooleanRegistryValue(tmp_entry));
        tmp_entry = fr.getEntry("ALLOW_MEMBER_RATE");
        fp.setAllowMemberRate(getBooleanRegistryValue(tmp_entry));
        tmp_entry = fr.getEntry("ALLOW_MESSAGE_TAGGING");
        fp.setAllowMessageTagging(getBooleanRegistryValue(tmp_entry));
        tmp_entry = fr.getEntry("ALLOW_QUOTE");
        /* quoting defaults to true when the registry has no value for it */
        fp.setAllowQuote(((tmp_entry==null) || (tmp_entry.getValue() == null))? true:getBooleanRegistryValue(tmp_entry));
        tmp_entry = fr.getEntry("ALLOW_THREAD_ALIGNMENTS");
        /* when there is no entry, thread alignments default to true only if forum grading is off */
        fp.setAllowThreadAlignments((null == tmp_entry)? !fp.getAllowForumGrading() : getBooleanRegistryValue(tmp_entry));
        tmp_entry = fr.getEntry("ALLOW_THREAD_GRADING");
        fp.setAllowThreadGrading(getBooleanRegistryValue(tmp_entry));
        tmp_entry = fr.getEntry("ALLOW_SUBSCRIBE");
        fp.setAllowThreadSubscribe(getBooleanRegistryValue(tmp_entry));
        tmp_entry = fr.getEntry("ANONYMOUS_USER");
        // Without a stored value the label key "anonymous.label" is used, the same default that
        // saveProperties writes for a null name.
        fp.setAnonymousUser(((tmp_entry == null) || (tmp_entry.getValue() == null))? "anonymous.label" : tmp_entry.getValue());
        tmp_entry = fr.getEntry("ENFORCE_MODERATION");
        fp.setEnforceModeration(getBooleanRegistryValue(tmp_entry));
        // The grade line item is read only when forum grading is on; otherwise this method leaves
        // it unset, even if an entry exists.
        if (fp.getAllowForumGrading() == true)
        {
            tmp_entry = fr.getEntry("FORUM_GRADE_HANDLE");
            fp.setForumGradeLineitemPk((tmp_entry == null) ? null : tmp_entry.getValue());
        }
        tmp_entry = fr.getEntry("INCLUDE_MESSAGE_IN_SUBSCRIPTION");
        fp.setIncludeMessageInSubscription(getBooleanRegistryValue(tmp_entry));

        return fp;
    }

    /**
     * Writes all 18 keys that loadPropertiesById reads, each through its own load and persist.
     * Booleans are stored as "Y"/"N" so they read back the same way. Once saved,
     * ALLOW_THREAD_ALIGNMENTS always has an entry, so the grading-based default no longer applies
     * to that forum.
     */
    public void saveProperties(ForumProperties fp)
            throws PersistenceException, ValidationException
    {
        setForumProperty("ALLOW_ANONYMOUS", fp.getAllowAnonymous() ? "Y" : "N", fp.getForumId());
        setForumProperty("ALLOW_ATTACHMENT", fp.getAllowAttachment() ? "Y" : "N", fp.getForumId());
        setForumProperty("ALLOW_CREATE", fp.getAllowCreate() ? "Y" : "N", fp.getForumId());
        setForumProperty("ALLOW_DELETE", fp.getAllowDelete() ? "Y" : "N", fp.getForumId());
        setForumProperty("ALLOW_DELETE_TREE", fp.getAllowDeleteTree() ? "Y" : "N", fp.getForumId());
        setForumProperty("ALLOW_EDIT", fp.getAllowEdit() ? "Y" : "N", fp.getForumId());
        setForumProperty("ALLOW_FORUM_GRADING", fp.getAllowForumGrading() ? "Y" : "N", fp.getForumId());
        setForumProperty("ALLOW_FORUM_SUBSCRIBE", fp.getAllowForumSubscribe() ? "Y" : "N", fp.getForumId());
        setForumProperty("ALLOW_MEMBER_RATE", fp.getAllowMemberRate() ? "Y" : "N", fp.getForumId());
        setForumProperty("ALLOW_MESSAGE_TAGGING", fp.getAllowMessageTagging() ? "Y" : "N", fp.getForumId());
        setForumProperty("ALLOW_QUOTE", fp.getAllowQuote() ? "Y" : "N", fp.getForumId());
        setForumProperty("ALLOW_THREAD_ALIGNMENTS", fp.getAllowThreadAlignments() ? "Y" : "N", fp.getForumId());
        setForumProperty("ALLOW_THREAD_GRADING", fp.getAllowThreadGrading() ? "Y" : "N", fp.getForumId());
        setForumProperty("ALLOW_SUBSCRIBE", fp.getAllowThreadSubscribe() ? "Y" : "N", fp.getForumId());
        setForumProperty("ANONYMOUS_USER", fp.getAnonymousUser()==null ? "anonymous.label" : fp.getAnonymousUser(), fp.getForumId());
        setForumProperty("ENFORCE_MODERATION", fp.getEnforceModeration() ? "Y" : "N", fp.getForumId());
        // The line item pk is passed as is, so a null pk is stored as a null value.
        setForumProperty("FORUM_GRADE_HANDLE", fp.getForumGradeLineitemPk(), fp.getForumId());
        setForumProperty("INCLUDE_MESSAGE_IN_SUBSCRIPTION", fp.getIncludeMessageInSubscription() ? "Y" : "N", fp.getForumId());
    }

    /**
     * Only a value equal to "Y" in either case gives TRUE; a null entry, a null value, "N" or
     * "yes" all give FALSE.
     */
    private Boolean getBooleanRegistryValue(RegistryEntry re)
    {
        if(re != null)
        {
            String value = re.getValue();
            if(value == null)
                return Boolean.FALSE;

            if(value.equalsIgnoreCase("Y"))
                return Boolean.TRUE;
            else
                return Boolean.FALSE;
        }else
        {
            return Boolean.FALSE;
        }
    }

    /**
     * Loads the entry for the key and forum, sets its value and persists it in the finally block.
     */
    public void setForumProperty(String key, String value, Id forumId)
            throws PersistenceException, ValidationException
    {

        ForumRegistryEntryDbLoader fr_loader = ForumRegistryEntryDbLoader.Default.getInstance();
        ForumRegistryEntryDbPersister fr_persister = ForumRegistryEntryDbPersister.Default.getInstance();
        ForumRegistryEntry fre = null;
        try
        {
            fre = fr_loader.loadByKeyAndForumId(key, forumId);
        }
        catch (PersistenceException e)
        {
            fre = new ForumRegistryEntry();
            fre.setKey(key);
            fre.setForumId(forumId);
            return;
        }
        finally
        {
            // If the loader returned null without throwing, nothing is written.
            if (fre != null)
            {
                fre.setValue(value);
                fr_persister.persist(fre);
            }
        }

    }

    /**
     * Returns null when loading the entry throws PersistenceException; otherwise it returns the
     * stored string unchanged.
     */
    public String getForumProperty(String key, Id forumId)
            throws PersistenceException
    {
        ForumRegistryEntryDbLoader fr_loader = ForumRegistryEntryDbLoader.Default.getInstance();
        ForumRegistryEntry fre = null;
        try
        {
            fre = fr_loader.loadByKeyAndForumId(key, forumId);
        }
        catch (PersistenceException e)
        {
            return null;
        }
        return fre.getValue();
    }

     /**
      * Returns three kinds of result: null when loading throws PersistenceException, and otherwise
      * TRUE or FALSE by the "Y" rule of getBooleanRegistryValue, which gives FALSE for a null
      * entry.
      */
     public Boolean getForumPropertyBoolean(String key, Id forumId)
            throws PersistenceException
    {
        ForumRegistryEntryDbLoader fr_loader = ForumRegistryEntryDbLoader.Default.getInstance();
        ForumRegistryEntry fre = null;
        try
        {
            fre = fr_loader.loadByKeyAndForumId(key, forumId);
        }
        catch (PersistenceException e)
        {
            return null;
        }
        return getBooleanRegistryValue(fre);
    }

    /**
     * Delegates entirely to the persister; the other forums are not renumbered here, unlike in
     * delete.
     */
    public void reposition(Id forumId, int position)
            throws PersistenceException, KeyNotFoundException
    {

        ForumDbPersister.Default.getInstance().reposition(forumId, position);
    }

	@Override
	public Conference.Type getConferenceType(Forum f) throws PersistenceException 
	{
		return getConferenceType(f, null);
	}
	
	@Override
	public Conference.Type getConferenceType(Forum f, Conference c) throws PersistenceException 
	{
		if(c == null)
		{
			Id conf_id = f.getConferenceId();
	        if (null == conf_id || !conf_id.isSet())
	            return null;
	        
	        ConferenceManagerImpl confMgrImpl = new ConferenceManagerImpl();
	        c = confMgrImpl.loadById(conf_id);
		}
		

        if (c != null)
            return c.getType();
        else
            return null;        
	}
	
	/**
	 * Returns the conference's group id only when the conference type is GROUP. It returns null
	 * for any other type and when loading the conference throws PersistenceException.
	 */
	public Id getGroupId(Forum f){
		Id conf_id = f.getConferenceId();
		ConferenceManagerImpl confMgrImpl = new ConferenceManagerImpl();
		
		try {
			Conference conf = confMgrImpl.loadById(conf_id);
			
			if(!Conference.Type.GROUP.equals(conf.getType()))
				return null;
			else
				return conf.getGroupId();		
			
		} catch (PersistenceException e) {
			return null;			
		}
	}
    /**
     * Only gets the course id information from the DB and does not do any checking.
     */
    public Id getCourseId(Id forumId)
    {
        // The assert runs only when assertions are enabled; without them a null id reaches the
        // query.
        assert(forumId != null);
        // Joins the forum to its conference and reads that conference's course pk; it returns null
        // when no row matches, and the query helper is closed in the finally block whether or not
        // the query succeeds.
        JdbcQueryHelper uid = new JdbcQueryHelper(
            "select crsmain_pk1 from conference_main cm join " +
            "forum_main f on f.confmain_pk1 = cm.pk1 where f.pk1 =?");
        uid.setId(1, forumId);
        try
        {
            uid.executeQuery();
            if(!uid.next())
                return null;
            else
                return uid.getId(1, Course.DATA_TYPE);
        }
        finally
        {
            uid.close();
        }
    }

	
	/**
	 * Takes the group from the forum's conference when a forum is given and returns false for a
	 * non-group forum. With a null forum it uses the group of the current context instead. Both
	 * the group id and the membership's user id must be valid pk ids before the membership lookup
	 * runs.
	 */
	public boolean isUserInGroup(Forum f, CourseMembership cm)
	{
		Id g_id = null;		
		
		if (null != f)
		{
			g_id = getGroupId(f);
			if(g_id == null)
				return false;
		}
		else{
			Context ctx = ContextManagerFactory.getInstance().getContext();
			g_id = ctx.getGroup().getId();
		}
		if(!Id.isValidPkId(g_id))
			return false;
		
		if (cm != null && Id.isValidPkId(cm.getUserId()))
		{
			try
	        {
	            GroupMembershipDbLoader gm_loader = GroupMembershipDbLoader.Default.getInstance();
	            GroupMembership gm = gm_loader.loadByGroupAndUserId(g_id, cm.getUserId());
	            // Any membership row counts, whatever its other fields hold.
	            if(gm == null)
	            	return false;
	            else
	                return true;
	
	        }
	        catch (KeyNotFoundException ke)
	        {
	            // A missing row is an ordinary "not a member"; other persistence errors are logged
	            // and also give false.
	            return false;
	        }
	        catch (PersistenceException e)
	        {
	            LogServiceFactory.getInstance().logError("Error loading object from database.", e);
	            return false;
	        }
		}
		
		return false;
	}
	
	/**
	 * Only the group id is checked for null; userId is passed to the loader as given, and the
	 * failure handling matches the overload above.
	 */
	public boolean isUserInGroup(Id groupId, Id userId){
		
		if(groupId == null)
			return false;
		
		try
        {
            GroupMembershipDbLoader gm_loader = GroupMembershipDbLoader.Default.getInstance();
            GroupMembership gm = gm_loader.loadByGroupAndUserId(groupId, userId);
            if(gm == null)
            	return false;
            else
                return true;

        }
        catch (KeyNotFoundException ke)
        {
            return false;
        }
        catch (PersistenceException e)
        {
            LogServiceFactory.getInstance().logError("Error loading object from database.", e);
            return false;
        }		
		
	}
    
    /**
     * The whole copy, including the choice of full copy, alignments and the new name, is done by
     * the loader's forumSingleCopy.
     */
    public Id copy(Id s_forum_id, Id t_conference_id, boolean ifCopyAll, boolean copyAlignments, String session_id, String forum_name)
            throws PersistenceException
    {
        return ForumDbLoader.Default.getInstance().forumSingleCopy(s_forum_id, t_conference_id, ifCopyAll, copyAlignments, session_id, forum_name);
    }

    @Override
    public List<Conference> loadMessageCount(Id forum_id,Id thread_id) throws PersistenceException {
    	return ForumDbLoader.Default.getInstance().MsgCountByForumIdOrThreadId(forum_id,thread_id);
    }

	@Override
	public List<Tag> loadForumMessageTags(Id forumId)
	{
		return new MessageTagDAO().loadTagsByForumId(forumId);
	}

    /**
     * Load all users who are subscribed to the thread in which this top message exists.
     */
    private List<UserEmailView> loadUsersSubscribedToThread(Id topMessageInThreadId) {
        List<UserEmailView> userList = new ArrayList<UserEmailView>();

        try {
            List<UserMsgState> umsList = UserMsgStateDbLoader.Default.getInstance().loadSubscribedByMsgMainId(topMessageInThreadId);
            for(int i=0; i< umsList.size(); i++) {
                UserMsgState ums = umsList.get(i);
                userList.add(new UserEmailView(ums.getUser()));
            }
        } catch (Exception e1) {
            LogServiceFactory.getInstance().logInfo("user message states could not be loaded for message " + topMessageInThreadId.toExternalString(), e1);
        }

        return userList;
    }

    /**
     * Load all users who are subscribed to the given forum.
     */
    private List<UserEmailView> loadUsersSubscribedToForum(Id forumId) {
        List<UserEmailView> userList = new ArrayList<UserEmailView>();

        try {
            List<UserForumSettings> umsList = UserForumSettingsDbLoader.Default.getInstance().loadSubscribedByForumId(forumId);
            for(int i=0; i< umsList.size(); i++) {
                UserForumSettings ums = umsList.get(i);
                User user = ums.getUser();
                userList.add(new UserEmailView(user));
            }
        } catch (Exception e1) {
            LogServiceFactory.getInstance().logInfo("user message states could not be loaded for forum " + forumId.toExternalString(), e1);
        }

        return userList;
    }

    /**
     * Internal use method for creating an email.
     *
     * @param subscribers  List of UserEmailView objects who will be receiving the email
     * @param emailUrl  URL for the post
     * @param forum  Forum the post is contained in
     * @param message  Message the post is contained in
     * @param course  Course the post is contained in
     * @param resolvedText  Final URL verified text.
     * @param attFiles  List of File objects that will be attached to the email.
     * @throws KeyNotFoundException
     * @throws PersistenceException
     */
    private BbMail createEmail(List<UserEmailView> subscribers, String emailUrl, Forum forum, Message message, Course course, String resolvedText, File []attFiles)
          throws KeyNotFoundException, PersistenceException {

        ForumProperties fp = forum.getProperties();
        String forumTitle = forum.getTitle();
        String prefixSubject = forumTitle;

        String toAlias="";
        BbResourceBundle dbBundle = BundleManagerFactory.getInstance().getBundle("discussion_board");

        if(null!=course) {
            prefixSubject = dbBundle.getString("subscription.mail.prefix", prefixSubject, course.getTitle());
            toAlias = course.getCourseId();
        } else {
            toAlias = dbBundle.getString("subscription.mail.alias");
        }

        String subject = dbBundle.getString("subscription.mail.subject", prefixSubject, message.getSubject());

        String footer = "";
        User manager = UserDbLoader.Default.getInstance().loadByUserName("administrator");

        BbMail subMail = BbMailManagerFactory.getInstance().createMessage();
        subMail.setFrom(manager);
        subMail.addBccUsers(subscribers);
        subMail.setRecipientAlias(toAlias);
        subMail.setIncludeAliasInSubject(false);
        subMail.setSubject(subject);
        subMail.doNotBccSender();

        // A full-message email carries the poster's name, the link, the text and the attachments;
        // otherwise a short notice with the link and a footer is sent.
        if(fp.getIncludeMessageInSubscription()) {

            String body = dbBundle.getString("subscription.mail.bodyContained", message.getPostedName(), emailUrl);
            FormattedText msgBody = message.getBody();

            // Text is added only when the message body has text. resolvedText then takes the place
            // of the raw body, so an empty body with a non-empty resolvedText adds nothing.
            if(null != msgBody && msgBody.getText().length() > 0) {
                if(StringUtil.notEmpty(resolvedText))
                    body += "\n\n" + resolvedText;
                else
                    body += "\n\n" + msgBody.getText();
            }
            
            // Attachment failures are logged and the email is still sent without the rest of the
            // files; the catch covers the whole loop, so files after the failing one are skipped.
            try{
            	//add embedded files
                if( attFiles != null && attFiles.length > 0){
                	for (File f : attFiles){
                		subMail.addAttachment(f.getAbsolutePath(), f.getName());
                	}
                }          	
            }
            catch(Exception e){
                LogServiceFactory.getInstance().logError("Could not attach VTBE embedded files and the attached file for message to subscription email.", e);
            }

            subMail.setBody(body);
        } else {
            String body = dbBundle.getString("subscription.mail.body", message.getPostedName(), forumTitle, message.getSubject());
            footer = dbBundle.getString("subscription.mail.footer");

            body += "\n\n" + emailUrl + "\n\n" + footer;
            subMail.setBody(body);
        }
        return subMail;
    }


    /**
     * Creates, but does not send, the subscription email for a message in a forum.
     * Returns null when there are no subscribers.
     */
    protected BbMail prepareSubscriptionEmails(String emailUrl, Message message, Forum forum, Course course, String resolvedText, File []attFiles, List<UserEmailView> subscribers)
          throws KeyNotFoundException, PersistenceException {
        BbMail subMail = null;
       
        // An empty subscriber list gives null, which sendSubscriptionEmails treats as nothing to
        // send.
        if(subscribers.size()>0) {
            subMail = createEmail(subscribers, emailUrl, forum, message, course, resolvedText, attFiles);
        }

        return subMail;
    }

    /**
     * Get the list of subscribers who will be receiving the email.
     */
    public List<UserEmailView> getSubscribers(Forum forum, Message replyMessage) throws KeyNotFoundException, PersistenceException {
        // Returns an empty list for a null forum or message, and for a message that is not
        // PUBLISHED.
        List<UserEmailView> subscribers = new ArrayList<UserEmailView>();
        if(null==forum || null==replyMessage)
            return subscribers;

        // don't send if not published.
        if(!replyMessage.getLifecycle().equals(Message.MessageLifecycle.PUBLISHED))
            return subscribers;

        // Loads missing properties and stores them on the forum. This is what lets createEmail
        // read forum.getProperties() later for the same Forum object.
        ForumProperties fp = forum.getProperties();
        if(null==fp) {
            fp = loadPropertiesById(forum.getId());
            forum.setProperties(fp);
        }

        // No de-duplication is done here: a user subscribed to both the forum and the thread
        // appears twice in the list.
        if(null!=fp && fp.getAllowForumSubscribe())
            subscribers.addAll(loadUsersSubscribedToForum(forum.getId()));

        // get top message to make sure to use it rather than the reply itself.
        if(null!=fp && fp.getAllowThreadSubscribe()) {
            MessageManager m = MessageManagerFactory.getMessageManagerInstance();
            // Thread subscriptions hang off the thread's top message, so a reply at any depth
            // notifies that thread's subscribers.
            Message topThread = m.loadTopThreadByMessage(replyMessage);
            subscribers.addAll(loadUsersSubscribedToThread(topThread.getId()));
        }

        return subscribers;
    }

    /**
     * Sends subscription emails, using the course from the current context.
     */
    public void sendSubscriptionEmails(String emailUrl, Message replyMessage, Forum forum, String resolvedText, File []attFiles, List<UserEmailView> subscribers) {
        // The course comes from the current context and may be null, in which case the email uses
        // the bundle alias and no course prefix.
        Course course = ContextManagerFactory.getInstance().getContext().getCourse();
        sendSubscriptionEmails(emailUrl, replyMessage, forum, resolvedText, attFiles, subscribers, course);
    }

    /**
     * Sends subscription emails.
     */
    public void sendSubscriptionEmails(String emailUrl, Message replyMessage, Forum forum, String resolvedText, File []attFiles, List<UserEmailView> subscribers, Course course) {
        // Any failure while building or sending is rethrown as DiscussionboardException with a
        // localized message. Because the method declares no checked exceptions, that exception
        // type must be unchecked.
        try {
            BbMail subMail = prepareSubscriptionEmails(emailUrl, replyMessage, forum, 
            		course, resolvedText, attFiles, subscribers);

            if(null != subMail) {
                subMail.send();
            }
        } catch ( Exception e) {
            BbResourceBundle dbBundle = BundleManagerFactory.getInstance().getBundle("discussion_board");
            throw new DiscussionboardException(dbBundle.getString("subscription.mail.error"), e);
        }
    }


    public void publishQueuedMsgs(Forum forum)
        throws PersistenceException
    {
        ForumDbPersister.Default.getInstance().publishQueuedMessages(forum);
    }
    
    /**
     * Checks for published top messages by the user; results are cached per forum in the context.
     */
    public boolean hasUserPosted(Forum f, Id userId)
        throws PersistenceException
    {
        Id forumId = f.getId();
        Context ctx = ContextManagerFactory.getInstance().getContext();
        // The cache lives in the context, so it lasts only as long as that context. It is kept per
        // user and keyed by forum id.
        Hashtable<Id, Boolean> checkedForums = (Hashtable<Id, Boolean>)ctx.getAttribute(FORUM_MANAGER_IMPL_HAS_USER_POSTED + "." + userId);
        // A cached Boolean for this forum ends the call; a table that exists but has no entry for
        // this forum falls through to the count.
        if(checkedForums != null)
        {
            Boolean res = checkedForums.get(forumId);
            if(res != null)
                return res;
        }else
        {
            checkedForums = new Hashtable<Id, Boolean>();
            ctx.setAttribute(FORUM_MANAGER_IMPL_HAS_USER_POSTED + "." + userId, checkedForums);
        }
        int postedTopMessagesCount = MessageDbLoader.Default.getInstance().
            loadTopCountByForumIdAndUsrIdAndLifeCycle(forumId, userId, Message.MessageLifecycle.PUBLISHED);
            Boolean res = Boolean.valueOf(postedTopMessagesCount > 0);
        checkedForums.put(forumId, res);
        return res;
    }

    public List<Message> getDraftAndReturnedMessages(Forum f, Id userId)
        throws PersistenceException
    {
        // Returns top-level messages in DRAFT or REJECTED state. When the loader throws
        // KeyNotFoundException the result is null rather than an empty list, so callers must
        // handle null.
        List<Message> messages = null;
        List<Message.MessageLifecycle> lifeCycles = new ArrayList<Message.MessageLifecycle>();
        lifeCycles.add(Message.MessageLifecycle.DRAFT);
        lifeCycles.add(Message.MessageLifecycle.REJECTED);
        try
        {
            messages = MessageDbLoader.Default.getInstance().loadTopByForumIdAndUsrIdAndLifeCycle(f.getId(), userId, lifeCycles);
        }
        catch (KeyNotFoundException kne) 
        {
            //e.g. In case of nothing matching this forum Id and userId.
        }
        return messages;
    }
    public int getQueuedMessageCount(Forum f, Id userId) 
        throws PersistenceException
    {
        // Counts top-level messages waiting in MODQUEUE, not published ones.
        int postedTopMessagesCount = MessageDbLoader.Default.getInstance().
            loadTopCountByForumIdAndUsrIdAndLifeCycle(f.getId(), userId, Message.MessageLifecycle.MODQUEUE);
        return postedTopMessagesCount;
    }

	public List<Id> getSubscriberIdsWithoutTopPost(Id forum_id, Id message_id,
			Id course_id) throws PersistenceException 
	{
		// Returns null rather than an empty list when the loader throws KeyNotFoundException.
		try{
		return ForumDbLoader.Default.getInstance().loadSubscriberIdsWithoutTopPost(forum_id, message_id, course_id);
		}
        catch (KeyNotFoundException e)
        {
            return null;
        }
	}
	
	public int getThreadCounts(Forum f) throws PersistenceException
	{
		return MessageDbLoader.Default.getInstance().loadThreadCountsByForumId(f.getId());
	}
	
    /**
     * Same as update(Forum) but on the caller's connection; it also skips resource link
     * registration.
     */
    public void update(Forum forum, java.sql.Connection con)
            throws PersistenceException, ValidationException
    {
        ForumDbPersister.Default.getInstance().persist(forum, con);
    }
    
    /**
     * Lists ids depth first: each top-level message is followed by all of its replies, so a top
     * message A with reply B, which has its own reply C, gives [A, B, C].
     */
    private List<Id> getForumMessageIds(Id forumId) throws KeyNotFoundException, PersistenceException
    {
        MessageDbLoader mdl = MessageDbLoader.Default.getInstance();
        List<Message> msgs = mdl.loadByForumId(forumId, null, true, false);
        List<Id> msgIds = new ArrayList<Id>();
        if(null != msgs)
        {
            for(Message msg : msgs)
            {
                msgIds.add(msg.getId());
                msgIds.addAll(getForumResponseMessageIds(msg));
            }
        }
        return msgIds;
    }
    
    /**
     * Recurses through the responses already loaded on the message, issuing no further queries. A
     * null response list ends that branch.
     */
    private List<Id> getForumResponseMessageIds(Message msg)
    {
        List<Message> responses = msg.getResponses();
        List<Id> msgIds = new ArrayList<Id>();
        if(null != responses)
        {
            for(Message resp : responses)
            {
                msgIds.add(resp.getId());
                msgIds.addAll(getForumResponseMessageIds(resp));
            }
        }
        return msgIds;
    }

    /**
     * A persistence error is logged and treated as unavailable, so callers get false instead of an
     * exception.
     */
    public boolean isForumAvailableByUser(Id forumId, Id userId)
    {
        try
        {
            ForumDbLoader fd = ForumDbLoader.Default.getInstance();
            return fd.isForumAvailableByUser(forumId, userId);
        }
        catch (PersistenceException e)
        {
            LogServiceFactory.getInstance().logError("Failed to load forum info", e);
            return false;
        }
    }

    /**
     * The MANAGER role grants access without checking availability. Every other role, and a null
     * role, depends on isForumAvailableByUser, which also returns false on a database error.
     */
    public boolean canUserAccessForumBasedOnRoleAndAvailability(Id forumId, Id userId, UserForumSettings.ForumRole role)
    {
        boolean isForumAvailable = false;
        if(role == UserForumSettings.ForumRole.MANAGER)
        {
            // by default manager should be able to access forum, based on role.
            isForumAvailable = true;
        }
        else
        {
            // otherwise access depends on the availability of the forum for the user.
            isForumAvailable = isForumAvailableByUser(forumId, userId);
        }
        return isForumAvailable;
    }

}
