/*
 * Runs a parameterized report through the ReportProvider inside shared lock work and times the
 * run. It then records last-run statistics and returns a Report that describes the output file.
 * The statistics go to course registry entries for course reports of a course statistics or course
 * content type; for all other reports they go through the definition manager. executeDynamic skips
 * the lock and the bookkeeping and calls the provider directly.
 */
package blackboard.platform.reporting.service.impl;

import blackboard.data.ValidationException;
import blackboard.data.registry.CourseRegistryEntry;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.registry.CourseRegistryEntryDbPersister;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.reporting.ParameterizedReport;
import blackboard.platform.reporting.Report;
import blackboard.platform.reporting.ReportDefinition;
import blackboard.platform.reporting.ReportingException;
import blackboard.platform.reporting.service.ReportDefinitionDbLoader;
import blackboard.platform.reporting.service.ReportDefinitionManagerFactory;
import blackboard.platform.reporting.service.ReportExecutor;
import blackboard.platform.reporting.service.ReportProvider;
import blackboard.platform.reporting.service.ReportProviderFactory;
import blackboard.platform.sharablelock.SharableLockManagerFactory;
import blackboard.platform.sharablelock.SharableLockWork;

import java.io.File;
import java.util.Calendar;
import java.util.List;

/**
 * Implements the ReportExecutor interface.
 */
public class ReportExecutorImpl implements ReportExecutor {
    /**
     * Parameter key whose value, when it is a valid Id, marks the run as a course report.
     */
    private static final String COURSE_ID_PARAM = "param#course#id";

    private static final String COURSE_STATS_TYPE = "course.statistics";

    private static final String COURSE_CONTENT_TYPE = "course.content";

    /**
     * @see blackboard.platform.reporting.service.ReportExecutor#execute(blackboard.platform.reporting.ParameterizedReport,
     *      java.io.File)
     */
    @Override
    public Report execute(ParameterizedReport paramReport, File dir) {
        // Uses a default polling interval of 10 for the shared lock wait.
        return execute(paramReport, dir, 10);
    }

    /**
     * @see blackboard.platform.reporting.service.ReportExecutor#execute(blackboard.platform.reporting.ParameterizedReport,
     *      java.io.File, int)
     */
    @Override
    public Report execute(ParameterizedReport paramReport, File dir, int pollingInterval) {
        Report report = new Report();
        // get the start time
        Calendar startTime = Calendar.getInstance();

        // spin that work and wait for it to complete
        ReportSharableLockWork sharableWork = new ReportSharableLockWork(paramReport, dir);

        // The provider runs inside sharableWork.run under the two named ETL locks. The files it
        // produces are only read back when this returns true.
        boolean rc =
                SharableLockManagerFactory.getInstance().performSharedLockWork(pollingInterval, sharableWork,
                        "etl_aa_reporting", "etl_non_aa_reporting");

        List<File> files = null;
        if (rc) {
            files = sharableWork.getFiles();
        } else {
            // If the work was not performed, no report is built; the caller gets a
            // ReportingException carrying the localized "etl.running.try.again" text.
            BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("reporting");
            String errMessage = bundle.getString("etl.running.try.again");
            throw new ReportingException(errMessage);
        }

        // get the end time
        Calendar endTime = Calendar.getInstance();
        // Elapsed milliseconds, for example start 1,000 and end 4,500 give 3,500. The same endTime
        // is reused for the execution duration below, so both values match.
        Long lastRunDuration = endTime.getTimeInMillis() - startTime.getTimeInMillis();

        ReportDefinition def = paramReport.getReportDefinition();
        setLastRun(def, paramReport, lastRunDuration);

        // create the report object
        report.setDateExecuted(Calendar.getInstance());
        report.setExecutionDuration(endTime.getTimeInMillis() - startTime.getTimeInMillis());
        report.setName(paramReport.getReportDefinition().getName());
        report.setDescription(paramReport.getReportDefinition().getDescription());
        report.setFormat(paramReport.getFormat());
        report.setReportDefinitionId(paramReport.getReportDefinition().getId());
        // Only the first file returned by the provider is recorded as the report file.
        report.setReportFileName(files.get(0).getAbsolutePath());

        // set the brand id of the report, if any
        if (paramReport.getBrand() != null) {
            // Brand is optional; without one, no brand Id is set on the report.
            report.setReportBrandId(paramReport.getBrand().getId());
        }

        return report;
    }

