/*
 * Holds a report type's name and archive handle, set once through private setters, and returns
 * false for the outcomes, course and organization flags. Equality and hashing use only the name,
 * so any ReportType with an equal name compares equal from this side.
 */
package blackboard.platform.reporting;

/**
 * SimpleReportType is a simple implementation of a regular ReportType.
 */
public class SimpleReportType implements ReportType
{
    /**
     * Constructs a report type with the specified name and archive handle.
     */
    public SimpleReportType(String name, String reportArchiveHandle)
    {
        setName(name);
        setReportArchiveHandle(reportArchiveHandle);
    }

    /**
     * {@inheritDoc}
     */
    public String getName()
    {
        return _name;
    }

    private void setName(String name)
    {
        _name = name;
    }

    /**
     * {@inheritDoc}
     */
    public String getReportArchiveHandle()
    {
        return _reportArchiveHandle;
    }

    private void setReportArchiveHandle(String reportArchiveHandle)
    {
        _reportArchiveHandle = reportArchiveHandle;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isOutcomesReport()
    {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isLsCourseReport()
    {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isLsOrgReport()
    {
        return false;
    }

    @Override
	public boolean equals(Object obj)
	{
		// The archive handle plays no part, so two types that differ only in handle are equal. A
		// null name on the other type throws NullPointerException.
		return obj instanceof ReportType && ((ReportType) obj).getName().equals(getName());
	}

	@Override
	public int hashCode()
	{
		return getName().hashCode();
	}

	private String _name;
    private String _reportArchiveHandle;

}
