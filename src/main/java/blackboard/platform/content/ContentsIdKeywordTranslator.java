/*
 * Translates a keyword string into the id of a labelled top-level content item of one course, for
 * use by IdTORest. It loads the course first and maps the keyword to a LabelEnum. For an Ultra
 * course it looks up the top content carrying that label. INVALID_TOC yields null, and a resolved
 * label on a non-Ultra course raises IllegalArgumentException.
 */
package blackboard.platform.content;

import blackboard.data.course.Course;
import blackboard.data.util.ContentUtil;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.CourseDbLoader;
import blackboard.platform.rest.util.IdTORest;
import blackboard.util.LabelEnum;

public class ContentsIdKeywordTranslator implements IdTORest.IdKeywordTranslator
{
  private final Id _courseId;
  private final boolean _useNullAsRoot;

  public ContentsIdKeywordTranslator(Id courseId)
  {
    _courseId = courseId;
    _useNullAsRoot = false;
  }

  public ContentsIdKeywordTranslator(Id courseId, boolean useNullAsRoot)
  {
    _courseId = courseId;
    _useNullAsRoot = useNullAsRoot;
  }

  @Override
  public Id translatedKeywordToId(String contentsIdStr)
  {

    Course course;
    try
    {
      // A course that cannot be loaded is reported as an IllegalArgumentException instead of a
      // PersistenceException.
      course = CourseDbLoader.Default.getInstance().loadById(_courseId);
    }
    catch (PersistenceException e)
    {
      throw new IllegalArgumentException("The course Id " + _courseId + " is invalid.");
    }

    LabelEnum hardCodedName = null;

    // With useNullAsRoot set, a null keyword stands for the Ultra table-of-contents root label;
    // otherwise null goes through the normal label lookup.
    if (_useNullAsRoot && contentsIdStr == null)
    {
      hardCodedName = LabelEnum.ULTRA_COURSE_TOC_ROOT_LABEL;
    }
    else
    {
      hardCodedName = LabelEnum.getLabelEnumByLabel(contentsIdStr);
    }

    if (hardCodedName != LabelEnum.INVALID_TOC)
    {
      if (course.getUltraStatus().isUltra())
      {
        return ContentUtil.getTopContentLabeled(_courseId, hardCodedName.getLabel());
      }
      else
      {
        throw new IllegalArgumentException("Finding children for " + hardCodedName
            + " is applicable to Ultra courses only.");
      }

    }
    return null;
  }

}
