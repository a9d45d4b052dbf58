package blackboard.data.registry;

import blackboard.base.NestedRuntimeException;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.registry.CourseRegistryEntryDbLoader;
import blackboard.persist.registry.CourseRegistryEntryDbPersister;

/**
 * Reads and writes course registry values as strings. Booleans are stored as "true" or "false".
 */
public class CourseRegistryUtil
{

  /**
   * Get any boolean value from the course registry.
   * @param courseId Course Id to retrieve key
   * @param keyname The key to retrieve
   * @param defaultboolvalue The default value of the flag
   * @return Value of the registry key, or the default value if not found
   */
  public static boolean getBoolean(Id courseId, String keyname, boolean defaultboolvalue)
  {
    try
    {
      CourseRegistryEntryDbLoader loaderCourseRegistryEntry =  CourseRegistryEntryDbLoader.Default.getInstance();
      // A missing key may surface either as null or as KeyNotFoundException; both are handled
      // below.
      CourseRegistryEntry cre = loaderCourseRegistryEntry.loadByKeyAndCourseId(keyname, courseId);

      if (cre == null)
      {
        return (defaultboolvalue);
      }

      // Boolean.valueOf is true only for "true", ignoring case. Any other stored text, including
      // null, reads as false rather than as the default.
      return (Boolean.valueOf(cre.getValue()).booleanValue());
    }
    catch (KeyNotFoundException knfe)
    {
      return (defaultboolvalue);
    }
    catch (Exception e)
    {
      // Any failure other than a missing key becomes an unchecked NestedRuntimeException.
      throw new NestedRuntimeException(e);
    }
  }


  /**
   * Set any boolean value to the course registry.
   * @param courseId Course Id to set key
   * @param keyname The key to update
   * @param boolvalue The new value of the flag
   */
  public static void setBoolean(Id courseId, String keyname, boolean boolvalue)
  {
    try
    {
      // The value is written as "true" or "false".
      updateRegistryKey(courseId, keyname, Boolean.valueOf(boolvalue).toString());
    }
    catch (Exception e)
    {
      throw new NestedRuntimeException(e);
    }
  }


  /**
   * Get any string value from the course registry.
   * @param courseId Course Id to retrieve key
   * @param keyname The key to retrieve
   * @param defaultvalue The default value if the key is not found
   * @return Value of the registry key, or the default value if not found
   */
  public static String getString(Id courseId, String keyname, String defaultvalue)
  {
    try
    {
      CourseRegistryEntryDbLoader loaderCourseRegistryEntry =  CourseRegistryEntryDbLoader.Default.getInstance();
      CourseRegistryEntry cre = loaderCourseRegistryEntry.loadByKeyAndCourseId(keyname, courseId);

      if (cre == null)
      {
        return (defaultvalue);
      }

      // The value is returned through getValue, which goes through the localization bundle.
      return (cre.getValue());
    }
    catch (KeyNotFoundException knfe)
    {
      return (defaultvalue);
    }
    catch (Exception e)
    {
      throw new NestedRuntimeException(e);
    }
  }


  /**
   * Set any string value to the course registry.
   * @param courseId Course Id to set key
   * @param keyname The key to update
   * @param strvalue The new value of the flag
   */
  public static void setString(Id courseId, String keyname, String strvalue)
  {
    try
    {
      updateRegistryKey(courseId, keyname, strvalue);
    }
    catch (Exception e)
    {
      throw new NestedRuntimeException(e);
    }
  }


  /**
   * Updates a registry value in the database (creates the key if necessary).
   * @param courseId Course Id to set key
   * @param keyname The key to update
   * @param targetvalue The new value (a missing key is not created for null)
   */
  private static void updateRegistryKey(Id courseId, String keyname, String targetvalue)
  {
    CourseRegistryEntryDbPersister persistCourseRegistryEntry = null;

    try
    {
      CourseRegistryEntryDbLoader loaderCourseRegistryEntry =  CourseRegistryEntryDbLoader.Default.getInstance();
      persistCourseRegistryEntry = CourseRegistryEntryDbPersister.Default.getInstance();

      CourseRegistryEntry cre = loaderCourseRegistryEntry.loadByKeyAndCourseId(keyname, courseId);

      if (cre == null)
      {
        // A null from the loader is thrown on purpose so that it takes the same create path as a
        // real KeyNotFoundException.
        throw (new KeyNotFoundException("Course registry entry not found: courseId=" + courseId + ", keyname=" + keyname));
      }

      // A null target on an existing entry is stored as null; the entry is not removed.
      cre.setValue(targetvalue);

      try
      {
        persistCourseRegistryEntry.persist(cre);

      }
      catch (Exception err)
      {
        throw new NestedRuntimeException(err);
      }
    }
    catch (KeyNotFoundException e)
    {
      try
      {
        // No new entry is created when the value is null, so setting null on a missing key does
        // nothing.
        if (targetvalue != null)
        {
          CourseRegistryEntry cre = new CourseRegistryEntry(keyname, targetvalue);
          cre.setCourseId(courseId);

          persistCourseRegistryEntry.persist(cre);
        }
      }
      catch (Exception err)
      {
        throw new NestedRuntimeException(err);
      }
    }
    catch (PersistenceException e)
    {
      throw new NestedRuntimeException(e);
    }
  }
}
