/*
 * Holds one report branding record: name, description, default flag, owning unit and work context
 * ids, and a header and a footer image, each with alt text and a local flag. The image URI getters
 * combine each image name with its flag: an empty name yields null, a local image maps to a path
 * under this brand's id, and any other name goes to the content system to build a WebDAV URI.
 * Equality and hashing rest only on the inherited id.
 */
package blackboard.platform.reporting;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.util.StringUtil;

public class ReportBrand extends AbstractIdentifiable
{
  public static final DataType DATA_TYPE = new DataType(ReportBrand.class);

  private Id _unitId;
  private Id _workCtxId;
  private String _name;
  private String _description;
  private String _headerAltText;
  private String _headerImgName;
  private boolean _headerLocal;
  private String _footerAltText;
  private String _footerImgName;
  private boolean _footerLocal;
  private boolean _default;

  public ReportBrand()
  {
    // Both ids start as UNSET_ID rather than null, so a new brand holds usable id objects before
    // any setter runs.
    setUnitId(Id.UNSET_ID);
    setWorkCtxId(Id.UNSET_ID);
  }

  public boolean getDefault()
  {
    return _default;
  }

  public void setDefault(boolean oDefault)
  {
    _default = oDefault;
  }

  public String getDescription()
  {
    return _description;
  }

  public void setDescription(String oDescription)
  {
    _description = oDescription;
  }

  public String getName()
  {
    return _name;
  }

  public void setName(String oName)
  {
    _name = oName;
  }

  public String getFooterAltText()
  {
    return _footerAltText;
  }

  public void setFooterAltText(String footerAltText)
  {
    _footerAltText = footerAltText;
  }

  public String getFooterImgName()
  {
    return _footerImgName;
  }

  public void setFooterImgName(String footerImgName)
  {
    _footerImgName = footerImgName;
  }

  public String getHeaderAltText()
  {
    return _headerAltText;
  }

  public void setHeaderAltText(String headerAltText)
  {
    _headerAltText = headerAltText;
  }

  public String getHeaderImgName()
  {
    return _headerImgName;
  }

  public void setHeaderImgName(String headerImgName)
  {
    _headerImgName = headerImgName;
  }

  public Id getWorkCtxId()
  {
    return _workCtxId;
  }

  public void setWorkCtxId(Id oWorkCtxId)
  {
    _workCtxId = oWorkCtxId;
  }

  public Id getUnitId()
  {
    return _unitId;
  }

  public void setUnitId(Id oUnitId)
  {
    _unitId = oUnitId;
  }

  @Override
  public int hashCode()
  {
    // Hashes only the inherited id, matching equals, so brands with the same id hash alike
    // whatever their other fields hold.
    return getId().hashCode();
  }

  @Override
  public boolean equals(Object o)
  {
    // Two brands are equal when their ids match; names, images and flags are ignored.
    return this == o || ((o instanceof ReportBrand) && getId().equals(((ReportBrand)o).getId()));
  }

  public boolean isFooterLocal()
  {
    return _footerLocal;
  }

  public void setFooterLocal(boolean footerCS)
  {
    _footerLocal = footerCS;
  }

  public boolean isHeaderLocal()
  {
    return _headerLocal;
  }

  public void setHeaderLocal(boolean headerCS)
  {
    _headerLocal = headerCS;
  }
  
  private String getLocalImageURI(String name)
  {
    // Builds "/reportbranding/<id external string>/<name>", e.g. name "logo.png" gives
    // "/reportbranding/<id>/logo.png", so local images are grouped per brand.
    return new StringBuilder()
      .append("/reportbranding/")
      .append(getId().getExternalString())
      .append('/')
      .append(name)
      .toString();
  }
  
  private String getCSImageURI(String name)
  {
    // Resolves the image through the content system's WebDAV navigation
    return ContentSystemServiceExFactory.getInstance().getNavigationManager().getRelativeWebDAVURI(name);
  }

  public String getHeaderImageURI()
  {
    // An empty or missing image name means no header image, so callers get null rather than a URI.
    if(StringUtil.isEmpty(getHeaderImgName()))
    {
      return null;
    }
    else if(isHeaderLocal())
    {
      return getLocalImageURI(getHeaderImgName());
    }
    else
    {
      return getCSImageURI(getHeaderImgName());
    }
  }
  
  public String getFooterImageURI()
  {
    // Same three-way choice as the header: no name gives null, a local footer gives the per-brand
    // path, otherwise the content system URI.
    if(StringUtil.isEmpty(getFooterImgName()))
    {
      return null;
    }
    else if(isFooterLocal())
    {
      return getLocalImageURI(getFooterImgName());
    }
    else
    {
      return getCSImageURI(getFooterImgName());
    }
  }
}
