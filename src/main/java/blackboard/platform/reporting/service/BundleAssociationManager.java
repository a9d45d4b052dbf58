package blackboard.platform.reporting.service;

public interface BundleAssociationManager
{
}
