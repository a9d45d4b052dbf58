/*
 * Fills report parameters whose names it recognizes with values taken from the current request
 * context. setParameters walks every parameter name, maps it to a Parameter constant through a
 * table built when the enum loads, and asks that constant for its value. Only non-null values are
 * written back, so a parameter the context cannot supply keeps whatever it had. The enum takes
 * content and course ids straight from the context, resolves the selected course from a request
 * parameter, and turns the user_id request parameter into a user's primary key by loading the
 * user.
 */
package blackboard.platform.reporting;

import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.PkId;
import blackboard.persist.course.CourseDbLoader;
import blackboard.persist.user.UserDbLoader;
import blackboard.persist.user.impl.UserDbLoaderImpl;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.reporting.service.ParameterHandler;
import blackboard.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * ParameterHandler implementation that produces hard-coded parameters from the LMS's context. 
 */
public class ContextParameterHandler implements ParameterHandler
{
  //Supported parameters
  private static final String CONTENT_ID = "param#content#id";
  /**
   * These names are matched exactly against report parameter names; HIDDEN_COURSE_ID and COURSE_ID
   * both resolve to the context's course id.
   */
  private static final String COURSE_ID = "param#course#id";
  private static final String SELECT_COURSE_ID = "param#select#course#id";
  private static final String HIDDEN_COURSE_ID = "hidden#course#id";
  private static final String STUDENT_ID = "param#student#id";
  private static final String USER_ID = "hidden#user#id";


    /* (non-Javadoc)
     * @see blackboard.platform.reporting.service.ParameterHandler#setParameters(blackboard.platform.reporting.ReportParameters, java.util.Map)
     */
     public void setParameters(ReportParameters parameters, Map<String, Object> values)
     {
       // The context is fetched once and shared by every parameter lookup in the loop.
       Context ctx = ContextManagerFactory.getInstance().getContext();
       for(String paramName : parameters)
       {
         Parameter param = Parameter.fromParamName(paramName);
         // A name with no matching constant is skipped and left as it is.
         if(param != null)
         {
           Object value = param.getValue(ctx);
           // A null result means the context cannot supply the value, so the existing value is not
           // overwritten with null.
           if(value != null)
           {
             parameters.setValue(paramName, value);
           }
         }
       }      
     }
     

  /**
   * Enum of supported parameters.
   */
   public enum Parameter
   {
     ContentId                   (CONTENT_ID),
     HiddenCourseId              (HIDDEN_COURSE_ID),
     CourseId                    (COURSE_ID),
     StudentId                   (STUDENT_ID),
     SelectCourseId              (SELECT_COURSE_ID),
     UserId                      (USER_ID);
     
     /**
      * Filled in the static block from each constant's name and used by fromParamName; each
      * constant needs a distinct name, or a later constant would replace an earlier one in the
      * map.
      */
     private static final HashMap<String, Parameter> _paramCache = new HashMap<String, Parameter>();
     static
     {
       for(Parameter param : Parameter.values())
       {
         _paramCache.put(param._paramName, param);
       }
     }  
     
     private String _paramName = null;
     
     Parameter(String paramName)
     {
       _paramName = paramName;
     }
     
     public String getParameterName()
     {
       return _paramName;
     }
     
     public Object getValue(Context context)
     {
       switch(this)
       {
         case ContentId:
           if(context.hasContentContext())
           {
             return context.getContentId();
           }
           break;

         case StudentId:
           if(context.hasRequestContext())
           {
               // In this case user_id is read as a course membership id: the membership is loaded
               // into its user, and that user's primary key is returned instead of the membership
               // id.
               String courseUsersId = context.getRequestParameter("user_id");

               if(StringUtil.notEmpty(courseUsersId))
               {
                 try
                 {
                   // The cast requires the default loader to be UserDbLoaderImpl, because
                   // loadUserByCourseMembership is called on the implementation type.
                   UserDbLoaderImpl userLoader = (UserDbLoaderImpl) UserDbLoader.Default.getInstance();
                   User user = userLoader.loadUserByCourseMembership(Id.generateId(CourseMembership.DATA_TYPE, courseUsersId));
                   return ((PkId) user.getId()).getKey();
                 }
                 catch (PersistenceException e)
                 {
                   // A failed lookup yields null, which setParameters treats as having no value.
                   return null;
                 }
               }
           }
           break;

         case UserId:
           if(context.hasRequestContext())
           {
               // Unlike StudentId, the same user_id request parameter is treated here as a user id
               // and loaded directly.
               String userId = context.getRequestParameter("user_id");

               if(StringUtil.notEmpty(userId))
               {
                 try
                 {
                   User user = UserDbLoader.Default.getInstance().loadById(Id.generateId(User.DATA_TYPE, userId));
                   return ((PkId) user.getId()).getKey();
                 }
                 catch (PersistenceException e)
                 {
                   return null;
                 }
               }
           }
           break;

         case SelectCourseId:
           // The course context takes precedence; the selected_course_id request parameter is
           // consulted only when there is no course context.
           if(context.hasCourseContext())
           {
         	  return context.getCourseId();
           }
           return getSelectedCourseId(context);

          // Both names return the context's course id, and no value when there is no course
          // context.
          case HiddenCourseId:
          case CourseId:
              if(context.hasCourseContext())
              {
                return context.getCourseId();
              }
              break;
          default:
              break;          
       }
       return null;
     }

     /**
      * Loads the course named by the selected_course_id
      * request parameter.
      *
      * @return The Id of the given courseId
      */
    private Id getSelectedCourseId(Context context) {
        // The parameter holds a course's textual course id, so the course is loaded to turn it
        // into its Id.
        String selected_course_id = context.getRequestParameter("selected_course_id");
        if( StringUtil.notEmpty(selected_course_id))
        {
          try
          {
            Course course = CourseDbLoader.Default.getInstance().loadByCourseId(selected_course_id);
            return course.getId();
          }
          catch (KeyNotFoundException e)
          {
            // An unknown course id is logged and treated as no value, but any other persistence
            // failure is rethrown unchecked and escapes setParameters.
            LogServiceFactory.getInstance().logError("Failed to load course for " + selected_course_id);
            return null;
          }
          catch (PersistenceException e)
          {
            throw new PersistenceRuntimeException(e);
          }
        }
        return null;
      }

    public static Parameter fromParamName(String paramName)
    {
      // Returns null for an unrecognized name, which setParameters relies on to skip it.
      return _paramCache.get(paramName);
    }
   }
   
}
