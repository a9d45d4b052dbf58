package blackboard.util.zip;

import blackboard.platform.log.LogService;
import blackboard.platform.log.LogServiceFactory;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
* Class represents the result of a single zip, which could unzip several files at once.
*
*/
public class ZipResult
{
 /**
  * Collects per-file failures from one unzip; an empty result means every entry was extracted.
  */
 private static final String ERROR_MSG = "Failed to unzip the file named \"%s\"";

 private final Map<File, Exception> _exceptions = new HashMap<File, Exception>();

 private static LogService _logger;

 /**
  * Handle an exception in a single unzip.
  *
  * @param file sinlge unzip file
  * @param e exception occurred
  */
 public void registerError(File file, Exception e)
 {
   // A second error for the same file replaces the first, and every error is also logged.
   _exceptions.put(file, e);
   getLogger().logError(String.format(ERROR_MSG, file), e);
 }

 /**
  * Check if any errors were registered while unzipping
  *
  * @return true if errors are present, false if not
  */
 public boolean hasErrors()
 {
   return !_exceptions.isEmpty();
 }

 /**
  * Get errors for a unzipping operation
  *
  * @return set of files entries that resulted in error or an empty set
  */
 public Set<File> getErrorFiles()
 {
   // This is the live key view and not a copy; changes to the result show through it.
   return _exceptions.keySet();
 }

 /**
  * Get exceptions for each file entry that resulted in error
  *
  * @param file file entry
  * @return exception for specific file if present, null if no exception for given file
  */
 public Exception getErrorFor(File file)
 {
   return _exceptions.get(file);
 }

 /**
  * Statically set the log service.
  *
  * @param logger new LogService to use in all instances.
  */
 protected static synchronized void setLogger(LogService logger)
 {
   _logger = logger;
 }

 /*
  * Synchronized lazy initialization of the log service.
  */
 private synchronized LogService getLogger()
 {
   if(null == _logger)
   {
     _logger = LogServiceFactory.getInstance();
   }
   return _logger;
 }
}
