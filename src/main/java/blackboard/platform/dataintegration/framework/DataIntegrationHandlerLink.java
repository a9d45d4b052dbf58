package blackboard.platform.dataintegration.framework;

public class DataIntegrationHandlerLink
{
}
