package blackboard.platform.reporting;

/**
 * SystemReportType is a collection of system ReportTypes, all stored in the system report archive.
 */
public enum SystemReportType implements ReportType
{
    /**
     * Course content
     */
    CourseStats("course.content"),

    /**
     * Item content
     */
    ItemStats("course.statistics"),

    /**
     * Learner activity
     */
    LearnerStats("learner.statistics"),

    /**
     * Access by organization
     */
    OrgStats("organization.statistics"),

    /**
     * System usage statistics
     */
    SystemStats("system.statistics"),

    /**
     * Learning Standards activity
     */
    Standards("learning.standards"),

    /**
     * Learning Standards disciplines summary
     */
    StandardsDiscipline("learning.standards.discipline"),

    /**
     * Learning Standards levels summary
     */
    StandardsLevel("learning.standards.level"),

    /**
     * Learning Standards activity
     */
    StandardsStandard("learning.standards.standard"),

    /**
     * Learning Standards activity drilldown
     */
    StandardsDrilldown("learning.standards.drilldown"),

    /**
     * Grade Center column statistics
     */
    GradeCenterColumnStats("learn.course.gradecenter.column.stats"),

    /**
     * Rubric Statistics
     */
    RubricStats("learn.course.rubric.stats"),

    /**
     * User Activity Statistics
     */
    UserActivityStats("user.activity.statistics"),

    /**
     * Surveys Report
     */
    LearnSurveys("learn.surveys"),

    //Learn Surveys Custom Report
    LearnSurveysCustom("learn.surveys.custom");


    /**
     * {@inheritDoc}
     */
    public String getName()
    {
        return _name;
    }

    /**
     * {@inheritDoc}
     */
    public String getReportArchiveHandle()
    {
        // Every constant shares this one archive handle.
        return "system_report_archive";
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
        // Only ItemStats counts as an LS course report.
        return ItemStats.equals(this);
    }

    /**
     * {@inheritDoc}
     */
    public boolean isLsOrgReport()
    {
        // Only OrgStats counts as an LS org report.
        return OrgStats.equals(this);
    }

    private SystemReportType(String name)
    {
        _name = name;
    }

    private String _name;

}
