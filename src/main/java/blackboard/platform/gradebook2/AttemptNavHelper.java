package blackboard.platform.gradebook2;

import blackboard.data.gradebook.impl.Attempt;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.platform.gradebook2.impl.AttemptDAO;
import blackboard.platform.gradebook2.impl.AttemptStagedGradingDAO;
import blackboard.platform.gradebook2.impl.GradeDetailDAO;
import blackboard.platform.gradebook2.impl.GradingQueueAttemptDAO;
import blackboard.platform.gradebook2.impl.GroupAttemptDAO;
import blackboard.platform.gradebook2.impl.GroupAttemptStagedGradingDAO;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.session.BbSession;
import blackboard.platform.session.BbSessionManagerServiceFactory;
import blackboard.util.BundleUtil;
import blackboard.util.CdnUtil;
import blackboard.util.RequestUtil;
import blackboard.util.StringUtil;
import blackboard.util.TextFormat;
import blackboard.util.URLUTF8Encoder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
* <p>This helper class carries all the necessary logic and functions to
* generate navigation urls between grading attempts.
* Data will be passed along with a set of keys such as sequenceId, currentAttemptIndex, 
* anonymousMode and groupAttemptId within the request and are expected in navigation
* urls.</p>
*/
public class AttemptNavHelper
{
    public static final String NUM_ATTEMPTS = "numAttempts";
    public static final String SEQUENCE_ID = "sequenceId";
    public static final String ATTEMPT_STATUS = "status";
    public static final String ATTEMPT_ID = "attempt_id";
    public static final String GROUP_ATTEMPT_ID = "groupAttemptId";
    public static final String CURRENT_ATTEMPT_INDEX = "currentAttemptIndex";
    public static final String VIEW_INFO = "viewInfo";
    public static final String SINGLE_ATTEMPT = "singleAttempt";
    public static final String ANONYMOUS_MODE = "anonymousMode";
    private static final String COURSE_MEMBERSHIP_ID = "courseMembershipId";
    private static final String ITEM_ID = "itemId";
    private static final String BASE_GRADING_URL = "/webapps/gradebook/do/instructor/performGrading?course_id=";
    private static final String NEEDS_GRADING_IMG_SRC = "/images/ci/gradebook/needs_grading.png";
    private static final String IN_PROGRESS_IMG_SRC = "/images/ci/gradebook/grading_in_progress.png";
    private static final String COMPLETED_IMG_SRC = "/images/ci/gradebook/grade_completed.png";
    private static final String DOES_NOT_CONTRIBUTE_IMG_SRC = "/images/ci/gradebook/grade_does_not_contribute.png";
    private static final String NEEDS_GRADING_STATUS = "gradebook.needs_grading";
    private static final String IN_PROGRESS_STATUS = "gradebook.in_progress";
    private static final String COMPLETED_STATUS = "gradebook.completed";
    private static final String ATTEMPT_NAV_CONTROLLER_CURRENT_USER_INFO_MAP_CACHE = "attempt_nav_controller_current_user_map";
    private static final String CURRENT_USER_INFO_MAP_KEY_PREFIX_USR = "U";
    private static final String CURRENT_USER_INFO_MAP_KEY_PREFIX_GRP = "G";
    private static final String CURRENT_USER_INFO_MAP_KEY_PREFIX_USER_INFO = "CUI_";
    private static final String CURRENT_USER_INFO_MAP_KEY_PREFIX_USER_NAME = "CUN_";
    private static final String CURRENT_USER_INFO_MAP_KEY_PREFIX_USER_ANONYMOUS = "A_";
    private static final String DELIMITER_BETWEEN_PAIRS = "&comma;";
    private static final String DELIMITER_BETWEEN_PAIR = "&colon;";
    
