package blackboard.platform.batch.course;

public class BatchCourse
{
}
