/*
 * Schedules reports, runs a scheduled report, and reads and writes the scheduled-execution window
 * kept in registry entries. schedule turns a parameterized report into a queued Report and saves
 * it. execute later reloads that report, rebuilds its parameters from the definition plus the
 * saved values, runs it into a temporary directory, copies the output into the content system and
 * saves the updated record. The window's start time and duration come from admin registry entries,
 * and its days-to-save and batch size come from system registry entries.
 */
package blackboard.platform.reporting.service.impl;

import blackboard.data.ValidationException;
import blackboard.data.registry.AdminSystemRegistryEntry;
import blackboard.data.registry.SystemRegistryEntry;
import blackboard.db.BbDatabase;
import blackboard.db.DatabaseTransaction;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.DatabaseContainer;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.registry.AdminSystemRegistryEntryDbLoader;
import blackboard.persist.registry.AdminSystemRegistryEntryDbPersister;
import blackboard.persist.registry.SystemRegistryEntryDbLoader;
import blackboard.persist.registry.SystemRegistryEntryDbPersister;
import blackboard.platform.contentsystem.manager.IDocumentManager;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.reporting.ParameterValue;
import blackboard.platform.reporting.ParameterizedReport;
import blackboard.platform.reporting.Parameters;
import blackboard.platform.reporting.Report;
import blackboard.platform.reporting.ReportDefinition;
import blackboard.platform.reporting.ReportParameters;
import blackboard.platform.reporting.ReportingException;
import blackboard.platform.reporting.service.ReportBrandDbLoader;
import blackboard.platform.reporting.service.ReportDefinitionManagerFactory;
import blackboard.platform.reporting.service.ReportExecutorFactory;
import blackboard.platform.reporting.service.ReportManagerFactory;
import blackboard.platform.reporting.service.ReportParameterizerFactory;
import blackboard.platform.reporting.service.ReportScheduler;
import blackboard.util.FileUtil;

