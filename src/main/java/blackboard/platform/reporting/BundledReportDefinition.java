/*
 * Holds one report definition's place in a report bundle as a mapped row: the annotated id fields
 * link the bundle, the definition and the brand, and the format column says how the report is
 * rendered. The parameter list has no column annotation, so the table mapping does not fill it; it
 * is set and read only through its accessors.
 */
package blackboard.platform.reporting;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;

import java.util.List;

/**
 * A report definition of a report bundle, with the format, brand and parameter values it is run
 * with (table report_bdl_report_def; values in report_bdl_def_param_reg).
 */
@Table("report_bdl_report_def")
public class BundledReportDefinition extends AbstractIdentifiable
{
  public static final DataType DATA_TYPE = new DataType(BundledReportDefinition.class);

  @Column(value = "report_bundle_pk1", def = "bundleId")
  @RefersTo(ReportBundle.class)
  private Id _bundleId;

  @Column(value = "report_def_pk1", def = "definitionId")
  @RefersTo(ReportDefinition.class)
  private Id _definitionId;

  @Column(value = "report_brand_pk1", def = "brandId")
  @RefersTo(ReportBrand.class)
  private Id _brandId;

  /**
   * Defaults to PDF, so a row built without calling setFormat still has a format.
   */
  @Column(value = "format", def = "format")
  private Report.Format _format = Report.Format.PDF;

  /**
   * Null until setParameters is called; getParameters returns this same list, so callers share any
   * changes made to it.
   */
  private List<ParameterValue> _parameters;

  public Id getBundleId()
  {
    return _bundleId;
  }

  public void setBundleId(Id bundleId)
  {
    _bundleId = bundleId;
  }

  public Id getDefinitionId()
  {
    return _definitionId;
  }

  public void setDefinitionId(Id definitionId)
  {
    _definitionId = definitionId;
  }

  public Id getBrandId()
  {
    return _brandId;
  }

  public void setBrandId(Id brandId)
  {
    _brandId = brandId;
  }

  public Report.Format getFormat()
  {
    return _format;
  }

  public void setFormat(Report.Format format)
  {
    _format = format;
  }

  public List<ParameterValue> getParameters()
  {
    return _parameters;
  }

  public void setParameters(List<ParameterValue> parameters)
  {
    _parameters = parameters;
  }
}
