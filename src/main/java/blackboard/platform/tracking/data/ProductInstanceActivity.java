package blackboard.platform.tracking.data;

import blackboard.data.BbObject;
import blackboard.persist.DataType;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Stores activity summaries from a particular Blackboard instance.
 * 
 */
public class ProductInstanceActivity extends BbObject {
    private static final long serialVersionUID = -5660421049819365036L;
    /**
     * SimpleDateFormat keeps mutable state while formatting, so this shared instance is used only
     * through the synchronized formatDate.
     */
    private static final SimpleDateFormat TIMESTAMP_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    
    public static final DataType DATA_TYPE = new DataType(ProductInstanceActivity.class);
    
    /**
     * Formats as "yyyy-MM-dd HH:mm:ss", for example 2020-03-05 14:07:09.
     */
    public static synchronized String formatDate(Date date) {
        return TIMESTAMP_FORMAT.format(date);
    }
    
    /**
     * Default Constructor
     */
    public ProductInstanceActivity() {
        _bbAttributes.setInteger("ACTIVE_COURSE_USERS", 0);
        _bbAttributes.setInteger("ACTIVECOURSES", 0);
        _bbAttributes.setInteger("ACTIVEORGANIZATIONS", 0);
        _bbAttributes.setInteger("ACTIVEUSERS", 0);
        _bbAttributes.setInteger("CARTRIDGES", 0);
        _bbAttributes.setInteger("COURSE_PAGE_VIEWS", 0);
        _bbAttributes.setInteger("COURSE_USERS_B", 0);
        _bbAttributes.setInteger("COURSE_USERS_G", 0);
        _bbAttributes.setInteger("COURSE_USERS_P", 0);
        _bbAttributes.setInteger("COURSE_USERS_S", 0);
        _bbAttributes.setInteger("COURSE_USERS_T", 0);
        _bbAttributes.setInteger("COURSE_USERS_U", 0);
        _bbAttributes.setInteger("COURSES", 0);
        // Twenty role slots, INST_USERS_1 through INST_USERS_20. Each one has a matching
        // getNumInstUsersN getter.
        _bbAttributes.setInteger("INST_USERS_1", 0);
        _bbAttributes.setInteger("INST_USERS_2", 0);
        _bbAttributes.setInteger("INST_USERS_3", 0);
        _bbAttributes.setInteger("INST_USERS_4", 0);
        _bbAttributes.setInteger("INST_USERS_5", 0);
        _bbAttributes.setInteger("INST_USERS_6", 0);
        _bbAttributes.setInteger("INST_USERS_7", 0);
        _bbAttributes.setInteger("INST_USERS_8", 0);
        _bbAttributes.setInteger("INST_USERS_9", 0);
        _bbAttributes.setInteger("INST_USERS_10", 0);
        _bbAttributes.setInteger("INST_USERS_11", 0);
        _bbAttributes.setInteger("INST_USERS_12", 0);
        _bbAttributes.setInteger("INST_USERS_13", 0);
        _bbAttributes.setInteger("INST_USERS_14", 0);
        _bbAttributes.setInteger("INST_USERS_15", 0);
        _bbAttributes.setInteger("INST_USERS_16", 0);
        _bbAttributes.setInteger("INST_USERS_17", 0);
        _bbAttributes.setInteger("INST_USERS_18", 0);
        _bbAttributes.setInteger("INST_USERS_19", 0);
        _bbAttributes.setInteger("INST_USERS_20", 0);
        _bbAttributes.setInteger("LOGIN_ATTEMPTS_FAILURE", 0);
        _bbAttributes.setInteger("LOGIN_ATTEMPTS_SUCCESS", 0);
        _bbAttributes.setInteger("ORGANIZATIONS", 0);
        _bbAttributes.setInteger("PAGE_VIEWS", 0);
        _bbAttributes.setInteger("SESSIONS", 0);
        _bbAttributes.setInteger("SYSTEMEXTENSIONS", 0);
        // This is the only attribute that starts as null rather than 0, so getTimeStamp can return
        // null until a value is loaded.
        _bbAttributes.setCalendar("TIMESTAMP", null);
        _bbAttributes.setInteger("USERS", 0);
        _bbAttributes.setInteger("AVAILABLE_USERS", 0);
        _bbAttributes.setInteger("USERS_A", 0);
        _bbAttributes.setInteger("USERS_C", 0);
        _bbAttributes.setInteger("USERS_H", 0);
        _bbAttributes.setInteger("USERS_N", 0);
        _bbAttributes.setInteger("USERS_O", 0);
        _bbAttributes.setInteger("USERS_R", 0);
        _bbAttributes.setInteger("USERS_U", 0);
        _bbAttributes.setInteger("USERS_Z", 0);
    }
    
    /**
     * @return the timestamp for this information
     */
    public Calendar getTimeStamp() {
        // Read with getCalendar, not a safe getter, so an unset timestamp comes back as null.
        return _bbAttributes.getCalendar("TIMESTAMP");
    }
    
