package blackboard.platform.dataintegration.framework;

public interface DataIntegrationHandler
{
}
