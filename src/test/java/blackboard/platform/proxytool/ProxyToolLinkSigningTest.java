package blackboard.platform.proxytool;

import static org.junit.Assert.assertEquals;

import blackboard.platform.TestProgram;
import blackboard.platform.proxytool.impl.MACSecurityProfileArgs;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * The launch arguments of a tool link on this machine are signed by the security profile that the
 * module XML registers for the tool's scheme: the argument values sorted by name, then the shared
 * secret, hashed.
 */
public class ProxyToolLinkSigningTest
{
  @Test
  public void linkSignedByItsSecurityProfile() throws Exception
  {
    TestProgram.start();
    Map<String, String> args = new HashMap<String, String>();
    args.put("url", "http://127.0.0.1:8080/tool/launch");
    args.put("course_id", "c1");
    String mac = ProxyToolUtil.getInstance().generateMAC(args, "lti_basic_hash_message_security",
                                                         new MACSecurityProfileArgs("secret", "SHA-1"));

    byte[] digest = MessageDigest.getInstance("SHA-1")
        .digest("c1http://127.0.0.1:8080/tool/launchsecret".getBytes(StandardCharsets.UTF_8));
    assertEquals(Base64.getEncoder().encodeToString(digest), mac);
  }
}
