/*
 * Constants naming the mapped properties of a notification item recipient, such as its item, user
 * and group, plus its status, type and indicator flags, added to those inherited from
 * IdentifiableDef.
 */
package blackboard.platform.nautilus.service.impl;

import blackboard.data.IdentifiableDef;

public interface NotificationItemRecipientDef extends IdentifiableDef {

  /**
   * Constant names and values differ, so match on the value: EUD_ITEM_PK1 is "eudItemId".
   */
  public static final String EUD_ITEM_PK1 = "eudItemId";

  public static final String RESPONSE_RECEIVED = "responseReceived";

  public static final String SUPPRESS_DISPLAY_IND = "suppressDisplay_ind";

  public static final String STATUS = "status";

  public static final String TYPE = "type";

  public static final String USER_PK1 = "userId";

  public static final String GROUP_PK1 = "groupId";

  public static final String AVAILABLE_IND = "available_ind";

  public static final String REMINDED_IND = "reminded_ind";

  public static final String SEEN_IND = "seen_ind";

  public static final String UUID = "uuid";

}
