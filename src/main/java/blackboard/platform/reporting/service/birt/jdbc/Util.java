package blackboard.platform.reporting.service.birt.jdbc;

public class Util
{
}
