package blackboard.db.schema.hook;

import blackboard.db.schema.DbSchema;

import java.io.File;
import java.util.Properties;

/**
 * A hook that can be called when installing a particular DB in an existing master schema.
 * {@code run} has an empty default implementation, so implementing classes need not provide their own.
 */
public interface B2DbInstallHook {
    
    /**
     * Runs the hook to do the work
     * @param dbSchema the DB schema of the DB that was installed, or that is about to be installed
     * @param webappDir the platform directory
     * @param bbConfigProps bbconfig properties
     * @throws B2DbInstallHookException if the hook fails
     */
   default void run( DbSchema dbSchema, File webappDir, Properties bbConfigProps ) 
       throws B2DbInstallHookException {}
   
   /**
    * Tells the installer whether to run the hook before or after the DB is installed; the abstract
    * base classes fix it per kind.
    */
   B2DbInstallHookType getHookType();
   
   /**
    * Only two phases exist, so each hook runs at most once per install, on one side of it.
    */
   enum B2DbInstallHookType {
	   PreInstall,
	   PostInstall
   };
}
