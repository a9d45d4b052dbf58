/*
 * Names the attribute keys under which StaffInfo stores each of its values, so that StaffInfo and
 * StaffInfoFolder read and write the same entries.
 */
package blackboard.data.content;

import blackboard.data.BbObjectDef;
import blackboard.platform.api.PublicAPI;

/**
 * 实体定义 - 工作人员信息
 *
 * 此接口定义工作人员信息各属性名称的常量。
 */
@PublicAPI
public interface StaffInfoDef extends BbObjectDef
{
  /** The items parent item Id */
  public static final String PARENT_ID = "ParentId";

  /**   所属课程的Id */
  public static final String COURSE_ID = "CourseId";

  /**
   * Availability flag behind getIsAvailable; StaffInfo's constructor sets it to true.
   */
  public static final String IS_AVAILABLE = "IsAvailable";
  
  /**
   * Folder flag: false for StaffInfo and true for StaffInfoFolder from construction.
   */
  public static final String IS_FOLDER = "IsFolder";
  
  /**
   * Ordering position, initialized to -1 by StaffInfo.
   */
  public static final String POSITION = "Position";
  
  /**
   * Title color text, null until set.
   */
  public static final String TITLE_COLOR = "TitleColor";
  /**
   * 此工作人员信息项的职称
   */
  public static final String TITLE = "Title";
  
  /**  此工作人员的称谓 */
  public static final String SIR_TITLE = "Sirtitle";
  /**	名字字段	*/
  public static final String GIVEN_NAME = "GivenName";
  
  /** 姓字段 */
  public static final String FAMILY_NAME = "FamilyName";
  
  /** 电话号码 */
  public static final String PHONE = "Phone";
  
  /** 电子邮件地址字段 */
  public static final String EMAIL = "Email";
  
  /**   办公室时间字段 */
  public static final String OFFICE_HOURS = "OfficeHours";
  
  /** 办公地址字段 */
  public static final String OFFICE_ADDRESS = "OfficeAddress";
  
  /** 员工图片或头像 */
  public static final String IMAGE_FILE = "ImageFile";
  
  /** 工作人员个人网页网址 */
  public static final String HOME_PAGE_URL = "HomePageUrl";
  
  /** 个人的传记 */
  public static final String BIOGRAPHY = "Biography";
}
