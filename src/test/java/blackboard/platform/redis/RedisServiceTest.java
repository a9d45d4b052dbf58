package blackboard.platform.redis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import blackboard.platform.TestProgram;

import org.junit.Test;

public class RedisServiceTest
{
  @Test
  public void valuesAreStoredReadAndExpired() throws Exception
  {
    TestProgram.start();
    RedisService redis = RedisServiceFactory.getInstance();
    redis.set("services.test.kept", "a");
    redis.set("services.test.expiring", "b", 1L);
    assertEquals("a", redis.get("services.test.kept", String.class));
    assertEquals("b", redis.get("services.test.expiring", String.class));
    Thread.sleep(2100L);
    assertNull(redis.get("services.test.expiring"));
    redis.del("services.test.kept");
  }
}