    public static String getDisplayAttemptStatus(String attemptId, String groupAttemptId)
    {
    	boolean countsTowardGrade = true;
    	String key;
    	// A group attempt id takes precedence over an attempt id. With neither, the status falls
    	// back to needs grading. Any failure while loading the attempt is rethrown unchecked, and
    	// the cause is not attached.
    	if(StringUtil.notEmpty(groupAttemptId))
		{
    		try
    		{
				GroupAttempt groupAttempt = GroupAttemptDAO.get().getAttemptWithCountsTowardGrade(Id.generateId(GroupAttempt.DATA_TYPE, groupAttemptId));
				// Under delegated grading the method can return an empty string before any image
				// is built, so callers must accept an empty status.
				if(groupAttempt.getGradebookItem().isDelegatedGrading())
				{
					// with delegated group grading the status is left empty depending on the staged grades
					GroupAttemptStagedGradingDAO stagedGradingDao = GroupAttemptStagedGradingDAO.get();
					List<GroupAttemptStagedGrading> list = stagedGradingDao.loadByGroupAttemptId(groupAttempt.getId());
					if(hasNoStagedGrade(list))
					{
						return "";
					}
				}
				countsTowardGrade = groupAttempt.isCountsTowardGrade();
				key = groupAttempt.getStatus().getBundleKey();
    		}
			catch (Exception e)
			{
				throw new RuntimeException("Cannot get GroupAttempt for id: " + groupAttemptId);
			}
		}
    	else if(StringUtil.notEmpty(attemptId))
		{
    		try
    		{
    			AttemptDetail attempt = AttemptDAO.get().getAttemptWithCountsTowardGrade(Id.generateId(AttemptDetail.DATA_TYPE, attemptId));
    			
				if(attempt.getGradebookItem().isDelegatedGrading())
				{
					// with delegated grading the status is left empty depending on the staged grades
					AttemptStagedGradingDAO stagedGradingDao = AttemptStagedGradingDAO.get();
					List<AttemptStagedGrading> list = stagedGradingDao.loadByAttemptId(attempt.getId());
					
					if(hasNoStagedGrade(list))
					{
						return "";
					}
				}
				
				countsTowardGrade = attempt.isCountsTowardGrade();
				key = attempt.getStatus().getBundleKey();
    		}
			catch (Exception e)
			{
				throw new RuntimeException("Cannot get Attempt for id: " + attemptId);
			}
		} 
    	else
		{
			key = NEEDS_GRADING_STATUS;
		}
		
		String status = BundleUtil.getMessage("gradebook2", key);
		
		//set the status using images that are used by other CP pages to avoid extra links
		String imgSrc = null;
		if (NEEDS_GRADING_STATUS.equals(key))
		{
			imgSrc = CdnUtil.getCdnURL(NEEDS_GRADING_IMG_SRC);
		}
		else if (COMPLETED_STATUS.equals(key))
		{
			imgSrc = CdnUtil.getCdnURL(COMPLETED_IMG_SRC);
		}
		else if (IN_PROGRESS_STATUS.equals(key))
		{
			imgSrc = CdnUtil.getCdnURL(IN_PROGRESS_IMG_SRC);
		}
		
		// Only the needs grading, completed and in-progress keys have an icon. Any other status
		// key is shown as its plain localized text.
		String displayStatus = imgSrc != null ? "<img alt='" + status + "' title='" + status + "' src='" + imgSrc + "'>" : status;
		
		// Attempts that do not count toward the grade get an extra icon appended after the status.
		if(!countsTowardGrade)
		{
			String alt =  TextFormat.escape(BundleUtil.getMessage("gradebook2", "grade.attempt.nonCountingAttempt"));
			displayStatus += "<img alt='" + alt + "' title='"+ alt + "' src='" + CdnUtil.getCdnURL(DOES_NOT_CONTRIBUTE_IMG_SRC) + "'>";
		}
		return displayStatus;
    }
    
    /**
     * Accepts a raw list because group and attempt staged gradings share only BaseStagedGrading.
     * Every element must be of that type or the cast throws. An empty list returns true.
     */
    private static boolean hasNoStagedGrade(List<?> stagedGradingList){
    	for(Object stageGrading: stagedGradingList){
    		BaseStagedGrading baseStageGrading = (BaseStagedGrading) stageGrading;
    		if(StringUtil.notEmpty(baseStageGrading.getGrade())){
    			return false;
    		}
    	}
    	return true;
    }

    public static String getGradingUrl(HttpServletRequest request)
    {
    	StringBuilder sb = new StringBuilder();
    	// The course id is passed through Id.stringToString and is not URL-encoded, while
    	// sequenceId is encoded.
    	sb.append("/webapps/gradebook/do/instructor/performGrading?course_id=").append(Id.stringToString(request.getParameter("course_id")));
    	String sequenceId = request.getParameter(SEQUENCE_ID);
    	
    	if(StringUtil.notEmpty(sequenceId))
    	{
    		sb.append("&").append(SEQUENCE_ID).append("=").append(URLUTF8Encoder.encode(sequenceId));
    	}
    	return sb.toString();
    }
    
