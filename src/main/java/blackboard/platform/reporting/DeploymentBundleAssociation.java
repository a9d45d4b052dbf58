package blackboard.platform.reporting;

public class DeploymentBundleAssociation
{
}
