package blackboard.platform.dataintegration.impl;

public class InternalDataIntegrationManagerFactory
{
}
