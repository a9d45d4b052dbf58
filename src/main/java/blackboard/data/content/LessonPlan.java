/*
 * A content folder that also carries an ordered list of lesson plan sections. The list is not one
 * of the folder's attributes, starts empty and is returned as-is by getComponents, so callers add
 * sections to it directly.
 */
package blackboard.data.content;

import blackboard.persist.DataType;

import java.util.ArrayList;
import java.util.List;

/**
 * A lesson plan: a folder with descriptive sections ({@link LessonPlanComponent}s).
 */
public class LessonPlan extends ContentFolder
{
  private static final long serialVersionUID = 1L;

  public static final DataType DATA_TYPE = new DataType(LessonPlan.class);

  private final List<LessonPlanComponent> _components = new ArrayList<LessonPlanComponent>();

  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }

  public List<LessonPlanComponent> getComponents()
  {
    return _components;
  }
}
