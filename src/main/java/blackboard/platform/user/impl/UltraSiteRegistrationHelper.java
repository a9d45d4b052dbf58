/*
 * Sets up a trial site for a newly registered user by creating five courses taught by that user
 * and storing the registration answers in the user registry. The courses are three Ultra ones,
 * including an empty exemplary course, and two classic ones. Each course id is built from a
 * prefix, the username stripped to allowed characters and, for these shell courses, a timestamp.
 * It is then made unique by an index suffix checked against every existing course id.
 * createShellCourses needs a user with an id, since the user is enrolled after all five courses
 * are persisted.
 */
package blackboard.platform.user.impl;

import blackboard.base.BbList;
import blackboard.data.ValidationException;
import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.registry.UserRegistryUtil;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.CourseDbLoader;
import blackboard.persist.course.CourseDbPersister;
import blackboard.platform.course.CourseEnrollmentManager;
import blackboard.platform.course.CourseEnrollmentManagerFactory;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.user.UltraTrialSiteSpecificUserData;
import blackboard.util.StringUtil;

import com.ibm.icu.util.Calendar;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UltraSiteRegistrationHelper
    {
    /**
     * Matches one allowed character at a time: an ASCII letter, a digit, an underscore, a hyphen
     * or a dot.
     */
    private static final Pattern _validCharPattern = Pattern.compile("[0-9a-zA-Z\\_\\-\\.]");

    /**
     * Registry keys under which persistRegistration stores each user's registration answers.
     */
    public static class UltraSiteRegistryKeyConstants
        {
        public static final String BB_ULTRA_SITE_REGISTRATION_VERTICAL = "bb.ultraSite.registration.vertical";
        public static final String BB_ULTRA_SITE_REGISTRATION_INSTITUTION_OR_ORGANIZATION_ROLE_NAME = "bb.ultraSite.registration.institutionOrOrganizationRoleName";
        public static final String BB_ULTRA_SITE_REGISTRATION_INSTITUTION_OR_ORGANIZATION_NAME = "bb.ultraSite.registration.institutionOrOrganizationName";
        public static final String BB_ULTRA_SITE_REGISTRATION_SEND_BLACKBOARD_NEWS_TIPS_INFORMATION = "bb.ultraSite.registration.sendBlackboardNewsTipsInformation";
        }

    public static Course createShellCourses(final User user) throws PersistenceException, ValidationException
        {
        BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("course");
        String userName = stripOffInvalidCourseNameChars(user.getUserName());

        Course exemplaryCourse = buildCourse("exemplary_course", userName, "Empty Exemplary Course", Course.UltraStatus.ULTRA_DECIDED);
        Course ultraCourse1 = buildCourse("ultra_course1", userName, bundle.getString("trial_site.ultra.course1.title"),
                Course.UltraStatus.ULTRA_DECIDED);
        Course ultraCourse2 = buildCourse("ultra_course2", userName, bundle.getString("trial_site.ultra.course2.title"),
                Course.UltraStatus.ULTRA_DECIDED);
        Course classicCourse1 = buildCourse("original_course1", userName, bundle.getString("trial_site.classic.course1.title"),
                Course.UltraStatus.CLASSIC_DECIDED);
        Course classicCourse2 = buildCourse("original_course2", userName, bundle.getString("trial_site.classic.course2.title"),
                Course.UltraStatus.CLASSIC_DECIDED);

        CourseDbPersister coursePersister = CourseDbPersister.Default.getInstance();
        // All five courses are persisted before any enrollment, since enrollment reads each
        // course's id after persisting.
        coursePersister.persist(exemplaryCourse);
        coursePersister.persist(ultraCourse1);
        coursePersister.persist(ultraCourse2);
        coursePersister.persist(classicCourse1);
        coursePersister.persist(classicCourse2);

        // The user becomes instructor of all five courses.
        enrollCourse(exemplaryCourse.getId(), user.getId(), CourseMembership.Role.INSTRUCTOR);
        enrollCourse(ultraCourse1.getId(), user.getId(), CourseMembership.Role.INSTRUCTOR);
        enrollCourse(ultraCourse2.getId(), user.getId(), CourseMembership.Role.INSTRUCTOR);
        enrollCourse(classicCourse1.getId(), user.getId(), CourseMembership.Role.INSTRUCTOR);
        enrollCourse(classicCourse2.getId(), user.getId(), CourseMembership.Role.INSTRUCTOR);

        // Reloads the exemplary course by id rather than returning the built object, so the caller
        // gets its stored state.
        return CourseDbLoader.Default.getInstance().loadById(exemplaryCourse.getId());
        }

    /**
     * Ultra courses get self enrollment and are made available. Classic courses are left
     * unavailable, with no enrollment type set here.
     */
    private static Course buildCourse(String courseIdPrefix, String userName, String title, Course.UltraStatus ultraStatus)
        {
        Course course = new Course();
        // Passes false, so each shell course id carries a timestamp before the uniqueness check.
        course.setCourseId(UltraSiteRegistrationHelper.generateUniqueCourseId(courseIdPrefix, userName, false));
        course.setTitle(title);
        course.setUltraStatus(ultraStatus);
        if(ultraStatus.isUltra())
            {
            course.setEnrollmentType(Course.Enrollment.SELF_ENROLLMENT);
            course.setIsAvailable(true);
            }
        else
            {
            course.setIsAvailable(false);
            }
        return course;
        }

    /**
     * Public variant without a timestamp. For example, base "x" and username "u" give "x_u", or
     * "x_u_1" if "x_u" is already taken.
     */
    public static String generateUniqueCourseId(String baseName, String userName)
        {
        return generateUniqueCourseId(baseName, userName, true);
        }

    private static String generateUniqueCourseId(String baseName, String userName, boolean ignoreDateTime)
        {
        StringBuilder courseIdBuilder = new StringBuilder();
        courseIdBuilder.append(baseName);

        if(StringUtil.notEmpty(userName))
            {
            courseIdBuilder.append("_" + userName);
            }

        if(!ignoreDateTime)
            {
            // The pattern gives year, month and day, an underscore, then 24-hour hours, minutes
            // and seconds. Ids built in the same second share it, so the index suffix still has to
            // separate them.
            DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
            courseIdBuilder.append("_" + dateFormat.format(Calendar.getInstance().getTime()));
            }

        try
            {
            // Every call loads all courses and scans them linearly for each candidate id.
            BbList<Course> courses = CourseDbLoader.Default.getInstance().loadAllCourses();

            int index = generateUniqueIndex(courseIdBuilder.toString(), courses);
            if(index > 0)
                {
                courseIdBuilder.append("_" + index);
                }
            }
        catch (PersistenceException e)
            {
            // If the courses cannot be loaded, the id is returned without any uniqueness suffix.
            LogServiceFactory.getInstance().logError("Could not load all courses ", e);
            }

        return courseIdBuilder.toString();
        }


    private static String stripOffInvalidCourseNameChars(String userName)
        {
        StringBuilder courseName = new StringBuilder();
        Matcher m = _validCharPattern.matcher(userName);
        while(m.find())
            {
            courseName.append(m.group());
            }

        return courseName.toString();
        }

    /**
     * Returns 0 when the id is free, otherwise the smallest n for which id_n is free. With "x" and
     * "x_1" taken, it tries "x_1" and then "x_2", returning 2.
     */
    private static int generateUniqueIndex(String courseIdStr, BbList<Course> courses)
        {
        int index = 0;
        String tmpCourseIdStr = courseIdStr;

        while(hasDuplicateCourseId(tmpCourseIdStr, courses))
            {
            tmpCourseIdStr = (courseIdStr + "_" + ++index);
            }

        return index;
        }

    private static boolean hasDuplicateCourseId(String courseIdStr, BbList<Course> courses)
        {
        for(int i = 0; i < courses.size(); i++)
            {
            Course course = courses.get(i);
            // Exact, case-sensitive match on the full course id.
            if(course.getCourseId().equals(courseIdStr))
                {
                return true;
                }
            }

        return false;
        }

    private static void enrollCourse(final Id courseId, final Id userId, final CourseMembership.Role role) throws PersistenceException
        {
        CourseEnrollmentManager courseEnrollmentManager = CourseEnrollmentManagerFactory.getInstance();
        courseEnrollmentManager.addCourseEnrollment(courseId, userId, true, role);
        }


    public static void persistRegistration(UltraTrialSiteSpecificUserData ultraSiteRegistration)
        {
        Id userId = ultraSiteRegistration.getUserId();

        // Each answer is stored under its own key for the user id. The vertical is stored as the
        // organization type's type string.
        UserRegistryUtil.setBoolean(
                userId, 
                UltraSiteRegistryKeyConstants.BB_ULTRA_SITE_REGISTRATION_SEND_BLACKBOARD_NEWS_TIPS_INFORMATION, 
                ultraSiteRegistration.isSendInformationFromBlackboard());
        UserRegistryUtil.setString(
                userId, 
                UltraSiteRegistryKeyConstants.BB_ULTRA_SITE_REGISTRATION_INSTITUTION_OR_ORGANIZATION_NAME,
                ultraSiteRegistration.getOrganizationName());
        UserRegistryUtil.setString(
                userId, 
                UltraSiteRegistryKeyConstants.BB_ULTRA_SITE_REGISTRATION_INSTITUTION_OR_ORGANIZATION_ROLE_NAME, 
                ultraSiteRegistration.getOrganizationRole());
        UserRegistryUtil.setString(
                userId, 
                UltraSiteRegistryKeyConstants.BB_ULTRA_SITE_REGISTRATION_VERTICAL, 
                ultraSiteRegistration.getOrganizationType().getType());
        }
    }
