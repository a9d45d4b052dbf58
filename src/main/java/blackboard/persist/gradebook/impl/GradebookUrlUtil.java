/*
 * Builds links to a student's grades page and to a test launch page. Every My Grades overload ends
 * in reallyGetMyGradesUrl. That method briefly points the current request context at the requested
 * course, asks the URL redirector for a target, then restores the context. If no URL comes back, a
 * fixed gradebook path is used, and the callback is always appended.
 */
package blackboard.persist.gradebook.impl;

import blackboard.data.course.Course;
import blackboard.persist.Id;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.context.impl.ContextImpl;
import blackboard.platform.navigation.CoreUrlRedirector.CoreUrlIdentifier;
import blackboard.platform.navigation.UrlRedirector;

public class GradebookUrlUtil {

    private static final String DEFAULT_MY_GRADES_CALLBACK = "course";
    
    public static String getMyGradesUrl(Id courseId) {
	return getMyGradesUrl(courseId, DEFAULT_MY_GRADES_CALLBACK);
    }
    
    public static String getMyGradesUrl(String courseIdStr) {
	Id courseId = Id.toId(Course.DATA_TYPE, courseIdStr);
	return getMyGradesUrl(courseId);
    }
    
    public static String getMyGradesUrl(Id courseId, String callback) {
	return reallyGetMyGradesUrl(courseId, callback);
    }
    
    private static String reallyGetMyGradesUrl(Id courseId, String callback) {

	Context context = ContextManagerFactory.getInstance().getContext();
	ContextImpl contextI = null;
	if (context instanceof ContextImpl){
	    contextI = (ContextImpl)context;
	}

	Id origCourseId = context.getCourseId();
	String redirectUrl = null;
	if (contextI != null) {
	    //we want to change the state of the current context and later revert
	    try {
		contextI.setCourseId(courseId);
		CoreUrlIdentifier target = CoreUrlIdentifier.MyGradesReturn;
		// Only the exact value "portal" picks the in-course grades page. "course", null or
		// anything else keeps MyGradesReturn.
		if("portal".equals(callback)) {
		    target = CoreUrlIdentifier.GradesInCourse;
		}
		redirectUrl = UrlRedirector.getRedirectionUrl(target, null);
	    } finally {
		// Restoring in finally keeps the shared context on its own course even if the redirector
		// throws.
		contextI.setCourseId(origCourseId);
	    }
	}
	// Reached when the context is not a ContextImpl or the redirector returned null. The fallback
	// already carries a query string, so the appended &callback joins it correctly.
	if (redirectUrl == null) {
	    String courseIdStr = courseId.toExternalString();
	    redirectUrl = "/webapps/gradebook/do/student/viewGrades?course_id="+courseIdStr;
	}

	return redirectUrl + "&callback=" + callback;
    }
    
    public static String getTestBeginReturnUrl(Id courseId, String testContentId)
    {
    	// testContentId is concatenated exactly as given, and the link always opens in view mode.
    	return "/webapps/assessment/take/launchAssessment.jsp?course_id=" + courseId.toExternalString() + "&content_id=" + testContentId + "&mode=view";
    }
}
