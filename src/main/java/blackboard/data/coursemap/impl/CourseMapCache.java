package blackboard.data.coursemap.impl;

import blackboard.persist.Id;
import blackboard.persist.cache.SimpleCache;

/**
 * Global cache for course map data.
 */
public class CourseMapCache extends SimpleCache
{
  /**
   * Name of this cache.
   */
  public static final String CACHE_NAME = "courseMapCache";

  /**
   * Prepended to the external form of the course ID so every entry of this cache is keyed per
   * course, e.g. "courseMapData:" followed by that string.
   */
  public static final String COURSE_MAP_DATA_PREFIX = "courseMapData:";

  /**
   * Singleton constructor
   */
  private CourseMapCache()
  {
    super(CACHE_NAME);
  }

  /**
   * Get the singleton instance of this cache.
   * 
   * @return Singleton instance.
   */
  public static final CourseMapCache getInstance()
  {
    return _Instance;
  }


  /**
   * Gets the course map data from the cache.
   * 
   * @param courseId The course ID.
   * 
   * @return The course map data in the cache. Null if it was not in the cache.
   */
  public CourseMapData getCourseMapData(Id courseId)
  {
    // Returns null on a miss; callers must build the data themselves and store it with
    // setCourseMapData.
    return (CourseMapData) getCache().get(CACHE_NAME, getCacheKey(courseId));
  }

  /**
   * Adds the course map data to the cache.
   * 
   * @param courseId The course ID.
   * @param courseMapData The course map data to put into the cache.
   */
  public void setCourseMapData(Id courseId, CourseMapData courseMapData)
  {
    getCache().put(CACHE_NAME, getCacheKey(courseId), courseMapData);
  }

  /**
   * Flush the course map data from the cache for a given course.
   * 
   * @param courseId The course ID.
   */
  public void flushCourseMapData(Id courseId)
  {
    getCache().flush(CACHE_NAME, getCacheKey(courseId));
  }

  /**
   * Flush the course map data from the cache for a given course.
   * 
   * @param courseId The course ID.
   * @param userId The ID of the user that made the call; not used for the cache key.
   */
  public void flushCourseMapDataForUser(Id courseId, Id userId)
  {
    // The user ID is ignored, so this drops the cached data for every user of the course, exactly
    // as flushCourseMapData does.
    getCache().flush(CACHE_NAME, getCacheKey(courseId));
  }

  /**
   * Flush all the course map data from the cache for all courses.
   */
  public void flushAllCourseMapData()
  {
    getCache().flushAll(CACHE_NAME);
  }

  /**
   * Create the cache key
   * 
   * @param courseId The ID of the course.
   * 
   * @return String cache key string
   */
  private String getCacheKey(Id courseId)
  {
    // A null course ID throws NullPointerException here, so every get, set and flush by course
    // requires a non-null ID.
    return COURSE_MAP_DATA_PREFIX + courseId.toExternalString();
  }

  /**
   * Declared after the constructor but still initialized once at class load, so getInstance never
   * returns null.
   */
  private static final CourseMapCache _Instance = new CourseMapCache();
}
