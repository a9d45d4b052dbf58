/*
 * Wraps the string map that an assignment manager returns for an attempt file in typed getters.
 * The constructor reads the view URL, viewer UUID, download URL and time estimate keys once. After
 * that, only the viewer UUID can change, through its setter.
 */
package blackboard.plugin.assignment.api;

import blackboard.platform.log.LogServiceFactory;
import blackboard.util.StringUtil;

import java.util.Map;

/**
 * Provides simple accessor to all the objects returned from a Map instance specific to Assignments.
 */
public class AttemptFileInlineView {


  public AttemptFileInlineView(Map<String, String> internals) {
    _viewUrl = internals.get(AssignmentManager.VIEW_URL);
    _viewerUuid = internals.get(AssignmentManager.VIEW_UUID);
    _downloadUrl = internals.get(AssignmentManager.DOWNLOAD_URL);
    
    // The time estimate arrives as text. If it is absent, empty or not a valid long (for example
    // "12s"), the estimate stays null. A parse failure is logged, not thrown.
    String tmp = internals.get(AssignmentManager.TIME_ESTIMATE);
    if (StringUtil.notEmpty(tmp))
    {
      try
      {
        _timeEstimate = Long.parseLong(tmp);
      }
      catch (NumberFormatException nfe)
      {
        LogServiceFactory.getInstance().logError("Failed to parse an expected long value in " + tmp, nfe);
        _timeEstimate = null;
      }
    }
    else
    {
      _timeEstimate = null;
    }
  }


  public String getViewUrl() {
    return _viewUrl;
  }


  public String getDownloadUrl() {
    return _downloadUrl;
  }
  
  public Long getTimeEstimate()
  {
    return _timeEstimate;
  }


  public String getViewerUuid() {
    return _viewerUuid;
  }


  public void setViewerUuid(String viewerUuid) {
    this._viewerUuid = viewerUuid;
  }

  private String _viewUrl;
  private String _downloadUrl;
  private String _viewerUuid;
  private Long _timeEstimate;

}
