package blackboard.platform.batch.userenroll;

public class BatchUserEnrollmentExtraInfo
{
}