    /**
     * @return The total number of courses.
     */
    public Integer getNumCourses() {
        // All the counts below read their key with getSafeInteger. Each key must match one set in
        // the constructor.
        return _bbAttributes.getSafeInteger("COURSES");
    }
    
    /**
      * @return The total number of active courses.
      */
    public Integer getNumActiveCourses() {
        return _bbAttributes.getSafeInteger("ACTIVECOURSES");
    }
    
    /**
      * @return The total number of cartridges.
      */
    public Integer getNumCartridges() {
        return _bbAttributes.getSafeInteger("CARTRIDGES");
    }
    
    /**
      * @return The total number of organizations.
      */
    public Integer getNumOrganizations() {
        return _bbAttributes.getSafeInteger("ORGANIZATIONS");
    }
    
    /**
      * @return The total number of active organizations.
      */
    public Integer getNumActiveOrganizations() {
        return _bbAttributes.getSafeInteger("ACTIVEORGANIZATIONS");
    }
    
    /**
      * @return The total number of user records.
      */
    public Integer getNumUsers() {
        return _bbAttributes.getSafeInteger("USERS");
    }
    
    /**
      * @return The total number of available user records.
      */
    public Integer getNumAvailableUsers() {
        return _bbAttributes.getSafeInteger("AVAILABLE_USERS");
    }
    
    /**
      * @return The total number of active users.
      */
    public Integer getNumActiveUsers() {
        return _bbAttributes.getSafeInteger("ACTIVEUSERS");
    }
    
    /**
      * @return The number of active users of type Z.
      */
    public Integer getNumUsersZ() {
        // The USERS_x getters map one to one onto the USERS_x keys set in the constructor.
        return _bbAttributes.getSafeInteger("USERS_Z");
    }
    
    /**
      * @return The number of active users of type A.
      */
    public Integer getNumUsersA() {
        return _bbAttributes.getSafeInteger("USERS_A");
    }
    
    /**
      * @return The number of active users of type C.
      */
    public Integer getNumUsersC() {
        return _bbAttributes.getSafeInteger("USERS_C");
    }
    
    /**
      * @return The number of active users of type H.
      */
    public Integer getNumUsersH() {
        return _bbAttributes.getSafeInteger("USERS_H");
    }
    
    /**
      * @return The number of active users of type N.
      */
    public Integer getNumUsersN() {
        return _bbAttributes.getSafeInteger("USERS_N");
    }
    
    /**
      * @return The number of active users of type O.
      */
    public Integer getNumUsersO() {
        return _bbAttributes.getSafeInteger("USERS_O");
    }
    
    /**
      * @return The number of active users of type R.
      */
    public Integer getNumUsersR() {
        return _bbAttributes.getSafeInteger("USERS_R");
    }
    
    /**
      * @return The number of active users of type U.
      */
    public Integer getNumUsersU() {
        return _bbAttributes.getSafeInteger("USERS_U");
    }
    
    /**
      * @return The number of active users with an active course membership.
      */
    public Integer getNumActiveCourseUsers() {
        return _bbAttributes.getSafeInteger("ACTIVE_COURSE_USERS");
    }
    
    /**
      * @return The number of active users with course role of B with an active course membership.
      */
    public Integer getNumCourseUsersB() {
        // The COURSE_USERS_x getters map one to one onto the COURSE_USERS_x keys.
        return _bbAttributes.getSafeInteger("COURSE_USERS_B");
    }
    
    /**
      * @return The number of active users with course role of G with an active course membership.
      */
    public Integer getNumCourseUsersG() {
        return _bbAttributes.getSafeInteger("COURSE_USERS_G");
    }
    
    /**
      * @return The number of active users with course role of P with an active course membership.
      */
    public Integer getNumCourseUsersP() {
        return _bbAttributes.getSafeInteger("COURSE_USERS_P");
    }
    
    /**
      * @return The number of active users with course role of S with an active course membership.
      */
    public Integer getNumCourseUsersS() {
        return _bbAttributes.getSafeInteger("COURSE_USERS_S");
    }
    
    /**
      * @return The number of active users with course role of T with an active course membership.
      */
    public Integer getNumCourseUsersT() {
        return _bbAttributes.getSafeInteger("COURSE_USERS_T");
    }
    
    /**
      * @return The number of active users with course role of U with an active course membership.
      */
    public Integer getNumCourseUsersU() {
        return _bbAttributes.getSafeInteger("COURSE_USERS_U");
    }
    
    /**
      * @return The number of active users with institute role of 1 with an active membership.
      */
    public Integer getNumInstUsers1() {
        return _bbAttributes.getSafeInteger("INST_USERS_1");
    }
    
    /**
      * @return The number of active users with institute role of 2 with an active membership.
      */
    public Integer getNumInstUsers2() {
        return _bbAttributes.getSafeInteger("INST_USERS_2");
    }
    
