/*
 * Two shared string constants, CloudId and CloudAvatarURL, used as fixed key names.
 */
package blackboard.data.user.cloud.impl;

public interface UserCloudProfileDef {
  public static final String CLOUD_ID = "CloudId";

  public static final String CLOUD_AVATAR_URL = "CloudAvatarURL";
}
