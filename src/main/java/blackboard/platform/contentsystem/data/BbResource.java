package blackboard.platform.contentsystem.data;

import blackboard.persist.FileAttachment;
import blackboard.persist.Id;
import blackboard.util.StringUtil;

/**
 * A wrapper for the {@link Resource} class.  This class also provides a funnel
 * for the feature that allows a display name to differ from a file name.
 */
public class BbResource
{
  /**
   * Constructs a BbResource instance wrapping a {@link Resource}.
   *
   * @param resource the resource to wrap; must not be null
   */
  public BbResource(Resource resource)
  {
    // A null resource is rejected here, so later calls can dereference _resource without checking.
    if (null != resource)
    {
      _resource = resource;
    }
    else
    {
      throw new IllegalArgumentException("Invalid resource object passed in to BbResource.");
    }
  }

  /**
   * Constructs a BbResource instance wrapping a {@link Resource} and a {@link
   * FileAttachment} providing extended attributes (such as link name).
   *
   * @param resource the resource to wrap; must not be null
   * @param fileAttachment the file attachment, may be null
   */
  public BbResource(Resource resource, FileAttachment fileAttachment)
  {
    this(resource);
    _fileAttachment = fileAttachment;
  }

  /**
   * Returns the wrapped {@link Resource}.
   */
  public Resource getResource()
  {
    return _resource;
  }

  /**
   * If the link name is specified, it is returned by this method.  Otherwise,
   * the base name of the wrapped {@link Resource} is returned.
   */
  public String getDisplayName()
  {
    // The name is computed once and cached. An empty link name or base name leaves it empty, so
    // the lookup repeats on the next call.
    if (StringUtil.isEmpty(_displayName))
    {
      // A link name wins only when the attachment exists and its link name is non-empty; otherwise
      // the resource base name is used.
      if (null != _fileAttachment &&
          StringUtil.notEmpty(_fileAttachment.getLinkName()))
      {
        _displayName = _fileAttachment.getLinkName();
      }
      else
      {
        _displayName = _resource.getBaseName();
      }
    }

    return _displayName;
  }

  /**
   * Returns the base name of the wrapped {@link Resource}.
   */
  public String getResourceName()
  {
    return _resource.getBaseName();
  }

  /**
   * Returns the permanent Xythos id of the wrapped {@link Resource}.
   */
  public String getXythosId()
  {
    return _resource.getPermanentId();
  }

  /**
   * Gets the id of the {@link FileAttachment} extension, or null if
   * not present.
   */
  public Id getFileAttachmentId()
  {
    // Stays null when the resource was wrapped without a file attachment.
    Id id = null;

    if (null != _fileAttachment)
    {
      id = _fileAttachment.getId();
    }

    return id;
  }

  private Resource _resource;
  private FileAttachment _fileAttachment;
  private String _displayName;
}