    /**
     * Generate single attempt grading URL
     * @param courseId
     * @param attemptId
     * @return String
     */
    public static String getAttemptGradingUrl(Id courseId, Id attemptId)
    {
    	StringBuilder sb = new StringBuilder();
    	sb.append(getGradingUrl(courseId));
    	sb.append("&").append(ATTEMPT_ID).append("=").append(attemptId.toExternalString());
    	
		try
		{
			AttemptDetail attempt = AttemptDAO.get().loadById(attemptId);
			GradeDetail gradeDetail = GradeDetailDAO.get().loadById(attempt.getGradeId());
			
			sb.append("&").append(COURSE_MEMBERSHIP_ID).append("=");
			sb.append(gradeDetail.getCourseUserId().toExternalString());
			sb.append("&").append(ITEM_ID).append("=");
			sb.append(gradeDetail.getGradableItem().getId().toExternalString());
			sb.append("&").append(ATTEMPT_STATUS).append("=").append(attempt.getStatus());
			
			return sb.toString();
		}
		catch (Exception e)
		{
			throw new RuntimeException("Failed to generate attempt grading url", e);
		}
    }
    
    /**
     * Generate group attempt grading URL
     * @param courseId
     * @param attempt
     * @param groupAttemptId
     * @return String
     */
    public static String getGroupAttemptGradingUrl(Id courseId, AttemptDetail attempt, Id groupAttemptId)
    {
    	StringBuilder sb = new StringBuilder();
    	sb.append(getGradingUrl(courseId));
    	sb.append("&").append(GROUP_ATTEMPT_ID).append("=").append(groupAttemptId.toExternalString());
    	
		try
		{
			GradeDetail gradeDetail = GradeDetailDAO.get().loadById(attempt.getGradeId());
			sb.append("&").append(COURSE_MEMBERSHIP_ID).append("=");
			sb.append(gradeDetail.getCourseUserId().toExternalString());
			
			sb.append("&").append(ITEM_ID).append("=");
			sb.append(gradeDetail.getGradableItem().getId().toExternalString());
			

			
			return sb.toString();
		}
		catch (Exception e)
		{
			throw new RuntimeException("Failed to generate group attempt grading url", e);
		}
    }
    
    /**
     * Get the grading URL.
     * @param courseId
     * @return
     */
    private static String getGradingUrl(Id courseId)
    {
 	    BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("gradebook2");
 	    String cancelGradeUrl = "/webapps/gradebook/do/instructor/viewNeedsGrading?course_id=" + courseId.toExternalString();
    	StringBuilder sb = new StringBuilder();
    	sb.append(BASE_GRADING_URL).append(courseId.toExternalString());
    	sb.append("&source=cp_gradebook_needs_grading");
    	sb.append("&cancelGradeUrl=").append(URLUTF8Encoder.encode(cancelGradeUrl));
    	sb.append("&mode=invokeFromGradeDetails");
    	sb.append("&viewInfo=").append(URLUTF8Encoder.encode(bundle.getString("needsGrading.page.title")));

    	return sb.toString();
    }
    
    /**
     * Update nav url by retaining the previous attempt nav attributes.
     * <b>Note</b>, the attributes are only retained when <b>SEQUENCE_ID</b> is present in the request;
     * otherwise the base url is returned unchanged.
     */
    public static String retainAttemptNavAttributes(HttpServletRequest request, String baseUrl)
    {
    	String sequenceId = request.getParameter(SEQUENCE_ID);
    	
    	// without a sequence id there is nothing to retain, return the base url
        if(StringUtil.isEmpty(sequenceId))
        {
        	return baseUrl;
        }
    	
    	String attemptId = request.getParameter(ATTEMPT_ID);
    	String groupAttemptId = request.getParameter(GROUP_ATTEMPT_ID);
    	String numAttempts = request.getParameter(NUM_ATTEMPTS);
    	String currentAttemptIndex = request.getParameter(CURRENT_ATTEMPT_INDEX);
    	String viewInfo = request.getParameter(VIEW_INFO);
    	String singleAttempt = request.getParameter(SINGLE_ATTEMPT);
    	// A missing or non-"true" value gives false, so anonymousMode is always written to the URL
    	// as true or false.
    	boolean anonymousMode = Boolean.parseBoolean(request.getParameter(ANONYMOUS_MODE));
    	
    	StringBuilder url = new StringBuilder(baseUrl);
    	if (StringUtil.notEmpty(attemptId))
		{
    		url.append("&").append(ATTEMPT_ID).append("=").append(URLUTF8Encoder.encode(attemptId));
		}
		
    	if (StringUtil.notEmpty(groupAttemptId))
		{
    		url.append("&").append(GROUP_ATTEMPT_ID).append("=").append(URLUTF8Encoder.encode(groupAttemptId));
		}
		
    	if(StringUtil.notEmpty(singleAttempt))
		{
    		url.append("&").append(SINGLE_ATTEMPT).append("=").append(URLUTF8Encoder.encode(singleAttempt));
		}
		
    	url.append("&").append(ANONYMOUS_MODE).append("=").append(anonymousMode);
    	// Unlike the optional parameters above, these are always appended. String.valueOf turns a
    	// missing parameter into the text "null", which is then carried forward.
    	url.append("&").append(NUM_ATTEMPTS).append("=").append(URLUTF8Encoder.encode(String.valueOf(numAttempts)));
    	url.append("&").append(CURRENT_ATTEMPT_INDEX).append("=").append(URLUTF8Encoder.encode(String.valueOf(currentAttemptIndex)));
    	url.append("&").append(VIEW_INFO).append("=").append(URLUTF8Encoder.encode(viewInfo));
    	url.append("&").append(SEQUENCE_ID).append("=").append(URLUTF8Encoder.encode(sequenceId));
    	
    	return url.toString();
    }
    
