package blackboard.platform.reporting.service.impl;

import blackboard.persist.Id;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.filesystem.FileSystemService;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.reporting.Report;
import blackboard.platform.reporting.ReportSet;
import blackboard.platform.reporting.ReportingEntitlement;
import blackboard.platform.reporting.ReportingException;
import blackboard.platform.reporting.service.ReportSetManager;
import blackboard.util.FileUtil;
import blackboard.util.zip.ZipUtil;

import java.io.File;
import java.util.List;

public class ReportSetManagerImpl implements ReportSetManager
{
 public ReportSetManagerImpl()
 {
  //this class is stateless
 }

 public ReportSet loadById(Id id) throws ReportingException
 {
   // Any failure from the DAO, checked or unchecked, reaches the caller wrapped in a
   // ReportingException.
   try
   {
   return ReportSetDAO.getInstance().loadById(id);
   }
   catch(Exception e)
   {
     throw new ReportingException(e);
   }
 }
 public void save(ReportSet reportSet) throws ReportingException
 {
  try
   {
   ReportSetDAO.getInstance().persist(reportSet);
   }
   catch(Exception e)
   {
     throw new ReportingException(e);
   }
 }

 public void deleteById(Id id) throws ReportingException
 {
   try
   {
   ReportSetDAO.getInstance().deleteById(id);
   }
   catch(Exception e)
   {
     throw new ReportingException(e);
   }
 }

 /* relationship management */

 public List<Report> loadReportsInSet(Id reportSetId) throws ReportingException
 {
  try
   {
   return ReportSetDAO.getInstance().loadReportsInSet(reportSetId);
   }
   catch(Exception e)
   {
     throw new ReportingException(e);
   }
 }
 
 public List<ReportSet> loadSetsForReport(Id reportId) throws ReportingException
 {
  try
   {
   return ReportSetDAO.getInstance().loadSetsForReport(reportId);
   }
   catch(Exception e)
   {
     throw new ReportingException(e);
   }
 }
 
 /**
  * Adds the report to the set.
  * @param reportSetId
  * @param reportId
  * @throws ReportingException
  */
 public void addReportToSet(Id reportSetId, Id reportId) throws ReportingException
 {
  try
   {
   ReportSetDAO.getInstance().addReportToSet(reportSetId, reportId);
   }
   catch(Exception e)
   {
     throw new ReportingException(e);
   }
 }
 
 public void deleteReportFromSet(Id reportSetId, Id reportId) throws ReportingException
 {
  try
   {
   ReportSetDAO.getInstance().deleteReportFromSet(reportSetId, reportId);
   }
   catch(Exception e)
   {
     throw new ReportingException(e);
   }
 }

 /**
  * Builds a zip of the set's executed reports; archiveFile is written only when at least one
  * report qualifies, so an empty or fully filtered set leaves it untouched.
  */
 public void buildArchiveOfReportsInSet(Id reportSetId, File archiveFile) throws ReportingException
 {
   //check entitlements
   //reports the user is not entitled to are skipped rather than failing the whole archive
   boolean bViewReports = ReportingEntitlement.ViewStoredReports.isEntitled();
   boolean bViewSecureReports = ReportingEntitlement.ViewSecureStoredReports.isEntitled();
   File tempDir = null;
   int copyCount = 0;
   // Loaded before the temp directory exists, so a load failure leaves nothing to clean up.
   List<Report> reports = loadReportsInSet(reportSetId);
   try
   {
     FileSystemService service = FileSystemServiceFactory.getInstance();
     tempDir = service.getUniqueLocalTempDirectory();
     for(Report report : reports)
     {
       //only executed reports the user may view are included
       if(report.getDateExecuted() != null && ((!report.getIsSecure() || bViewSecureReports) && (report.getIsSecure() || bViewReports)))
       {
         // The base filename is the report's folder: it starts and ends with a separator, and
         // substring(1, pos) drops the leading one, so "/a/b/" gives parent "a/b". Each report's
         // files are copied below that path in the temp directory. A name with no "/" makes pos -1
         // and substring throws.
         String folder = ReportFileFactory.getBaseReportFilename(report);
         int pos = folder.lastIndexOf("/");
         String parent = folder.substring(1, pos);
         ContentSystemServiceExFactory.getInstance().getPrivateDocumentManager().copyToLocalResources(folder, new File(tempDir, parent));
         copyCount++;
       }
     }
     // Skipping the zip when nothing was copied avoids producing an archive of an empty directory.
     if(copyCount > 0) {
       ZipUtil.Default.zip(archiveFile, tempDir);
     }
   }
   catch(Exception e)
   {
     throw new ReportingException(e);
   }
   finally
   {
     // Runs on success and failure alike, so the temp directory is removed even when the zip was
     // written or an exception escaped.
     if (tempDir != null)
     { //cleanup temp files
       FileUtil.delete(tempDir);
     }
   }
 }
 
}
