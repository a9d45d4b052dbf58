package blackboard.platform.reporting;

public class BundleParameters
{
}