    /**
     * Load the "Current Attempt Info" and cache it into Session to reduce DB call
     * 
     * @param request
     * @param vo
     * @param currentAttemptIndex
     * @param anonymousMode
     */
    public static void loadCurrentUserInfo(HttpServletRequest request, GradingQueueAttemptVO vo, int currentAttemptIndex, Boolean anonymousMode)
    {
    	loadCurrentUserInfo(request, true, vo, Integer.valueOf(currentAttemptIndex), anonymousMode, null); //for "Current Attempt Info"
    	loadCurrentUserInfo(request, false, vo, Integer.valueOf(currentAttemptIndex), anonymousMode, null); // for "Current User Info"
    }
    
    /**
     * Load the "Current Attempt Info" using given info and cache it into Session to reduce DB call
     * 
     * @param request
     * @param userInfoOverride
     */
    public static void loadCurrentUserInfo(HttpServletRequest request, String userInfoOverride)
    {
    	loadCurrentUserInfo(request, true, null, null, null, userInfoOverride); //for "Current Attempt Info"
    	loadCurrentUserInfo(request, false, null, null, null, userInfoOverride); // for "Current User Info"
    }
    
    /**
     * Load the "Current Attempt Info" or the "Current User Info" given info and cache it into Session to reduce DB call.
     * If either the userInfoOverride is passed in or the vo is given, then we got enough info to update the same in the cache.
     * 
     * @param request
     * @param withAttemptInfo
     * @param vo
     * @param currentAttemptIndex
     * @param anonymousMode
     * @param userInfoOverride
     * @return
     */
    private static String loadCurrentUserInfo(HttpServletRequest request, boolean withAttemptInfo, GradingQueueAttemptVO vo, Integer currentAttemptIndex, Boolean anonymousMode, String userInfoOverride)
    {
    	String currentUserInfoStr = "";
    	try
    	{
    		// With an override the vo, index and mode arguments are not used. The ids and the mode
    		// are read from the request instead, so the cache key matches the one
    		// getCurrentUserInfo builds for the same request.
    		if(null != userInfoOverride)
    		{
    			Id attemptId = RequestUtil.getIdParameter(request, Attempt.DATA_TYPE, ATTEMPT_ID);
    			Id groupAttemptId = RequestUtil.getIdParameter(request, GroupAttempt.DATA_TYPE, GROUP_ATTEMPT_ID);
    			anonymousMode = Boolean.parseBoolean(request.getParameter(ANONYMOUS_MODE));
    			updateCurrentUserInfoMapCache(request, attemptId, groupAttemptId, userInfoOverride, withAttemptInfo, anonymousMode);
    			return userInfoOverride;
    		}
    		
    		// Anonymous grading is supported and anonymous mode is on, but the item itself is not
    		// anonymous, so names are hidden with the "hideusernames" wording. The order of the
    		// checks matters, because the next branch would also match this case.
    		// currentAttemptIndex is zero-based and is shown as index + 1. It and anonymousMode
    		// must be non-null when vo is given, or unboxing throws.
    		if(vo.supportsAnonymousGrading() && anonymousMode && !vo.isAnonymousInd())
    		{
    			String key = (vo.getGroupAttemptId() == null ? "attempt.nav.jump.to.user.hideusernames.student" : "attempt.nav.jump.to.user.hideusernames.group");
    			currentUserInfoStr = BundleUtil.getFormattedMessage("gradebook2",
    					key, currentAttemptIndex + 1);
    		}
    		else if(vo.supportsAnonymousGrading() && (anonymousMode || vo.isAnonymousInd()))
    		{
    			String key = (vo.getGroupAttemptId() == null ? "attempt.nav.jump.to.user.anonymous.student" : "attempt.nav.jump.to.user.anonymous.group");
    			currentUserInfoStr = BundleUtil.getFormattedMessage("gradebook2",
    					key, currentAttemptIndex + 1);
    		}
    		else
    		{
    			if (withAttemptInfo)
    			{
    				currentUserInfoStr = vo.getFullName() + " " + vo.getUserAttemptInfo();
    			} 
    			else
    			{
    				currentUserInfoStr = vo.getFullName();
    			}
    		}
    		
    		updateCurrentUserInfoMapCache(request, vo.getAttemptId(), vo.getGroupAttemptId(), currentUserInfoStr, withAttemptInfo, anonymousMode);
    	}
    	catch (PersistenceException e)
    	{
    		// Cache failures are only logged. The computed text is still returned, so the display
    		// works without the session cache.
    		LogServiceFactory.getInstance().logError("Failed updating the current user info", e);
    	}
    	return currentUserInfoStr;
    }
    
