/*
 * Extension point contract that lets plugins replace the URL a user is sent to after logging in.
 */
package blackboard.platform.authentication;

import blackboard.data.user.User;
import blackboard.platform.api.PublicAPI;

@PublicAPI
public interface PostLoginUrlInterceptor
{
  public static final String EXTENSION_POINT = "blackboard.platform.authPostLoginUrlInterceptor";

  public String getPostLoginUrl(User user, String proposedPostLoginUrl);
}
