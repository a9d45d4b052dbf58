/*
 * Lists the fixed navigation item subgroups, each paired with a lowercase string key; getSubgroup
 * and toString both return that key rather than the constant's name.
 */
package blackboard.data.navigation;

/**
 * An enumeration of system navigation item subgroups.
 *
 */
public enum NavigationItemSubgroup
{
  AdminBuildingBlocks("system_options"),
  AdminCommunityMgmt("portal_areas"),
  AdminContentSystem("content_system"),
  AdminCourseMgmt("course_mgmt"),
  AdminHelp("admin_assistance"),
  AdminOrganizationMgmt("comm_mgmt"),
  AdminOutcomesAssessment("caliper_admin"),
  AdminSecurity("security_integration"),
  AdminSocialLearning("social_learning_cloud"),
  AdminToolsAndUtilities("system_tools"),
  AdminUserMgmt("admin_user_mgmt"),
  CourseCpAssessment("assessment"),
  CourseCpCourseTools("course_tools"),
  CourseCpCustomization("course_customization"),
  CourseCpGradeCenter("grade_center"),
  CourseCpHelp("assistance"),
  CourseCpPackagesAndUtilities("package_utilities"),
  CourseCpUsersAndGroups("users_group"),
  CourseOptions("course_options"),
  CourseUserManagement("course_user_management"),
  HiddenOnpurpose("hidden_onpurpose"),
  ItemAnalysis("item_analysis"),
  OldLfMyInst("old_lf_my_inst"),
  VtbeMashup("vtbe_mashup");

  private final String _subgroupString;

  private NavigationItemSubgroup(String subgroupStr)
  {
    _subgroupString = subgroupStr;
  }

  public String getSubgroup()
  {
    return _subgroupString;
  }

  /**
   * Returns the mapped key, so AdminHelp prints as admin_assistance, while name() still gives
   * AdminHelp and valueOf accepts only the constant name, not this key.
   */
  @Override
  public String toString()
  {
    return _subgroupString;
  }

}
