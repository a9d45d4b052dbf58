/*
 * Two threads hash the same input 20000 times each, one through getHashValue and the other through
 * calculateHash. Each result is compared with a value computed beforehand, and any mismatch adds
 * to a shared counter.
 */
package blackboard.platform.security;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class SecurityUtilTest
{
  @Test
  public void hashesStayRightWhenComputedAtOnce() throws Exception
  {
    final String hash = SecurityUtil.getHashValue("abc");
    final String md5 = SecurityUtil.calculateHash("abc");
    final AtomicInteger wrong = new AtomicInteger();
    Thread other = new Thread(() -> {
      for (int i = 0; i < 20000; i++)
        if (!hash.equals(SecurityUtil.getHashValue("abc")))
          wrong.incrementAndGet();
    });
    other.start();
    for (int i = 0; i < 20000; i++)
      if (!md5.equals(SecurityUtil.calculateHash("abc")))
        wrong.incrementAndGet();
    // Waits for the other thread before reading the counter, so all of its mismatches are counted.
    other.join();
    assertEquals(0, wrong.get());
  }
}
