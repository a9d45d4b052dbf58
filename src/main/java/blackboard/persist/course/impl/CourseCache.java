package blackboard.persist.course.impl;

import blackboard.data.course.Course;
import blackboard.persist.CacheEh;
import blackboard.persist.cache.SimpleCache;

/**
 * Cache used to hold course objects.
 */
public class CourseCache extends SimpleCache {

	// name of the cache
	public static final String CACHE_NAME = "courseCache";

	// singleton
	private static final CourseCache courseCache = new CourseCache();

	// private constructor, called only once
	private CourseCache() {
		super(CACHE_NAME);
	}

	/**
	 * Each course is stored under three keys; the distinct prefixes keep an id from clashing with
	 * a course id or batch uid of the same text.
	 */
	private static final String COURSE_ID_KEY_PREFIX = "course:course_id:";
	private static final String ID_KEY_PREFIX = "course:id:";
	private static final String BATCH_UID_KEY_PREFIX = "course:batch_uid:";

	/**
	 * Get instance of cache.
	 */
	public static final CourseCache getInstance() {
		return courseCache;
	}

	/**
	 * Gets course from cache by Id.
	 */
	public Course getCourseById(String id) throws Exception {
		return (Course) getCache().get(CACHE_NAME, ID_KEY_PREFIX + id);
	}

	/**
	 * Gets course from cache by course Id.
	 */
	public Course getCourseByCourseId(String courseid) throws Exception {
		return (Course) getCache().get(CACHE_NAME, COURSE_ID_KEY_PREFIX + courseid);
	}

	/**
	 * Gets course from cache by batch Id.
	 */
	public Course getCourseByBatchUid(String batchuid) throws Exception {
		return (Course) getCache().get(CACHE_NAME, BATCH_UID_KEY_PREFIX + batchuid);
	}

	/**
	 * Puts a course into the cache with keys by id, course id and batch id.
	 */
	public void putCourseInCache(Course course) {

		// The id key uses the external string form, so callers of getCourseById and
		// flushCourseById must pass that same form.
		String cacheIdKey = ID_KEY_PREFIX + course.getId().toExternalString();
		String cacheCourseIdKey = COURSE_ID_KEY_PREFIX + course.getCourseId();
		String cacheBatchUidKey = BATCH_UID_KEY_PREFIX + course.getBatchUid();

		CacheEh cache = getCache();

		cache.put(CACHE_NAME, cacheIdKey, course);
		cache.put(CACHE_NAME, cacheCourseIdKey, course);
		cache.put(CACHE_NAME, cacheBatchUidKey, course);
	}

	/**
	 * Flush cache entries for an course.
	 */
	public void flushCourseById(String id) throws Exception {

		CacheEh cache = getCache();

		String cacheIdKey = ID_KEY_PREFIX + id;
		// The other two keys are rebuilt from the cached course; if the id entry is already gone,
		// the course id and batch uid entries stay behind.
		Course course = (Course) cache.get(CACHE_NAME, cacheIdKey);
		if (course != null) {
			String cacheCourseIdKey = COURSE_ID_KEY_PREFIX + course.getCourseId();
			String cacheBatchUidKey = BATCH_UID_KEY_PREFIX + course.getBatchUid();

			cache.flush(CACHE_NAME, cacheIdKey);
			cache.flush(CACHE_NAME, cacheCourseIdKey);
			cache.flush(CACHE_NAME, cacheBatchUidKey);

		}
	}

	/**
	 * Flush all entries in the cache.
	 */
	public void flushAllCourses() {

		CacheEh cache = getCache();

		// Empties the whole courseCache region, not just entries with the prefixes above.
		cache.flushAll(CACHE_NAME, true);
	}
}
