package blackboard.platform.reporting.service.impl;

public class ArchiveInfo
{
}
