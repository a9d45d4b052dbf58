/*
 * Picks flat-file or relational message storage for each course. It reads a per-course registry
 * value, and a flag in the current context can force relational mode. getFactory returns a new
 * factory of the chosen kind. setCourseToRelationalMode writes the registry value that later calls
 * read.
 */
package blackboard.data.message.persistence;

import blackboard.data.message.persistence.impl.flatfile.FlatFilePersistenceFactory;
import blackboard.data.message.persistence.impl.relational.RelationalPersistenceFactory;
import blackboard.data.registry.CourseRegistryUtil;
import blackboard.persist.Id;
import blackboard.persist.PkId;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.util.StringUtil;

/**
 * This class uses the Registry to store and delegate to the right configuration
 */

public class PersistenceFactoryBuilder {

    public static final String COURSE_MESSAGES_PERSISTENCE_TYPE = "courseMessages.persistenceType";  
    
    public static final String RELATIONAL = "relational";
    
    public static final String FLAT_FILE = "flatFile";
    
    /**
     * A new factory is built on each call, so a change in the registry shows up on the next call.
     */
    public PersistenceFactory getFactory(Id courseId)
    {
      if( isRelationalMode(courseId)){
        return new RelationalPersistenceFactory();
      }
      else{
        return new FlatFilePersistenceFactory();
      }
    }
    
    
    public boolean isRelationalMode(Id courseId){
       // An invalid course id throws at once, before the test-mode flag is checked, so test mode
       // does not hide a bad id.
       if( !PkId.isValidPkId(courseId))
           throw new IllegalArgumentException("CourseId not valid " + courseId);
 
        if (isRelationalTestMode()) return true;
    
        boolean isRelationalMode = false;
        // A missing entry comes back as null. Any value other than exactly "relational", null
        // included, leaves the course in flat-file mode.
        String currentRelationalModeStr = CourseRegistryUtil.getString(courseId, COURSE_MESSAGES_PERSISTENCE_TYPE, null );
        if (StringUtil.isEqual(RELATIONAL, currentRelationalModeStr))
            isRelationalMode = true;
        return isRelationalMode;
    }

   public void setCourseToRelationalMode(Id courseId)
   {    
       CourseRegistryUtil.setString(courseId, COURSE_MESSAGES_PERSISTENCE_TYPE, RELATIONAL);
   }

    /**
     * This is the plain inverse of isRelationalMode, so it also throws for an invalid id.
     */
    public boolean isFlatFileMode(Id courseId)
    {
        return !isRelationalMode(courseId);
    }

   private boolean isRelationalTestMode(){
         Context context = ContextManagerFactory.getInstance().getContext();
   // If the attribute is absent the result is null, which is read as false, so only an explicit
   // true turns on test mode.
   Boolean relationalTestMode = (Boolean)context.getAttribute("PersistenceFactoryBuilder.isRelationalTestMode");
         return relationalTestMode != null && relationalTestMode;
    }   
}
