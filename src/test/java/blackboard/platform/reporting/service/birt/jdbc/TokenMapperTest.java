package blackboard.platform.reporting.service.birt.jdbc;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * TokenMapper.main(query, product, major, minor) prints the query with the canonical names
 * mapped for that database; quoted text and unknown databases are left alone.
 */
public class TokenMapperTest
{
  @Test
  public void mainPrintsTheQueryMappedForTheDatabase()
  {
    assertEquals("SELECT coalesce(u.email, 'nvl') FROM users u WHERE u.dtmodified < current_timestamp",
                 runMain("SELECT NVL(u.email, 'nvl') FROM users u WHERE u.dtmodified < SYSDATE", "PostgreSQL"));
    assertEquals("SELECT NVL(a) FROM t", runMain("SELECT NVL(a) FROM t", "Other Database"));
  }

  private static String runMain(String query, String product)
  {
    PrintStream out = System.out;
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    System.setOut(new PrintStream(buffer, true));
    try
    {
      TokenMapper.main(new String[] { query, product, "14", "0" });
    }
    finally
    {
      System.setOut(out);
    }
    return buffer.toString().trim();
  }
}
