package blackboard.platform.batch.feed;

public class DataRow
{
}
