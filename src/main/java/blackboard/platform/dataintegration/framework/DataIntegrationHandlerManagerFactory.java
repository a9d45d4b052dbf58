package blackboard.platform.dataintegration.framework;

public class DataIntegrationHandlerManagerFactory
{
}
