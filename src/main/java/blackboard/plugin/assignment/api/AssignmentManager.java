package blackboard.plugin.assignment.api;

import blackboard.base.IFactory;
import blackboard.data.course.Course;
import blackboard.data.gradebook.impl.AttemptFile;
import blackboard.persist.Id;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.api.Visibility;
import blackboard.platform.api.Volatility;
import blackboard.platform.contentsystem.data.ResourceFile;
import blackboard.platform.extension.util.ExtensionIFactory;
import blackboard.platform.gradebook2.AttemptDetail;
import blackboard.platform.gradebook2.GroupAttemptFile;

import java.io.File;

/**
 * Use this API to facilitate management of Assignments and their association with Students' attempts.
 */
@PublicAPI(visibility = Visibility.Private, volatility = Volatility.Evolving, rationale = "Still designing/implementing and expect changes during development.")
public interface AssignmentManager {

  /**
   * Assignments get their implementations within this extension module.
   */
  public final static String       EXTENSION_POINT_MODULE = "blackboard.plugin.assignment";
  /**
   * Assignments get their implementations from this extension point.
   */
  public final static String       EXTENSION_POINT        = "blackboard.plugin.assignment.assignmentManager";

  /**
   * Keys into the Map handed to the AttemptFileInlineView constructor; only VIEW_URL, VIEW_UUID,
   * DOWNLOAD_URL and TIME_ESTIMATE are read there. The value stored under TIME_ESTIMATE must be a
   * decimal long, or the view reports no estimate.
   */
  public final static String       VIEW_URL               = "viewUrl";
  public final static String       VIEW_UUID              = "viewUuid";
  public final static String       DOWNLOAD_URL           = "downloadUrl";
  public final static String       FILE_ID                = "file_id";
  public final static String       FILE_NAME              = "fileName";
  public final static String       EDIT_MODE              = "editMode";
  public final static String       TIME_ESTIMATE          = "timeEstimate";

  /**
   * Shared factory that resolves the implementation through EXTENSION_POINT using a transaction
   * factory, so callers get an implementation without naming a concrete class.
   */
  public static final IFactory<AssignmentManager> Factory = ExtensionIFactory.getTransactionFactory(AssignmentManager.class, EXTENSION_POINT, true);



  /**
   * Given an Assignment, Grade Center column, and attempt, create a portfolio entry storing the attempt of the assignment in a portfolio archive. File
   * content identified with the attemptDetail are inserted as versions in the portfolio entry.
   *
   * @param attemptDetail
   * @param userId
   * @throws Exception
   */
  public void handlePortfolioSubmission(AttemptDetail attemptDetail, Id userId) throws Exception;


  /**
   * Return an inline view of an individual attempt file using the default document viewer credentials.
   *
   * @param attemptFile
   * @param course
   *
   * @return an object containing the handles for viewing or downloading the file
   */
  public AttemptFileInlineView processInlineView(AttemptFile attemptFile, Course course);

  /**
   * Return an inline view of an individual attempt file using the default document viewer credentials.
   *
   * @param attemptFile
   * @param course
   * @param resourceFile
   *
   * @return an object containing the handles for viewing or downloading the file
   */
  public AttemptFileInlineView processInlineView(AttemptFile attemptFile, Course course,  ResourceFile resourceFile);

  /**
   * Return an inline view of an individual attempt file using the default document viewer credentials.
   *
   * @param attemptFile
   * @param course
   *
   * @return an object containing the handles for viewing or downloading the file
   */
  public AttemptFileInlineView processInlineView(GroupAttemptFile attemptFile, Course course);

  /**
   * Return an inline view of an individual attempt file using the default document viewer credentials.
   *
   * @param attemptFile
   * @param course
   * @param resourceFile
   *
   * @return an object containing the handles for viewing or downloading the file
   */
  public AttemptFileInlineView processInlineView(GroupAttemptFile attemptFile, Course course, ResourceFile resourceFile);

  /**
   * Get a course storage specific inline viewer URL based upon an AttemptFile object. The supplied viewerUuid is optional, and if supplied, will be stored
   * with the Id of the attempt file so that at time of delete the viewer will also be deleted.
   *
   * @param attemptFile
   * @param course
   * @param viewerUuid
   * @return an object containing the handles for viewing or downloading the file
   */
  public AttemptFileInlineView processInlineView(AttemptFile attemptFile, Course course, String viewerUuid);

  /**
   * Check if the Doc Viewer is available. If the Doc Viewer is not available isSupportedByDocViewer will return false.
   *
   * Employ the Action.MulticaptureAction flag to acquire context relative to an MFS media project
   *
   * @param action
   * @return whether the Doc Viewer is available
    */
  public boolean isDocViewerAvailable(AttemptFile.Action action);

  /**
   * Given a file, check if it is one supported by the Doc Viewer.
   *
   * Employ the Action.MulticaptureAction flag to acquire context relative to an MFS media project
   *
   * @param file
   * @param action
   * @return whether the file is supported by the Doc Viewer
   */
  public boolean isSupportedByDocViewer(File file, AttemptFile.Action action);

  /**
   * Get an inline view of a group attempt file, passing along the viewer's UUID to the doc viewer.
   *
   * @param attemptFile
   * @param course
   * @param viewerUuid
   * @return an object containing the handles for viewing or downloading the file
   */
  public AttemptFileInlineView processInlineView(GroupAttemptFile attemptFile, Course course, String viewerUuid);


  /**
   * Determine whether or not the supplied file Id is associated with the provided viewer Id.
   *
   * @param fileId
   * @param viewerId
   * @param isGroupAttemptFile
   * @return whether the file is associated with the viewer
   */
  public boolean isFileAssociatedToViewerId(Id fileId, String viewerId, boolean isGroupAttemptFile);


}
