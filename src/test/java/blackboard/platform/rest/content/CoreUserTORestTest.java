/*
 * Builds a CoreUserTORest from the administrator user and checks that its user name is kept and
 * the escaped ampersand in its company is unescaped.
 */
package blackboard.platform.rest.content;

import static org.junit.Assert.assertEquals;

import blackboard.data.user.User;
import blackboard.persist.user.UserDbLoader;
import blackboard.platform.TestProgram;

import org.junit.Test;

public class CoreUserTORestTest
{
  @Test
  public void userBecomesTransferObjectWithEscapedFieldsUnescaped() throws Exception
  {
    TestProgram.start();
    User user = UserDbLoader.Default.getInstance().loadByUserName("administrator");
    // The company is changed only in memory; the transfer object is built from this unsaved
    // object.
    user.setCompany("Smith &amp; Sons");
    CoreUserTORest to = new CoreUserTORest(user);
    assertEquals("administrator", to.getUserName().getRawText());
    assertEquals("Smith & Sons", to.getCompany().getRawText());
  }
}