    /**
      * @return The number of active users with institute role of 3 with an active membership.
      */
    public Integer getNumInstUsers3() {
        return _bbAttributes.getSafeInteger("INST_USERS_3");
    }
    
    /**
      * @return The number of active users with institute role of 4 with an active membership.
      */
    public Integer getNumInstUsers4() {
        return _bbAttributes.getSafeInteger("INST_USERS_4");
    }
    
    /**
      * @return The number of active users with institute role of 5 with an active membership.
      */
    public Integer getNumInstUsers5() {
        return _bbAttributes.getSafeInteger("INST_USERS_5");
    }
    
    /**
      * @return The number of active users with institute role of 6 with an active membership.
      */
    public Integer getNumInstUsers6() {
        return _bbAttributes.getSafeInteger("INST_USERS_6");
    }
    
    /**
      * @return The number of active users with institute role of 7 with an active membership.
      */
    public Integer getNumInstUsers7() {
        return _bbAttributes.getSafeInteger("INST_USERS_7");
    }
    
    /**
      * @return The number of active users with institute role of 8 with an active membership.
      */
    public Integer getNumInstUsers8() {
        return _bbAttributes.getSafeInteger("INST_USERS_8");
    }
    
    /**
      * @return The number of active users with institute role of 9 with an active membership.
      */
    public Integer getNumInstUsers9() {
        return _bbAttributes.getSafeInteger("INST_USERS_9");
    }
    
    /**
      * @return The number of active users with institute role of 10 with an active membership.
      */
    public Integer getNumInstUsers10() {
        return _bbAttributes.getSafeInteger("INST_USERS_10");
    }
    
    /**
      * @return The number of active users with institute role of 11 with an active membership.
      */
    public Integer getNumInstUsers11() {
        return _bbAttributes.getSafeInteger("INST_USERS_11");
    }
    
    /**
      * @return The number of active users with institute role of 12 with an active membership.
      */
    public Integer getNumInstUsers12() {
        return _bbAttributes.getSafeInteger("INST_USERS_12");
    }
    
    /**
      * @return The number of active users with institute role of 13 with an active membership.
      */
    public Integer getNumInstUsers13() {
        return _bbAttributes.getSafeInteger("INST_USERS_13");
    }
    
    /**
      * @return The number of active users with institute role of 14 with an active membership.
      */
    public Integer getNumInstUsers14() {
        return _bbAttributes.getSafeInteger("INST_USERS_14");
    }
    
    /**
      * @return The number of active users with institute role of 15 with an active membership.
      */
    public Integer getNumInstUsers15() {
        return _bbAttributes.getSafeInteger("INST_USERS_15");
    }
    
    /**
      * @return The number of active users with institute role of 16 with an active membership.
      */
    public Integer getNumInstUsers16() {
        return _bbAttributes.getSafeInteger("INST_USERS_16");
    }
    
    /**
      * @return The number of active users with institute role of 17 with an active membership.
      */
    public Integer getNumInstUsers17() {
        return _bbAttributes.getSafeInteger("INST_USERS_17");
    }
    
    /**
      * @return The number of active users with institute role of 18 with an active membership.
      */
    public Integer getNumInstUsers18() {
        return _bbAttributes.getSafeInteger("INST_USERS_18");
    }
    
    /**
      * @return The number of active users with institute role of 19 with an active membership.
      */
    public Integer getNumInstUsers19() {
        return _bbAttributes.getSafeInteger("INST_USERS_19");
    }
    
    /**
      * @return The number of active users with institute role of 20 with an active membership.
      */
    public Integer getNumInstUsers20() {
        return _bbAttributes.getSafeInteger("INST_USERS_20");
    }
    
    /**
      * @return The total number of page views.
      */
    public Integer getNumPageViews() {
        return _bbAttributes.getSafeInteger("PAGE_VIEWS");
    }
    
    /**
      * @return The total number of sessions.
      */
    public Integer getNumSessions() {
        return _bbAttributes.getSafeInteger("SESSIONS");
    }
    
    /**
      * @return The total number of course page views.
      */
    public Integer getNumCoursePageViews() {
        return _bbAttributes.getSafeInteger("COURSE_PAGE_VIEWS");
    }
    
    /**
      * @return The total number of System Extensions.
      */
    public Integer getNumSystemExensions() {
        // The method name is spelled getNumSystemExensions. Callers depend on that exact name.
        return _bbAttributes.getSafeInteger("SYSTEMEXTENSIONS");
    }
    
    /**
      * @return The total number of successful login attempts.
      */
    public Integer getNumLoginAttemptsSuccess() {
        return _bbAttributes.getSafeInteger("LOGIN_ATTEMPTS_SUCCESS");
    }
    
    /**
      * @return The total number of failed login attempts.
      */
    public Integer getNumLoginAttemptsFailure() {
        return _bbAttributes.getSafeInteger("LOGIN_ATTEMPTS_FAILURE");
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public DataType getDataType() {
        return DATA_TYPE;
    }
}
