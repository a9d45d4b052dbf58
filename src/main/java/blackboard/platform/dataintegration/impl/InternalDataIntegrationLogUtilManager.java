package blackboard.platform.dataintegration.impl;

public interface InternalDataIntegrationLogUtilManager
{
}
