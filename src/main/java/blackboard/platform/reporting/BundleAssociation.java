/*
 * Abstract data object mapped onto report_bundle_assoc by its @Table and @Column annotations: each
 * annotated field is one column, named by value and known under its def name, with @RefersTo
 * marking keys to ReportBundle and Deployment. Tags and parameter values carry no annotation, so
 * they are not columns of this table but lists filled through addTag and addParameter.
 */
package blackboard.platform.reporting;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;
import blackboard.platform.deployment.Deployment;
import blackboard.platform.tagging.Tag;

import java.util.ArrayList;
import java.util.List;

/**
 * A report bundle attached to an element (such as a deployment), run when that element asks, with
 * how its reports are archived (table report_bundle_assoc; tags and parameter values in
 * report_bundle_assoc_tag and report_bdl_asc_param_reg). The element's kind decides the subclass.
 */
@Table("report_bundle_assoc")
public abstract class BundleAssociation extends AbstractIdentifiable
{
  /**
   * DataType built from the abstract base class, not from any subclass.
   */
  public static final DataType DATA_TYPE = new DataType(BundleAssociation.class);

  @Column(value = "report_bundle_pk1", def = "bundleId")
  @RefersTo(ReportBundle.class)
  private Id _bundleId;

  /**
   * Protected, unlike the other columns, so subclasses read and set the deployment key directly;
   * this class gives it no getter or setter.
   */
  @Column(value = "deployment_pk1", def = "deploymentId")
  @RefersTo(Deployment.class)
  protected Id _deploymentId;

  @Column(value = "report_set_name", def = "reportSetName", multiByte = true)
  private String _reportSetName;

  @Column(value = "archive_name_root", def = "archiveNameRoot", multiByte = true)
  private String _archiveNameRoot;

  @Column(value = "archive_description", def = "archiveDescription", multiByte = true)
  private String _archiveDescription;

  @Column(value = "archive_owner", def = "archiveOwner", multiByte = true)
  private String _archiveOwner;

  /**
   * Both flags are false until set.
   */
  @Column(value = "archive_public_ind", def = "archiveIsPublic")
  private boolean _archiveIsPublic;

  @Column(value = "archive_secure_ind", def = "archiveIsSecure")
  private boolean _archiveIsSecure;

  /**
   * Both lists stay null until the first add, so getTags and getParameters return null, not an
   * empty list, when nothing was added.
   */
  private List<Tag> _tags;
  private List<ReportDefinitionParameterValue> _parameters;

  public Id getBundleId()
  {
    return _bundleId;
  }

  public void setBundleId(Id bundleId)
  {
    _bundleId = bundleId;
  }

  public String getReportSetName()
  {
    return _reportSetName;
  }

  public void setReportSetName(String reportSetName)
  {
    _reportSetName = reportSetName;
  }

  public String getArchiveNameRoot()
  {
    return _archiveNameRoot;
  }

  public void setArchiveNameRoot(String archiveNameRoot)
  {
    _archiveNameRoot = archiveNameRoot;
  }

  public String getArchiveDescription()
  {
    return _archiveDescription;
  }

  public void setArchiveDescription(String archiveDescription)
  {
    _archiveDescription = archiveDescription;
  }

  public String getArchiveOwner()
  {
    return _archiveOwner;
  }

  public void setArchiveOwner(String archiveOwner)
  {
    _archiveOwner = archiveOwner;
  }

  public boolean getArchiveIsPublic()
  {
    return _archiveIsPublic;
  }

  public void setArchiveIsPublic(boolean archiveIsPublic)
  {
    _archiveIsPublic = archiveIsPublic;
  }

  public boolean getArchiveIsSecure()
  {
    return _archiveIsSecure;
  }

  public void setArchiveIsSecure(boolean archiveIsSecure)
  {
    _archiveIsSecure = archiveIsSecure;
  }

  public List<Tag> getTags()
  {
    // Returns the live list, so changes made by callers alter this object.
    return _tags;
  }

  public void addTag(Tag tag)
  {
    if (_tags == null)
    {
      _tags = new ArrayList<Tag>();
    }
    // No duplicate check: the same tag added twice appears twice, in the order added.
    _tags.add(tag);
  }

  public List<ReportDefinitionParameterValue> getParameters()
  {
    return _parameters;
  }

  public void addParameter(ReportDefinitionParameterValue parameter)
  {
    if (_parameters == null)
    {
      _parameters = new ArrayList<ReportDefinitionParameterValue>();
    }
    _parameters.add(parameter);
  }
}
