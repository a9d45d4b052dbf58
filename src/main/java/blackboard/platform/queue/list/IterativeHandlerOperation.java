/*
 * Runs a queued bulk action over every row matched by a saved "select all" search. The task's
 * serialized argument map, built by createArgs, is read back in parseArgs; the search URL's query
 * parameters then become a user search, a course search or a course-membership select query, and a
 * subclass-supplied row handler is attached to that query to process each loaded row. The
 * protected isUserModifiable, isCourseModifiable, isEnrollModifiable and updateStatus helpers are
 * there for that per-row work, and updateStatus keeps the success and failure counts plus the red
 * failure details. execute ties these steps together in a fixed order, and getStatusDetail later
 * reports the counts against the item count recorded when the task was created.
 */
package blackboard.platform.queue.list;

import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.role.RoleUtil;
import blackboard.data.user.User;
import blackboard.db.DbUtil;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.SearchHelper;
import blackboard.persist.SearchOperator;
import blackboard.persist.course.CourseDbLoader;
import blackboard.persist.course.CourseSearch;
import blackboard.persist.course.impl.CourseDbMap;
import blackboard.persist.course.impl.CourseMembershipDbMap;
import blackboard.persist.impl.BaseSearch;
import blackboard.persist.impl.RowHandler;
import blackboard.persist.impl.SelectQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.mapping.FilteredDbObjectMap;
import blackboard.persist.user.UserDbLoader;
import blackboard.persist.user.UserSearch;
import blackboard.persist.user.impl.UserDbMap;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.intl.LocaleManagerFactory;
import blackboard.platform.queue.BaseQueuedOperation;
import blackboard.platform.queue.data.QueueTask;
import blackboard.platform.user.UserManager;
import blackboard.platform.user.UserManagerFactory;
import blackboard.util.BundleUtil;
import blackboard.util.ExceptionUtil;
import blackboard.util.ObjectSerializer;
import blackboard.util.StringUtil;
import blackboard.util.UrlUtil;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base class for queued operations that iterate over the results of a
 * "select all" user, course or enrollment search.
 * <p>
 * Subclasses supply the {@link RowHandler} applied to each loaded row through
 * {@link #getCustomizedRowHandler()}.
 */

@SuppressWarnings({"rawtypes", "unchecked"})
public abstract class IterativeHandlerOperation extends BaseQueuedOperation {
    // Keys of the argument map; createArgs writes them and parseArgs reads them back, so both
    // sides must use the same constants.
    private static final String SEARCH_TYPE_ARG = "searchType";
    public static final String SEARCH_TYPE_USER = "USER";
    public static final String SEARCH_TYPE_COURSE = "COURSE";
    public static final String SEARCH_TYPE_ENROLL = "ENROLL";
    private static final String SEARCH_URL_ARG = "seleceAllSearchUrl";
    private static final String COURSE_SOURCE_TYPE_ARG = "source_type";
    private static final String ORIGINAL_ITEMS_COUNT_AGR = "originalItemsCount";
    // Only the presence of this key matters to parseArgs; any value, even an empty one, turns on
    // admin mode.
    public static final String IS_FROM_ADMIN_PANEL = "isfromAdminPanel";

    // The whole deserialized argument map, kept so subclasses can read keys beyond the ones parsed
    // here.
    protected Map<String, String> _argMap;
    protected String _selectAllSearchUrl;
    protected String _courseSourceType;
    protected String _searchType;
    protected boolean _isAdmin;
    // Both counters are reset at the start of execute and only incremented by updateStatus; their
    // sum is the number of rows handled.
    protected int _successCount;
    protected int _failedCount;
    // The count recorded when the task was created; getStatusDetail compares it with successes
    // plus failures.
    protected int _originalItemsCount;

    // Set in parseArgs, so isUserModifiable can only be used after parseArgs has run.
    private UserManager _userMgr;
    // Final text returned by execute on normal completion: the subclass summary followed by any
    // failure details.
    protected final StringBuilder _results = new StringBuilder();
    // Set by buildSearchObjectFromTask for USER and COURSE searches and handed to the matching
    // loader in execute; an ENROLL run does not set it.
    private BaseSearch _searchObject = null;

    /**
     * Bundle for strings
     */
    protected BbResourceBundle _bundle = BundleManagerFactory.getInstance().getBundle("admin");

    // Built with only the "id" property named, so the handler has a course map limited to that
    // column list.
    protected final FilteredDbObjectMap _courseMap =
            new FilteredDbObjectMap(CourseDbMap.MAP, new String[] { "id" });

    protected final FilteredDbObjectMap _userMap =
            new FilteredDbObjectMap(UserDbMap.MAP, new String[] { "id" });

    // Membership map built with the id, role, user and course properties, the ones
    // isEnrollModifiable and a delete need.
    protected final FilteredDbObjectMap _courseUserMap =
            new FilteredDbObjectMap(CourseMembershipDbMap.MAP, new String[] { "id", "Role", "UserId", "CourseId" });

    // Failure lines appended by updateStatus; execute adds them to the result only when at least
    // one row failed.
    StringBuilder _resultsDetail = new StringBuilder();

    // Order matters here: parseArgs fills the fields that buildSearchObjectFromTask reads, and the
    // row handler must be on the query before any loader runs it.
    public String execute() {
        // Reset so a second run of the same operation does not add to the previous counts.
        _successCount = 0;
        _failedCount = 0;
        try {
            parseArgs();

            // Returns null for an unrecognized search type or an ENROLL URL without course_id; the
            // next line then throws and the task ends as COMPLETE_ERRORS.
            SelectQuery query = buildSearchObjectFromTask();

            query.setRowHandler(getCustomizedRowHandler());

            // run
            if (_searchType.equalsIgnoreCase(SEARCH_TYPE_USER)) {
                // For USER and COURSE the loader is given the search object whose query already
                // carries the row handler, so each row reaches the handler during loading.
                UserDbLoader.Default.getInstance().loadByUserSearch((UserSearch) _searchObject);
            } else if (_searchType.equalsIgnoreCase(SEARCH_TYPE_COURSE)) {
                CourseDbLoader.Default.getInstance().loadByCourseSearch((CourseSearch) _searchObject);
            } else if (_searchType.equalsIgnoreCase(SEARCH_TYPE_ENROLL)) {
                // The membership query is run directly; the returned list is not used, since the
                // work happens in the row handler.
                query.run();
                query.getResults();
            }
            _status = QueueTask.Status.COMPLETE;
        } catch (Throwable e) {

            // The throwable goes through ExceptionUtil before it is turned into an error status
            // and stack trace.
            ExceptionUtil.checkForThreadDeath(e);

            _status = QueueTask.Status.COMPLETE_ERRORS;
            // Gather the exception and add to the queue task
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            // On failure the stack trace text is the task result and buildResultMessage is
            // skipped, so the counts reach only getStatusDetail.
            return sw.toString();
        }

        buildResultMessage();

        return _results.toString();
    }

    protected abstract RowHandler getCustomizedRowHandler();

    protected abstract String getResultSummarize();

    // A user counts as modifiable only when not disabled and removable according to the
    // UserManager obtained in parseArgs.
    protected boolean isUserModifiable(User user) {

        return !_userMgr.isUserDisabled(user) && _userMgr.isUserRemovable(user);

    }

    protected boolean isCourseModifiable(Course course) {

        // The course is assumed to carry a "RowStatus" attribute; if it is absent the
        // unboxing below throws.
        Integer rowStatus = course.getBbAttributes().getInteger("RowStatus");
        // True only when RowStatus is none of 1, 2 or 3; any other value, including 0, lets the
        // course be changed.
        boolean isCourseDisabled = (rowStatus.intValue() == 2);
        boolean isCourseDeleted =
                (rowStatus.intValue() == 3)
                        || (rowStatus.intValue() == 1);
        return !isCourseDisabled && !isCourseDeleted;

    }

    // In admin mode every membership may be removed; otherwise any membership with an instructor
    // role is refused.
    protected boolean isEnrollModifiable(CourseMembership theCourseMembership) {

        boolean canUnEnroll = true;
        if (!_isAdmin && RoleUtil.isInstructorRole(theCourseMembership.getRole())) {
            canUnEnroll = false;
        }
        return canUnEnroll;
    }

    public String getDisplayName() {
        return BundleUtil.getMessage("admin", "admin.selectAll.queuetask.type");

    }

    // The summary and a blank line are always written; the red failure lines follow only when
    // _failedCount is above zero.
    private void buildResultMessage() {
        _results.append(getResultSummarize());
        _results.append("\r\n\r\n");

        if (_failedCount > 0) {
            _results.append(_resultsDetail.toString());
        }
    }

    // Builds a plain-text report of title, start and end date, status and counts, each line ending
    // in CRLF. For example, with 6 successes, 2 failures and an original count of 10, the result
    // message gets 6 and 8, and because 8 is below 10 the extra bracketed note is appended.
    @Override
    public String getStatusDetail(String strLocale) {
        StringWriter buffer = new StringWriter();

        buffer.append(_bundle.getString(("admin.selectAll.queuetask.message.task.action"), _task.getTitle(strLocale)))
                .append("\r\n");
        buffer.append(_bundle.getString("admin.selectAll.queuetask.message.task.started", _task
                .getDisplayableStartDate(""))).append("\r\n");
        buffer.append(
                _bundle.getString("admin.selectAll.queuetask.message.task.stopped", _task.getDisplayableEndDate("")))
                .append("\r\n");
        buffer.append(_bundle.getString("admin.selectAll.queuetask.message.task.status", _task.getDisplayableStatus()))
                .append("\r\n");

        buffer.append(_bundle.getString("admin.selectAll.queuetask.message.task.result", String.valueOf(_successCount),
                String.valueOf(_successCount + _failedCount)));
        if ((_successCount + _failedCount) < _originalItemsCount) {
            buffer.append("( ").append(_bundle.getString("admin.selectAll.queuetask.less.result.message")).append(" )");
        }
        buffer.append("\r\n");
        buffer.append("\r\n");

        return buffer.toString();
    }

    // Besides returning the query, this sets _searchObject for USER and COURSE, which execute
    // needs to call the right loader.
    protected SelectQuery buildSearchObjectFromTask() throws PersistenceException {

        SelectQuery sq = null;
        if (_searchType.equalsIgnoreCase(SEARCH_TYPE_USER)) {
            _searchObject = getUserSearchBySelectAllSearchUrl(_selectAllSearchUrl);
            sq = ((UserSearch) _searchObject).getQuery();

        } else if (_searchType.equalsIgnoreCase(SEARCH_TYPE_COURSE)) {
            // The course source type picks the service level; a value other than COURSES or CLUBS
            // gives a null level to the search.
            _searchObject = getCourseSearchBySelectAllSearchUrl(_selectAllSearchUrl, getCrsServiceLevel(_courseSourceType));
            sq = ((CourseSearch) _searchObject).getQuery();
        } else if (_searchType.equalsIgnoreCase(SEARCH_TYPE_ENROLL)) {
            sq = getEnrollSearchQueryBySelectAllSearchUrl(_selectAllSearchUrl);
        }
        return sq;
    }

    /**
     * Update success count or failed count depending on success and append error
     * message to result
     * 
     * @param entityId
     * @param success
     */
    protected void updateStatus(String entityId, boolean success) {

        updateStatus(entityId, success, null);
    }

    // Defaults to the modifiable path with no task name, so failures use the generic message with
    // entity id and exception text.
    protected void updateStatus(String entityId, boolean success, String exceptionMsg) {
        updateStatus(entityId, success, exceptionMsg, true, null);
    }

    /**
     * Update success count or failed count, appending a failure message to the
     * result details on failure
     * 
     * @param entityId
     * @param success
     * @param exceptionMsg
     * @param ismodifiable
     * @param task
     */
    protected void updateStatus(String entityId, boolean success, String exceptionMsg, boolean ismodifiable, String task) {

        if (success) {
            ++_successCount;
        } else {
            _resultsDetail.append("<Font color=\"red\">");
            if (ismodifiable) {
                _resultsDetail.append(_bundle.getString("admin.selectAll.queuetask.exception.failMessage", entityId,
                        exceptionMsg));
            } else {
                StringBuilder resultKey = new StringBuilder();
                // For changeAvailable the key ends in "users" for a USER search and "courses" for
                // any other type.
                if (task.equalsIgnoreCase("changeAvailable")) {
                    resultKey.append("admin.selectAll.changeAvailable.task.status.failMessage.").append(
                            _searchType.equalsIgnoreCase(SEARCH_TYPE_USER) ? "users" : "courses");
                } else if (task.equalsIgnoreCase("delete")) {
                    // For delete the suffix follows the search type, and for course searches also
                    // the source type: COURSES gives courses, anything else orgs.
                    resultKey
                            .append("admin.selectAll.delete.task.status.failMessage.")
                            .append(_searchType.equalsIgnoreCase(SEARCH_TYPE_USER) ? "users " : (_searchType
                                    .equalsIgnoreCase(SEARCH_TYPE_ENROLL) ? "enrolls " : (_courseSourceType
                                    .equals("COURSES") ? "courses " : "orgs ")));
                } else if (task.equalsIgnoreCase("categorize")) {
                    resultKey.append("admin.selectAll.categorize.task.status.failMessage.").append("courses");
                }
                _resultsDetail.append(_bundle.getString(resultKey.toString(), entityId));
            }
            // Each failure is wrapped in a red font tag and ends with CRLF, so the details show
            // one failure per line.
            _resultsDetail.append("</Font>").append("\r\n");
            ++_failedCount;
        }
    }

    /**
     * create queue arguments
     * 
     * @param selectAllSearchUrl
     * @param searchType
     * @param sourceType
     * @param originalItemsCount
     * @return Arguments Map
     */
    protected static Map<String, String> createArgs(String selectAllSearchUrl, String searchType, String sourceType,
            int originalItemsCount) {
        // Leaves out the admin flag, so parseArgs will see no IS_FROM_ADMIN_PANEL key and _isAdmin
        // stays false.
        return createArgs(selectAllSearchUrl, searchType, sourceType, originalItemsCount, null);
    }

    protected static Map<String, String> createArgs(String selectAllSearchUrl, String searchType, String sourceType,
            int originalItemsCount, String isFromAdminPanel) {
        Map<String, String> argMap = new HashMap<String, String>();
        argMap.put(SEARCH_URL_ARG, selectAllSearchUrl);
        argMap.put(COURSE_SOURCE_TYPE_ARG, sourceType);
        // Stored as text because the map holds only strings; parseArgs turns it back with
        // Integer.parseInt.
        argMap.put(ORIGINAL_ITEMS_COUNT_AGR, String.valueOf(originalItemsCount));
        argMap.put(SEARCH_TYPE_ARG, searchType);

        // Added only when given, since parseArgs tests for the key's presence, not its value.
        if (isFromAdminPanel != null) {
            argMap.put(IS_FROM_ADMIN_PANEL, isFromAdminPanel);
        }
        return argMap;

    }

    /**
     * parse search parameters from task arguments
     */
    protected void parseArgs() throws PersistenceException {

        try {
            // Reverses the serialization of the createArgs map; the cast is unchecked, so a map
            // holding other types would fail later on use.
            Map<String, String> argMap = (Map) ObjectSerializer.deSerializeObject(_task.getArguments());

            _argMap = argMap;
            _selectAllSearchUrl = argMap.get(SEARCH_URL_ARG);
            _courseSourceType = argMap.get(COURSE_SOURCE_TYPE_ARG);
            _searchType = argMap.get(SEARCH_TYPE_ARG);
            // A missing or non-numeric count makes parseInt throw NumberFormatException, which
            // execute catches as a task error.
            _originalItemsCount = Integer.parseInt(argMap.get(ORIGINAL_ITEMS_COUNT_AGR));

            _userMgr = UserManagerFactory.getInstance();

            if (argMap.get(IS_FROM_ADMIN_PANEL) != null) {
                _isAdmin = true;
            }

        } catch (PersistenceException e) {
            throw e;
        }
    }

    /**
     * Get UserSearch object from select all search url
     * 
     * @param userSelectAllSearchUrl
     */
    protected UserSearch getUserSearchBySelectAllSearchUrl(String userSelectAllSearchUrl) {

        // Reads searchTypeString from the URL to choose the user search strategy, defaulting to
        // UserInformation when absent; a name outside the enum makes valueOf throw
        // IllegalArgumentException.
        Map<String, List<String>> paramMap = UrlUtil.getParameterMapping(userSelectAllSearchUrl);

        String searchType = null;
        if (paramMap.containsKey("searchTypeString")) {
            searchType = (paramMap.get("searchTypeString")).get(0);
        }
        if (searchType == null) {
            searchType = "UserInformation";
        }

        return getUserSearchType(SearchType.valueOf(searchType)).getUserSearchBySelectAllSearchUrl(userSelectAllSearchUrl);

    }

    // Names must match the searchTypeString values in the URL exactly, case included, because
    // valueOf is used on them.
    public enum SearchType {
        UserInformation, Enrollment, Lastlogin, Systemroles
    }

    // Returns a new strategy object for each call; each strategy parses the same URL again for its
    // own parameters.
    public UserSearchType getUserSearchType(SearchType searchType) {

        switch (searchType) {
            case UserInformation:
                return new UserInformationSearchType();
            case Enrollment:
                return new EnrollmentSearchType();
            case Lastlogin:
                return new LastloginSearchType();
            case Systemroles:
                return new SystemrolesSearchType();
            default:
                return new UserInformationSearchType();
        }

    }

    // Builds a name search from three parameters matched without case, each using only its first
    // value; a parameter absent from the URL stays null when passed to SearchHelper.getNameSearch.
    private static class UserInformationSearchType implements UserSearchType {

        @Override
        public UserSearch getUserSearchBySelectAllSearchUrl(String userSelectAllSearchUrl) {
            Map<String, List<String>> paramMap = UrlUtil.getParameterMapping(userSelectAllSearchUrl);
            String searchText = null;
            UserSearch.SearchKey searchKey = null;
            SearchOperator searchOp = null;
            for (Map.Entry<String, List<String>> entry : paramMap.entrySet()) {
                String key = entry.getKey();

                if (key.equalsIgnoreCase("userInfoSearchKeyString")) {
                    searchKey = UserSearch.SearchKey.valueOf(entry.getValue().get(0));
                    if (searchKey == null) {
                        searchKey = UserSearch.SearchKey.UserName;
                    }
                    continue;

                }
                if (key.equalsIgnoreCase("userInfoSearchText")) {
                    searchText = String.valueOf(entry.getValue().get(0));
                    if (searchText == null) {
                        searchText = "";
                    }
                    continue;

                }
                if (key.equalsIgnoreCase("userInfoSearchOperatorString")) {
                    searchOp = SearchOperator.valueOf(entry.getValue().get(0));
                    if (searchOp == null) {
                        searchOp = SearchOperator.StartsWith;
                    }
                    continue;
                }

            }

            // Entitlement checking is on and disabled users are not filtered out, so the bulk
            // action also reaches disabled accounts.
            boolean checkEntitlement = true;
            boolean onlyShowEnabled = false;
            UserSearch userSearch = SearchHelper.getNameSearch(searchKey, searchOp, searchText);
            userSearch.setEnrollSearch(false);
            userSearch.setCheckSysRoleEntitlement(checkEntitlement);
            userSearch.setOnlyShowEnabled(onlyShowEnabled);
            return userSearch;

        }

    }

    // Takes the multiselect_right_values parameter, decodes it and splits on commas, so "a,b"
    // gives the role list [a, b]; without the parameter a null list is set.
    public static class SystemrolesSearchType implements UserSearchType {

        @Override
        public UserSearch getUserSearchBySelectAllSearchUrl(String userSelectAllSearchUrl) {
            Map<String, List<String>> paramMap = UrlUtil.getParameterMapping(userSelectAllSearchUrl);
            List<String> roleIdList = null;
            String key = "multiselect_right_values";
            if (paramMap.containsKey(key)) {
                String roleIdStr = UrlUtil.decodeUrl(paramMap.get(key).get(0));
                roleIdList = Arrays.asList(roleIdStr.split(","));
            }
            UserSearch us = new UserSearch();
            us.setRoleParameter(roleIdList);
            us.setEntitlementParameter();
            return us;
        }

    }

    // Builds an enrollment-count search; enrollCount defaults to 0 and enrollIsCourse to true when
    // their parameters are missing.
    public static class EnrollmentSearchType implements UserSearchType {

        @Override
        public UserSearch getUserSearchBySelectAllSearchUrl(String userSelectAllSearchUrl) {
            Map<String, List<String>> paramMap = UrlUtil.getParameterMapping(userSelectAllSearchUrl);
            int enrollCount = 0;
            boolean enrollIsCourse = true;
            SearchOperator searchOp = null;

            for (Map.Entry<String, List<String>> entry : paramMap.entrySet()) {
                String key = entry.getKey();
                if (key.equalsIgnoreCase("enrollSearchOperatorString")) {
                    searchOp = SearchOperator.valueOf(entry.getValue().get(0));
                    continue;
                }
                if (key.equalsIgnoreCase("enrollCount")) {
                    String enrollCountS = String.valueOf(entry.getValue().get(0));
                    if (StringUtil.notEmpty(enrollCountS)) {
                        // An empty value keeps the default of 0; a non-numeric one makes parseInt
                        // throw.
                        enrollCount = Integer.parseInt(enrollCountS);
                    }
                    continue;
                }

                if (key.equalsIgnoreCase("enrollIsCourse")) {
                    // Boolean.valueOf gives true only for "true" in any case, so any other text
                    // turns the flag off.
                    enrollIsCourse = Boolean.valueOf(entry.getValue().get(0));
                    continue;
                }

            }
            UserSearch us = new UserSearch();
            us.setEnrollmentParameter(enrollCount, searchOp, enrollIsCourse);
            us.setEntitlementParameter();
            return us;
        }

    }

    // Builds a last-login search from an operator and a date, with the same entitlement and
    // enabled settings as the name search.
    public static class LastloginSearchType implements UserSearchType {

        @Override
        public UserSearch getUserSearchBySelectAllSearchUrl(String userSelectAllSearchUrl) {
            Map<String, List<String>> paramMap = UrlUtil.getParameterMapping(userSelectAllSearchUrl);
            SearchOperator searchOp = null;
            Calendar loginDate = null;
            for (Map.Entry<String, List<String>> entry : paramMap.entrySet()) {
                String key = entry.getKey();

                if (key.equalsIgnoreCase("loginSearchOperatorString")) {
                    searchOp = SearchOperator.valueOf(entry.getValue().get(0));
                    continue;
                }
                if (key.equalsIgnoreCase("loginDateFilter_datetime")) {
                    loginDate = DbUtil.stringToCalendar(UrlUtil.decodeUrl(entry.getValue().get(0)));

                    // An unparseable date falls back to the current time in the platform locale.
                    if (loginDate == null) {
                        loginDate =
                                GregorianCalendar.getInstance(LocaleManagerFactory.getInstance().getLocale().getLocaleObject());
                    }
                }
            }
            boolean checkEntitlement = true;
            boolean onlyShowEnabled = false;
            UserSearch userSearch = SearchHelper.getLoginDateSearch(searchOp, loginDate);
            userSearch.setEnrollSearch(false);
            userSearch.setCheckSysRoleEntitlement(checkEntitlement);
            userSearch.setOnlyShowEnabled(onlyShowEnabled);
            return userSearch;
        }

    }

    interface UserSearchType {
        public UserSearch getUserSearchBySelectAllSearchUrl(String userSelectAllSearchUrl);
    }

    // Reads key, text, operator and creation-date parameters, matched without case and using first
    // values, into SearchHelper.getViewCoursesSearch together with the given service level.
    public CourseSearch getCourseSearchBySelectAllSearchUrl(String courseSelectAllSearchUrl, Course.ServiceLevel serviceLevel) {
        Map<String, List<String>> paramMap = UrlUtil.getParameterMapping(courseSelectAllSearchUrl);
        String searchText = null;
        CourseSearch.SearchKey searchKey = null;
        SearchOperator searchOp = null;
        SearchOperator searchDateOp = null;
        Calendar dateCreated = null;
        for (Map.Entry<String, List<String>> entry : paramMap.entrySet()) {
            String key = entry.getKey();
            if (key.equalsIgnoreCase("courseInfoSearchKeyString")) {
                searchKey = CourseSearch.SearchKey.valueOf(entry.getValue().get(0));
                continue;
            }
            if (key.equalsIgnoreCase("courseInfoSearchText")) {
                searchText = String.valueOf(entry.getValue().get(0));
                continue;
            }
            if (key.equalsIgnoreCase("courseInfoSearchOperatorString")) {
                searchOp = SearchOperator.valueOf(entry.getValue().get(0));
                continue;
            }
            if (key.equalsIgnoreCase("dateCreatedSearchOperatorString")) {
                searchDateOp = SearchOperator.valueOf(entry.getValue().get(0));
                if (searchDateOp == null) {
                    searchDateOp = SearchOperator.LessThan;
                }
                continue;
            }
            if (key.equalsIgnoreCase("bbDateTimePicker_datetime")) {

                dateCreated = DbUtil.stringToCalendar(UrlUtil.decodeUrl(entry.getValue().get(0)));

                // An unparseable picker value falls back to the current time plus one day, so a
                // LessThan creation-date filter covers courses created up to now.
                if (dateCreated == null) {
                    dateCreated =
                            GregorianCalendar.getInstance(LocaleManagerFactory.getInstance().getLocale().getLocaleObject());
                    dateCreated.add(Calendar.DATE, 1);
                }

            }
        }
        // dateCreated.getTime() needs the bbDateTimePicker_datetime parameter to have been
        // present, since the fallback only runs inside that branch.
        CourseSearch courseSearch =
                SearchHelper.getViewCoursesSearch(searchKey, searchOp, searchText, searchDateOp, dateCreated.getTime(),
                        serviceLevel, false, true);
        return courseSearch;
    }

    // Builds a membership query filtered on the course id from the course_id parameter; without
    // that parameter it returns null.
    private SelectQuery getEnrollSearchQueryBySelectAllSearchUrl(String selectAllSearchUrl) throws PersistenceException {

        Map<String, List<String>> paramMap = UrlUtil.getParameterMapping(selectAllSearchUrl);
        String key = "course_id";
        SimpleSelectQuery query = null;
        if (paramMap.containsKey(key)) {
            Id courseId = Id.generateId(Course.DATA_TYPE, paramMap.get(key).get(0));
            query = new SimpleSelectQuery(CourseMembershipDbMap.MAP);
            query.addWhere("CourseId", courseId);
        }
        return query;
    }

    // Maps COURSES to FULL and CLUBS to COMMUNITY by exact, case-sensitive match; any other value
    // gives null, and a null argument throws.
    protected Course.ServiceLevel getCrsServiceLevel(String sourceType) {
        if (sourceType.equals("COURSES")) {
            return Course.ServiceLevel.FULL;
        }
        if (sourceType.equals("CLUBS")) {
            return Course.ServiceLevel.COMMUNITY;
        }
        return null;
    }
}
