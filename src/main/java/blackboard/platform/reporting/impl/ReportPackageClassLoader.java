package blackboard.platform.reporting.impl;

public class ReportPackageClassLoader
{
}
