package blackboard.data.navigation;

import blackboard.data.IdentifiableDef;

/**
 * Property and column names of {@link NavigationApplicationSetting}.
 */
public interface NavigationApplicationSettingDef extends IdentifiableDef
{
  /**
   * @field The unique Id of the node affiliate context that this
   *        object is referencing.
   */
  String AFFILIATE_CONTEXT_ID = "nodeAffiliateContextId";

  /**
   * @field The unique identifier of the resource.
   */
  String APPLICATION = "application";

  /**
   * @field Is the application availabilty enabled on/at a node context?
   */
  String SETTING_ENABLED = "settingEnabled";

  /**
   * @field The setting reference type of this object.
   */
  String SETTING_TYPE = "settingType";

  /**
   * @field Is the setting for a course or organization?
   */
  String IS_COURSE = "isCourse";



  /**
   * @field The column of the node affiliate context that this
   *        object is referencing.
   */
  String AFFILIATE_CONTEXT_ID_COLUMN_NAME = "mi_affiliate_context_pk1";

  /**
   * @field The unique identifier of the resource.
   */
  String APPLICATION_COLUMN_NAME = "application";

  /**
   * @field Is the application availabilty enabled on/at a node context?
   */
  String SETTING_ENABLED_COLUMN_NAME = "enabled_ind";

  /**
   * @field The setting reference type of this object.
   */
  String SETTING_TYPE_COLUMN_NAME = "setting_type";

  /**
   * @field Is the setting for a course or organization?
   */
  public static final String IS_COURSE_COLUMN_NAME = "is_course_setting_ind";

}