    /**
     * Returns the current user info retrieved from cache
     * 
     * @param request
     * @param attemptId
     * @param groupAttemptId
     * @param withAttemptInfo
     * @return
     * @throws PersistenceException
     */
	private static String loadCurrentUserInfoFromMapCache(HttpServletRequest request, Id attemptId, Id groupAttemptId, boolean withAttemptInfo, Boolean anonymousMode)
    	throws PersistenceException
    {
    	BbSession bbSession = BbSessionManagerServiceFactory.getInstance().getSession(request);
    	String mapCachedStr = bbSession.getGlobalKey(ATTEMPT_NAV_CONTROLLER_CURRENT_USER_INFO_MAP_CACHE);
    	Map<String, String> mapCached = stringToMap(mapCachedStr);
    	String userInfo = mapCached.get(getCurrentUserInfoMapKey(attemptId, groupAttemptId,
    			withAttemptInfo, anonymousMode));
    	return userInfo;
    }
    
    /**
     * Updates the userInfo in cache for Attempt or GroupAttempt.
     * The user info is stored under keys such as:
     *   - CUI_U&lt;attemptId&gt; = "Current Attempt Info" for the attempt
     *   - CUN_G&lt;groupAttemptId&gt; = "Current User Info" for the group attempt
     * with A_ inserted after the prefix in anonymous mode.
     * @param request
     * @param attemptId
     * @param groupAttemptId
     * @param currentUserInfoStr
     * @throws PersistenceException
     */
    private static void updateCurrentUserInfoMapCache(HttpServletRequest request, Id attemptId,
    	Id groupAttemptId, String currentUserInfoStr, boolean withAttemptInfo, Boolean anonymousMode)
    	throws PersistenceException
    {	
    	BbSession bbSession = BbSessionManagerServiceFactory.getInstance().getSession(request);
    	Map<String, String> mapCached = stringToMap(bbSession.getGlobalKey(ATTEMPT_NAV_CONTROLLER_CURRENT_USER_INFO_MAP_CACHE));
    	mapCached.put(getCurrentUserInfoMapKey(attemptId, groupAttemptId,
    			withAttemptInfo, anonymousMode),
        		currentUserInfoStr);
    	
    	// also store the info under the key without attemptId and groupAttemptId
    	if(null != attemptId || null != groupAttemptId)
    	{
	    	mapCached.put(getCurrentUserInfoMapKey(null, null,
	    			withAttemptInfo, anonymousMode),
	        		currentUserInfoStr);
    	}
    	bbSession.setGlobalKey(ATTEMPT_NAV_CONTROLLER_CURRENT_USER_INFO_MAP_CACHE, mapToString(mapCached));
    }
    
    /**
     * Build a map from the given string produced by mapToString
     * @param string
     * @return
     */
    private static Map<String, String> stringToMap(String string)
    {
        Map<String, String> map = new HashMap<String, String>();
        String[] pairs = StringUtil.notEmpty(string) ? string.split(DELIMITER_BETWEEN_PAIRS) : new String[0];
        for (String pair : pairs)
        {
            String[] keyValue = pair.split(DELIMITER_BETWEEN_PAIR);
            map.put(keyValue[0], keyValue[1]);
        }
        return map;
    }
    
