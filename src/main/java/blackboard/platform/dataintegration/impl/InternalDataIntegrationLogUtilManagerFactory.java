package blackboard.platform.dataintegration.impl;

public class InternalDataIntegrationLogUtilManagerFactory
{
}
