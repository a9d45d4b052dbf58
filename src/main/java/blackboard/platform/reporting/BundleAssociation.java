package blackboard.platform.reporting;

public class BundleAssociation
{
}