    /**
     * Build a string from the given map.
     * The output is a String like
     *    key1&amp;colon;value1&amp;comma;key2&amp;colon;value2&amp;comma;
     * @param map
     * @return
     */
    private static String mapToString(Map<String, String> map)
    {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : map.entrySet())
        {
            String key = entry.getKey();
            String value = entry.getValue();
            sb.append(key + DELIMITER_BETWEEN_PAIR + value + DELIMITER_BETWEEN_PAIRS);
        }
        
        return sb.toString();
    }
    
    /**
     * Returns the "Current Attempt Info", i.e. the user's name followed by the attempt info
     * 
     * @param request
     * @return
     * @throws Exception
     */
    public static String getCurrentUserInfoInclAttemptInfo(HttpServletRequest request)
    	throws Exception
    {
    	return getCurrentUserInfo(request, true);
    }
    
    /**
     * Returns the "Current User Info"
     * @param request
     * @return
     * @throws Exception
     */
    public static String getCurrentUserInfo(HttpServletRequest request)
    	throws Exception
    {
    	return getCurrentUserInfo(request, false);
    }
    
    /**
     * Returns "Current attempt Info" or "Current User Info" 
     * @param request
     * @param withAttemptInfo
     * @return
     * @throws Exception
     */
    private static String getCurrentUserInfo(HttpServletRequest request, boolean withAttemptInfo)
    	throws Exception
    {
    	Id attemptId = RequestUtil.getIdParameter(request, Attempt.DATA_TYPE, ATTEMPT_ID);
    	Id groupAttemptId = RequestUtil.getIdParameter(request, GroupAttempt.DATA_TYPE, GROUP_ATTEMPT_ID); 
    	boolean anonymousMode = Boolean.parseBoolean(request.getParameter(ANONYMOUS_MODE));
    	
    	// first attempt to get value from Session cache
    	String sessionInfo = loadCurrentUserInfoFromMapCache(request, attemptId, groupAttemptId, withAttemptInfo, anonymousMode);
    	if(StringUtil.notEmpty(sessionInfo))
    	{
    		return sessionInfo;
    	}
    	
    	// if no value in Session cache, fetch value from DB
    	GradingQueueAttemptVO vo = null;
    	// The attempt id takes precedence over the group attempt id when both parameters are
    	// present.
    	if (null != attemptId)
		{
    		vo = GradingQueueAttemptDAO.get().getByAttemptId(attemptId);
		}
		else if(null != groupAttemptId)
		{
			vo = GradingQueueAttemptDAO.get().getByGroupAttemptId(groupAttemptId);
		}
    	
    	// do nothing when both of them are null
    	// simple return empty string for current user info
    	if(vo == null)
    	{
    		return "";
    	}
    	
    	// if fetch value from DB, do sync and return
    	int currentAttemptIndex = RequestUtil.getIntParameter(request, CURRENT_ATTEMPT_INDEX);
    	return loadCurrentUserInfo(request, withAttemptInfo, vo, Integer.valueOf(currentAttemptIndex), Boolean.valueOf(anonymousMode), null);
    }
    
    /**
     * Creates the cache key for the "Current Attempt Info" or "Current User Info"
     * @param attemptId
     * @param groupAttemptId
     * @param withAttemptInfo
     * @return
     */
    private static String getCurrentUserInfoMapKey(Id attemptId, Id groupAttemptId, boolean withAttemptInfo, Boolean anonymousMode)
    {
    	String key = withAttemptInfo ? CURRENT_USER_INFO_MAP_KEY_PREFIX_USER_INFO : CURRENT_USER_INFO_MAP_KEY_PREFIX_USER_NAME;
    	
    	if(null == attemptId && null == groupAttemptId)
    	{
    		return key;
    	}
    	
    	if(null != anonymousMode && anonymousMode)
    	{
    		key += CURRENT_USER_INFO_MAP_KEY_PREFIX_USER_ANONYMOUS;
    	}
    	
    	if(null != attemptId)
    	{
    		key += CURRENT_USER_INFO_MAP_KEY_PREFIX_USR + attemptId.toExternalString();
    	}
    	else if(null != groupAttemptId)
    	{
    		key += CURRENT_USER_INFO_MAP_KEY_PREFIX_GRP + groupAttemptId.toExternalString();
    	}
    	return key;
    }
}
