package blackboard.platform.course;

import blackboard.data.course.Group;
import blackboard.persist.Id;
import blackboard.platform.gradebook2.ActivityCountColumnDef;
import blackboard.platform.gradebook2.GradableItem;

import java.util.List;

/**
 * A CourseGroupToolSingleGradeHandler allows a tool to hook into the grade handling mechanism for groups. In cases where each enrolled group member is to be graded
 * one-on-one separately, rather then the whole group receiving a single grade, a CourseGroupToolSingleGradeHandler handler should be created allow for the tool
 * denoted by {@link blackboard.platform.course.CourseGroupToolSingleGradeHandler#getToolHandle()} to hook into the single grading schema.
 */
public interface CourseGroupToolSingleGradeHandler
{
  /**
   * Get the handle of a specific tool. This handle determines which tool is supported.
   *
   * @return the handle of the tool that is supported
   */
  public String getToolHandle();

  /**
   * Get the score provider handle generated from the tool.
   *
   * @return the score provider handle of the tool
   */
  public String getScoreProviderHandle();

  /**
   * A CourseGroup will be represented by a column in a gradebook aggregating the scores of all group members in a group
   * taken by a tool implementing this handler.<br>
   * This method will create a gradable item representing the CourseGroup and will provide the necessary information to
   * its creator so that it can update one of the fields of the gradable item.<br>
   * For example a quiz tool will need to return a gradable item containing information regarding the average scores of
   * the members of the CourseGroup and the score calculated counting only the 50% of the members that did the test best
   * The developer is free to calculate these numbers, or any other data to be used with the gradable item he creates.
   *
   * @param courseGroup the course group which is going to be represented by the gradable item
   * @return a gradable item representing the collected scores and information relative to a course group calculated by
   * the tool.
   */
  public GradableItem getGradableItem(Group courseGroup);

  /**
   * As stated in the {@link #getGradableItem(blackboard.data.course.Group)} method, the gradable item will represent information
   * relative to a course group.  This method allows updating a specific field of the gradable item previously created.
   * As an example if we are storing the the average score of all group members in the gradable item, this method would
   * allow the calling Tool to update this particular score.
   *
   * @param colDefs the definitions of the column that will be used to help create an ActivityCountColumn
   * @param courseGroup a {@link blackboard.data.course.Group} the system wants to update a particular value
   * @param newPoints the new points to insert in the gradableItem
   * @return the Id of the updated GradableItem
   */
  public Id updateGradableItem(List<ActivityCountColumnDef> colDefs, Group courseGroup, Double newPoints);
}
