/*
 * Runs report bundles and reports how many reports in a run succeeded and failed. The execute
 * method takes an ExecutionContainer, which carries the ReportBundle, extra parameter values, a
 * report set name and an ArchiveInfo. The executeForAssociation method starts from the Id of an
 * associated element instead. ArchiveInfo is a mutable holder filled through setters, while
 * ExecutionContainer and Results are fixed once built. Both entry points return a Results and
 * declare ReportingException.
 */
package blackboard.platform.reporting.service;

import blackboard.persist.Id;
import blackboard.platform.reporting.ReportBundle;
import blackboard.platform.reporting.ReportDefinitionParameterValue;
import blackboard.platform.reporting.ReportingException;
import blackboard.platform.tagging.Tag;

import java.util.List;

/**
 * Runs every report of a report bundle and archives the outputs as one report set.
 */
public interface ReportBundleExecutor
{
  /**
   * Everything the run needs travels in the container, including the ArchiveInfo that holds the
   * archive settings.
   */
  public Results execute(ExecutionContainer container) throws ReportingException;

  /** Runs the bundles associated with the element (e.g. a deployment). */
  public Results executeForAssociation(Id associatedElementId) throws ReportingException;

  /** How many reports of a run succeeded and failed. */
  public static class Results
  {
    /**
     * Final and set only in the constructor, so a returned Results never changes; for example, new
     * Results(4, 1) always reports four successes and one failure.
     */
    private final int _successCount;
    private final int _failedCount;

    /**
     * No check is made on the counts, so negative values pass through unchanged.
     */
    public Results(int successCount, int failedCount)
    {
      _successCount = successCount;
      _failedCount = failedCount;
    }

    public int getSuccessCount()
    {
      return _successCount;
    }

    public int getFailedCount()
    {
      return _failedCount;
    }
  }

  /** How the reports of a run are archived. */
  public static class ArchiveInfo
  {
    /**
     * Each field starts as null, or false for the flags, until its setter runs; nothing here
     * checks that the name root, owner or work context was set.
     */
    private String _nameRoot;
    private String _description;
    private String _owner;
    /**
     * _public and _secure are independent flags, and both are false unless set.
     */
    private boolean _public;
    private boolean _secure;
    /**
     * The list is stored and returned as the same reference, not copied, so later changes to the
     * caller's list show through.
     */
    private List<Tag> _tags;
    private Id _workCtxId;

    public String getNameRoot()
    {
      return _nameRoot;
    }

    public void setNameRoot(String nameRoot)
    {
      _nameRoot = nameRoot;
    }

    public String getDescription()
    {
      return _description;
    }

    public void setDescription(String description)
    {
      _description = description;
    }

    public String getOwner()
    {
      return _owner;
    }

    public void setOwner(String owner)
    {
      _owner = owner;
    }

    public boolean isPublic()
    {
      return _public;
    }

    public void setPublic(boolean isPublic)
    {
      _public = isPublic;
    }

    public boolean isSecure()
    {
      return _secure;
    }

    public void setSecure(boolean secure)
    {
      _secure = secure;
    }

    public List<Tag> getTags()
    {
      return _tags;
    }

    public void setTags(List<Tag> tags)
    {
      _tags = tags;
    }

    public Id getWorkCtxId()
    {
      return _workCtxId;
    }

    public void setWorkCtxId(Id workCtxId)
    {
      _workCtxId = workCtxId;
    }
  }

  /** What one run needs: the bundle, extra parameter values, the report set name and archive info. */
  public static class ExecutionContainer
  {
    /**
     * All four fields are final, but the list and the ArchiveInfo are held by reference, so
     * changes made to them after construction are still seen through the getters.
     */
    private final ReportBundle _reportBundle;
    private final List<ReportDefinitionParameterValue> _additionalParameters;
    private final String _reportSetName;
    private final ArchiveInfo _archiveInfo;

    /**
     * No argument is checked for null here, so a missing bundle or ArchiveInfo is carried into the
     * run as given.
     */
    public ExecutionContainer(ReportBundle reportBundle, List<ReportDefinitionParameterValue> additionalParameters,
                              String reportSetName, ArchiveInfo archiveInfo)
    {
      _reportBundle = reportBundle;
      _additionalParameters = additionalParameters;
      _reportSetName = reportSetName;
      _archiveInfo = archiveInfo;
    }

    public ReportBundle getReportBundle()
    {
      return _reportBundle;
    }

    public List<ReportDefinitionParameterValue> getAdditionalParameters()
    {
      return _additionalParameters;
    }

    public String getReportSetName()
    {
      return _reportSetName;
    }

    public ArchiveInfo getArchiveInfo()
    {
      return _archiveInfo;
    }
  }
}
