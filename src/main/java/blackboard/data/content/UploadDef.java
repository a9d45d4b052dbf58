/*
 * Names the attribute keys that Upload uses for its course membership id, upload date and file id.
 */
package blackboard.data.content;

import blackboard.data.BbObjectDef;
import blackboard.platform.api.PublicAPI;

@PublicAPI
public interface UploadDef
    extends BbObjectDef
{
  /**
   * 上传的课程成员资格的Id
   */
  public static final String COURSE_MEMBERSHIP_ID = "CourseMembershipId";

  /**
   * 上传日期（存储为Calendar）
   */
  public static final String UPLOAD_DATE = "UploadDate";

  /**
   * 上载的文件的Id（外键）
   */
  public static final String FILE_ID = "FileId";
}