import java.io.File;
import java.sql.Connection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ReportSchedulerImpl implements ReportScheduler
{
  /**
   * The format is shared by all threads. Parsing goes through the synchronized parseDate. The
   * pattern "H:mm" accepts values such as "9:30" or "14:05".
   */
  private static final SimpleDateFormat _sdf = new SimpleDateFormat("H:mm");

	private static final String START_TIME_KEY = "scheduled_report_queuing_start_time";
  private static final String DURATION_KEY = "scheduled_report_execution_duration";
  private static final String DAYS_TO_SAVE_KEY = "ETL_Log_Days_Old_Limit";
  private static final String BATCH_SIZE_KEY = "ETL_aa_batch_size";

  public Report createScheduledReport(ParameterizedReport paramReport)
    throws ReportingException
  {
    Report report = new Report();

    report.setName(paramReport.getReportDefinition().getName());
    report.setDescription(paramReport.getReportDefinition().getDescription());
    report.setFormat(paramReport.getFormat());
    report.setReportDefinitionId(paramReport.getReportDefinition().getId());
    if (paramReport.getBrand() != null)
      report.setReportBrandId(paramReport.getBrand().getId());
    // The schedule time is the current moment, and the report is marked as queued so that it waits
    // for execution.
    report.setDateScheduled(Calendar.getInstance());
    report.setIsInQueue(true);

    List<ParameterValue> list = new ArrayList<ParameterValue>();
    ReportParameters parameters = paramReport.getParameters();

    // Branding parameters are skipped because the brand is kept separately, as the report's brand
    // id.
    for (String key : parameters)
    {
      if (!Parameters.Branding.isBrandingParam(key))
        list.add(new ParameterValue(key, parameters.getValue(key)));
    }

    report.setParameters(list);

    return report;
  }

  public Report schedule(ParameterizedReport paramReport)
    throws ReportingException
  {
    Report report = createScheduledReport(paramReport);

    // The report is saved together with its own tags and the parameter list built above.
    ReportManagerFactory.getInstance().save(report, report.getTags(), report.getParameters());

    return report;
  }

  @SuppressWarnings("deprecation")
  public Report execute(Id reportId)
    throws ReportingException
  {
    File outputDir = null;
    try
    {
      Report report = ReportManagerFactory.getInstance().loadById(reportId, false, true);
      // A report that is no longer scheduled raises a localized error. That error is caught by the
      // generic handler below and rethrown with the general execute-failure message.
      if (!report.isScheduled())
      {
        BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("reporting");
        throw new ReportingException(bundle.getString("scheduled.execute.already.run"));
      }

      ReportDefinition reportDef = ReportDefinitionManagerFactory.getInstance().loadById(report.getReportDefinitionId());
      // Parameters start from the definition's current list. Saved values are applied on top of
      // it, and null or empty-string values are skipped, so those parameters keep their default
      // values.
      ParameterizedReport pReport = ReportParameterizerFactory.getInstance().createBasic(reportDef);
      List<ParameterValue> savedParamValues = report.getParameters();
      if(savedParamValues != null)
      {
        for(ParameterValue param : savedParamValues)
        {
          if(param.getValue() != null && !("".equals(param.getValue())))
          {
            pReport.getParameters().setValue(param.getName(), param.getValue());
          }
        }
      }

      pReport.setFormat(report.getFormat());
      Id brandId = report.getReportBrandId();
      // The brand is loaded only for a valid id; otherwise the report runs unbranded.
      if(Id.isValid(brandId)) pReport.setBrand(ReportBrandDbLoader.Default.getInstance().loadById(brandId));

      // A temporary shared directory is created for the output. The directory is removed both
      // after a successful copy and in the finally block.
      outputDir = FileSystemServiceFactory.getInstance().getUniqueSharedTempDirectory();

      // run the report and save the output to the temp directory
      Report newReport = ReportExecutorFactory.getInstance().execute(pReport, outputDir, 10);

      // keep ID / date scheduled; update date run and file name
      report.setDateExecuted(newReport.getDateExecuted());
      report.setExecutionDuration(newReport.getExecutionDuration());

      // update the report file name (file name only, without the path)
      report.setReportFileName(new File(newReport.getReportFileName()).getName());

      // generate the report filename
      newReport.setId(reportId);
      // The new report carries the scheduled report's id, so the base file name is derived for
      // this report. For example, "a/b/c/" is trimmed to "a/b/c", which gives parent "a/b" and
      // child "c".
      String folder = ReportFileFactory.getBaseReportFilename(newReport);
      if (folder.endsWith("/"))
        folder = folder.substring(0, folder.length() - 1);

      // A path with no slash leaves pos at -1, and substring(0, -1) then throws; this ends up as
      // the general execute failure.
      int pos = folder.lastIndexOf("/");
      String parent = folder.substring(0, pos);
      String child = folder.substring(pos + 1);

      // ensure the folder exists
      ContentSystemServiceExFactory.getInstance().getPrivateDocumentManager().findOrCreateFolder(parent);

      // copy the output from outputDir into the content system
      ContentSystemServiceExFactory.getInstance().getPrivateDocumentManager().writeToContentSystem(outputDir, parent, child, IDocumentManager.DuplicateFileHandling.Replace);

      // This removes the output as soon as it has been copied. The finally block repeats the
      // delete so that failure paths clean up too.
      FileUtil.delete(outputDir);

      // save the report
      ReportManagerFactory.getInstance().save(report);

      return report;
    }
    catch (FileSystemException fse)
    {
      // FileSystemException is caught before the generic handler, so a failure to create the
      // temporary directory gets its own message.
      BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("reporting");
      throw new ReportingException(bundle.getString("scheduled.execute.temp.create.failure"), fse);
    }
    catch (Exception e)
    {
      BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("reporting");
      throw new ReportingException(bundle.getString("scheduled.execute.failure"), e);
    }
    finally
    {
      if (outputDir != null)
        FileUtil.delete(outputDir);
    }
  }

  public ExecutionWindow getExecutionWindow()
    throws ReportingException
  {
    try
    {
      // Admin entries are read through the persistence manager of the admin database. System
      // entries are read through the default system-registry loader.
      DatabaseContainer container =
        DatabaseContainer.getNamedInstance(BbDatabase.getAdminInstanceName());
      BbPersistenceManager bbPm =
        BbPersistenceManager.getInstance(container);
      AdminSystemRegistryEntryDbLoader loader =
        (AdminSystemRegistryEntryDbLoader)bbPm.getLoader("AdminSystemRegistryEntryDbLoader");

      AdminSystemRegistryEntry startEntry = loader.loadByKey(START_TIME_KEY);
      AdminSystemRegistryEntry durationEntry = loader.loadByKey(DURATION_KEY);
      
      SystemRegistryEntryDbLoader systeRegDBLoader =  SystemRegistryEntryDbLoader.Default.getInstance();
      SystemRegistryEntry daysToSaveEntry = systeRegDBLoader.loadByKey(DAYS_TO_SAVE_KEY);
      SystemRegistryEntry batchSizeEntry = systeRegDBLoader.loadByKey(BATCH_SIZE_KEY);
  
      Calendar startTime = Calendar.getInstance();
			// Only the time of day is taken from the entry; for example, "14:05" sets hour 14 and
			// minute 5.
			startTime.setTime(parseDate(startEntry.getPersistentValue()));
      // A missing entry or a value that is not a number ends in the catch block and is rethrown as
      // a window-load failure.
      long duration = Long.parseLong(durationEntry.getPersistentValue());
      int daysToSave = Integer.parseInt(daysToSaveEntry.getPersistentValue());
      int batchSize = Integer.parseInt(batchSizeEntry.getPersistentValue());

      return new ExecutionWindow(startTime, duration, daysToSave, batchSize);
    }
    catch (Exception e)
    {
      BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("reporting");
      throw new ReportingException(bundle.getString("scheduled.window.load.failure"), e);
    }
  }

	/**
	 * Synchronized because the shared SimpleDateFormat keeps mutable state while it parses.
	 */
	private static synchronized Date parseDate(String date) throws ParseException {
        return _sdf.parse(date);
    }

  public void setExecutionWindow(final ExecutionWindow window)
    throws ReportingException
  {
    try
    {
      final DatabaseContainer container =
        DatabaseContainer.getNamedInstance(BbDatabase.getAdminInstanceName());
      final BbPersistenceManager bbPm =
        BbPersistenceManager.getInstance(container);
      final SystemRegistryEntryDbLoader systeRegDBLoader =  SystemRegistryEntryDbLoader.Default.getInstance();
      final SystemRegistryEntryDbPersister SystemRegDbPersister = SystemRegistryEntryDbPersister.Default.getInstance();
      
      // The transaction runs on the connection manager of the admin database.
      container.getBbDatabase().
        getConnectionManager().
        performTransaction(new DatabaseTransaction("ReportSchedulerImpl.setExecutionWindow")
      {
        public void run(Connection con)
          throws PersistenceException, ValidationException
        {
          AdminSystemRegistryEntryDbLoader loader =
            (AdminSystemRegistryEntryDbLoader)bbPm.getLoader("AdminSystemRegistryEntryDbLoader");
          AdminSystemRegistryEntryDbPersister persister =
            (AdminSystemRegistryEntryDbPersister)bbPm.getPersister("AdminSystemRegistryEntryDbPersister");

          // The admin entries are loaded and persisted with the transaction's connection. The
          // start time is written in the same "H:mm" pattern that getExecutionWindow parses.
          AdminSystemRegistryEntry startEntry = loader.loadByKey(START_TIME_KEY, con);
          startEntry.setValue(_sdf.format(window.getStartTime().getTime()));
          persister.persist(startEntry, con);

          AdminSystemRegistryEntry durationEntry = loader.loadByKey(DURATION_KEY, con);
          durationEntry.setValue(String.valueOf(window.getDuration()));
          persister.persist(durationEntry, con);
          
          // These two system entries go through the default system-registry loader and persister,
          // which are called without the transaction's connection.
          SystemRegistryEntry daysToSaveEntry = systeRegDBLoader.loadByKey(DAYS_TO_SAVE_KEY);
          daysToSaveEntry.setValue(String.valueOf(window.getDaysToSave()));
          SystemRegDbPersister.persist(daysToSaveEntry);

          SystemRegistryEntry batchSizeEntry = systeRegDBLoader.loadByKey(BATCH_SIZE_KEY);
          batchSizeEntry.setValue(String.valueOf(window.getBatchSize()));
          SystemRegDbPersister.persist(batchSizeEntry);
        }
      });
    }
    catch (Exception e)
    {
      BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("reporting");
      throw new ReportingException(bundle.getString("scheduled.window.save.failure"), e);
    }
  }
}
