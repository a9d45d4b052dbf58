/*
 * Checks Redis storage at three levels: plain values through RedisService, with and without a
 * lifetime; a named cache registered through CacheEh with Redis settings; and RedisCache key
 * listing. A final test round-trips platform values through the registered serializers. Every test
 * uses keys or cache names beginning with "services.test." and removes what it wrote.
 */
package blackboard.platform.redis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import blackboard.data.course.Course;
import blackboard.persist.CacheEh;
import blackboard.persist.CacheProperties;
import blackboard.persist.Id;
import blackboard.persist.cache.CacheEhService;
import blackboard.persist.course.CourseDbLoader;
import blackboard.persist.course.CourseDbPersister;
import blackboard.platform.TestProgram;

import java.util.Collections;
import java.util.Properties;

import org.junit.Test;

public class RedisServiceTest
{
  @Test
  public void valuesAreStoredReadAndExpired() throws Exception
  {
    TestProgram.start();
    RedisService redis = RedisServiceFactory.getInstance();
    redis.set("services.test.kept", "a");
    // The third argument sets a lifetime. The test expects the key to be gone after the 2.1 s
    // sleep below, so that lifetime is shorter than the sleep.
    redis.set("services.test.expiring", "b", 1L);
    assertEquals("a", redis.get("services.test.kept", String.class));
    assertEquals("b", redis.get("services.test.expiring", String.class));
    Thread.sleep(2100L);
    assertNull(redis.get("services.test.expiring"));
    // Only the kept key needs deleting, since the other has expired.
    redis.del("services.test.kept");
  }

  /** A Redis-backed cache written through (not behind) lists its keys from Redis. */
  @Test
  public void writeThroughCacheListsItsKeys() throws Exception
  {
    TestProgram.start();
    String name = "services.test.cache" + System.nanoTime();
    CacheEh cache = CacheEhService.Factory.getInstance().getCache();
    // The anonymous CacheProperties supplies just two settings, Redis enabled and write-through
    // mode, under keys built from this cache's unique name.
    cache.addCache(name, new CacheProperties(name)
    {
      @Override
      protected Properties loadCacheSettings()
      {
        Properties props = new Properties();
        props.setProperty("bbconfig.cache." + getCacheName() + ".redis.enable", "true");
        props.setProperty("bbconfig.cache." + getCacheName() + ".redis.write.mode", "write-through");
        return props;
      }
    });
    cache.put(name, "k", "v");
    // getKeys returns exactly the one key put, and after flushAll it returns an empty list.
    assertEquals(Collections.singletonList("k"), cache.getKeys(name));
    cache.flushAll(name);
    assertEquals(0, cache.getKeys(name).size());
    cache.removeCache(name);
  }

  /** A cache lists only its own keys, not those of a cache whose name starts with its name. */
  @Test
  public void cacheListsOnlyItsOwnKeys() throws Exception
  {
    TestProgram.start();
    String name = "services.test.prefix" + System.nanoTime();
    RedisCache cache = new RedisCache(name);
    // The second cache's name extends the first, so a plain prefix match on "name" would also pick
    // up its key "other". keys() must still return only "k".
    RedisCache longer = new RedisCache(name + "x");
    cache.put("k", "v");
    longer.put("other", "w");
    assertEquals(Collections.singleton("k"), cache.keys());
    cache.delete(Collections.singleton("k"));
    longer.delete(Collections.singleton("other"));
  }

  /** The registered platform serializers carry enums, ids (with their container) and a loaded course. */
  @Test
  public void platformValuesRoundTrip() throws Exception
  {
    TestProgram.start();
    RedisService redis = RedisServiceFactory.getInstance();
    String suffix = Long.toString(System.nanoTime());
    Course course = new Course();
    course.setCourseId("R" + suffix);
    course.setBatchUid("R" + suffix);
    course.setTitle("Redis course " + suffix);
    course.setServiceLevelType(Course.ServiceLevel.COMMUNITY);
    CourseDbPersister.Default.getInstance().persist(course);
    // The course is reloaded so the values stored are the loaded form, including its container.
    Course loaded = CourseDbLoader.Default.getInstance().loadById(course.getId());

    redis.set("services.test.level", Course.ServiceLevel.COMMUNITY);
    redis.set("services.test.id", loaded.getId());
    redis.set("services.test.course", loaded);
    // assertSame shows the enum reads back as the same constant, not an equal copy.
    assertSame(Course.ServiceLevel.COMMUNITY, redis.get("services.test.level"));
    Id id = redis.get("services.test.id", Id.class);
    assertEquals(loaded.getId(), id);
    // The deserialized Id is bound to the same container instance as the original Id.
    assertSame(loaded.getId().getContainer(), id.getContainer());
    Course back = redis.get("services.test.course", Course.class);
    assertEquals(loaded.getId(), back.getId());
    assertEquals("Redis course " + suffix, back.getTitle());
    assertSame(Course.ServiceLevel.COMMUNITY, back.getServiceLevelType());
    redis.del("services.test.level");
    redis.del("services.test.id");
    redis.del("services.test.course");
  }
}
