package blackboard.data.course;

/**
 * Internal extension of {@link CourseCourseManager}.
 */
public interface CourseCourseManagerEx extends CourseCourseManager
{
}