    /**
     * Sets the last run date parameters for a course report
     * 
     * @param def
     * @param paramReport
     * @param lastRunDuration
     */
    private void setLastRun(ReportDefinition def, ParameterizedReport paramReport, Long lastRunDuration) {
        Calendar lastRunTime = Calendar.getInstance();
        // The course Id decides where the statistics go: with a valid Id they go to course
        // registry entries, otherwise to the definition itself.
        Id courseId = (Id) paramReport.getParameters().getValue(COURSE_ID_PARAM);
        if (Id.isValid(courseId)) {
            try {
                List<ReportDefinitionType> typeList =
                        ReportDefinitionDbLoader.Default.getInstance().loadReportTypeByReportDefinition(def);
                // persist last run time for a course report.
                boolean isCourseStatsType = false;
                boolean isCourseContentType = false;
                // The loop stops at the first course statistics or course content type it finds.
                // Either one leads to the same branch, so the order of types does not matter.
                for (ReportDefinitionType type : typeList) {
                    if (COURSE_STATS_TYPE.equals(type.getName())) {
                        isCourseStatsType = true;
                        break;
                    } else if (COURSE_CONTENT_TYPE.equals(type.getName())) {
                        isCourseContentType = true;
                        break;
                    }
                }
                if (isCourseStatsType || isCourseContentType) {
                    CourseRegistryEntryDbPersister crep = CourseRegistryEntryDbPersister.Default.getInstance();

                    // last run time.
                    CourseRegistryEntry entry = new CourseRegistryEntry();
                    entry.setCourseId(courseId);
                    // Keys are built from the persistent name, so a definition named "grades"
                    // stores "grades.last.run.date" and "grades.last.run.duration" for the course.
                    entry.setKey(def.getPersistentName() + ".last.run.date");
                    // Stored as Date.toString text, not as epoch milliseconds.
                    entry.setValue(lastRunTime.getTime().toString());
                    // Any existing entry with this key for the course is deleted before the new
                    // one is persisted, so each course keeps one current value per key.
                    crep.deleteByKeyAndCourseId(def.getPersistentName() + ".last.run.date", courseId);
                    crep.persist(entry);

                    // last run duration.
                    entry = new CourseRegistryEntry();
                    entry.setCourseId(courseId);
                    entry.setKey(def.getPersistentName() + ".last.run.duration");
                    entry.setValue(lastRunDuration.toString());
                    crep.deleteByKeyAndCourseId(def.getPersistentName() + ".last.run.duration", courseId);
                    crep.persist(entry);
                }
            } catch (PersistenceException e) {
                // Checked persistence and validation failures are rethrown as runtime exceptions,
                // so execute keeps an unchecked signature.
                throw new PersistenceRuntimeException(e);
            } catch (ValidationException e) {
                throw new PersistenceRuntimeException(e);
            }
        } else {
            // Non-course runs store the time and duration on the definition itself.
            ReportDefinitionManagerFactory.getInstance().updateLastRunStatistics(def.getId(), lastRunTime, lastRunDuration);
        }
    }

    /**
     * @see blackboard.platform.reporting.service.ReportExecutor#executeDynamic(blackboard.platform.reporting.ParameterizedReport)
     */
    @Override
    public String executeDynamic(ParameterizedReport paramReport) {
        ReportProvider provider = ReportProviderFactory.getInstance();
        // No lock, timing or last-run statistics are applied on this path.
        return provider.executeDynamic(paramReport);
    }

    /**
     * A wrapper for execution of the report provider as a shareable lock work.
     */
    private static final class ReportSharableLockWork implements SharableLockWork {
        /**
         * Constructor.
         * 
         * @param paramReport Parameterized Report
         * @param dir Output directory
         */
        public ReportSharableLockWork(ParameterizedReport paramReport, File dir) {
            _paramReport = paramReport;
            _dir = dir;
        }

        /**
         * @see blackboard.platform.sharablelock.SharableLockWork#run()
         */
        @Override
        public void run() {
            ReportProvider provider = ReportProviderFactory.getInstance();
            // The files are kept so execute can read them through getFiles once the lock work
            // returns.
            _files = provider.execute(_paramReport, _dir);
        }

        /**
         * Returns a list of files generated by the provider.
         * 
         * @return A list of files returned by the provider.
         */
        public List<File> getFiles() {
            return _files;
        }

        ParameterizedReport _paramReport;

        File _dir;

        /**
         * Stays null until run has executed.
         */
        List<File> _files = null;
    }
}
