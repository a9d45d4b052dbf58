/*
 * Each call to createMessage hands back a new, separate BbMail instance.
 */
package blackboard.platform.email;

public class BbMailManager
{
  public static final String DEFAULT_DUMMY_ADDRESS = "do-not-reply@noreply.example";

  public BbMail createMessage()
  {
    BbMail message = new BbMail();
    return message;
  }
}
