/*
 * Persists one link of a proxy tool as a row of the proxy_links table, mapped field to column by
 * annotations. Each link refers to a proxy tool and optionally a content handler, and holds its
 * submit method, target location, return type, link type and URL. A content handler can be
 * attached before its id is known: setPendingContentHandler stores the object and a later
 * setResolvedContentHandlerId copies its id into the mapped field.
 */
package blackboard.platform.proxytool.dao;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.EnumValueMapping;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;
import blackboard.platform.plugin.ContentHandler;
import blackboard.platform.validation.constraints.Length;

@Table("proxy_links")
public class ProxyLink extends AbstractIdentifiable
{

  public static final DataType DATA_TYPE = new DataType(ProxyLink.class);

  /*-------------------------------------------------------------------------------------
   * Attributes
   */

  @Column(value="proxy_tools_pk1", def="proxy_tools_pk1")
  @RefersTo(ProxyTool.class)
  private Id          _proxyToolId;

  /**
   * GET and POST are the only values the submit_method column maps to and from these constants.
   */
  @EnumValueMapping(values={"GET", "POST"})
  public enum SubmitMethodType
  {
    GET, POST
  }

  @Column(value="content_handlers_pk1", def="content_handlers_pk1")
  @RefersTo(ContentHandler.class)
  private Id         _contentHandlerId;

    @Column(value="submit_method", multiByte=true, def="submit_method")
  private SubmitMethodType _submitMethod;

  @Column(value="target_location", multiByte=true, def="target_location")
  private String      _targetLocation;

  @Column(value="return_type", multiByte=true, def="return_type")
  private String      _returnType;

  @Column(value="link_type", multiByte=true, def="link_type")
  private String      _linkType;

  @Column(value="url", multiByte=true)
  private String      _url;


  /* ----------------------------------------------------------------------------------
   * Getters and setters
   */

  // proxy tool id
  public Id getProxyToolId()
  {
    return _proxyToolId;
  }
  public void setProxyToolId(Id proxyToolId)
  {
    _proxyToolId = proxyToolId;
  }

  // submit method
  public SubmitMethodType getSubmitMethod()
  {
    return _submitMethod;
  }
  public void setSubmitMethod(SubmitMethodType submit_method)
  {
    _submitMethod = submit_method;
  }


  // target location
  public String getTargetLocation()
  {
    return _targetLocation;
  }
  public void setTargetLocation(String target_location)
  {
    _targetLocation = target_location;
  }


  // link type
  public String getLinkType()
  {
    return _linkType;
  }
  public void setLinkType(String link_type)
  {
    _linkType = link_type;
  }


  // URL
  @Length(max=512, message="max.512")
  public String getUrl()
  {
    return _url;
  }
  public void setUrl(String url)
  {
    _url = url;
  }


  // return type
  public String getReturnType()
  {
    return _returnType;
  }
  public void setReturnType(String return_type)
  {
    _returnType = return_type;
  }


  // contentHandlerId
  public Id getContentHandlerId()
  {
    return _contentHandlerId;
  }
  /**
   * A value set here is replaced by setResolvedContentHandlerId whenever a pending handler is
   * present at that time.
   */
  public void setContentHandlerId(Id contentHandlersId)
  {
    _contentHandlerId = contentHandlersId;
  }


  private ContentHandler _pendingContentHandler = null;

  /* setPendingContentHandler
   *   Remembers a ContentHandler whose id is copied into contentHandlerId
   *   later by setResolvedContentHandlerId.
   */
  public void setPendingContentHandler(ContentHandler ch)
  {
    _pendingContentHandler = ch;
  }


  /* setResolvedContentHandlerId
   *   If a pending ContentHandler was set, takes its ID as this ProxyLink's contentHandlerId.
   */
  public void setResolvedContentHandlerId()
  {
    if (_pendingContentHandler != null) {
      // The id is read at resolve time, not when the handler was stored, so an id given to the
      // handler in between is picked up; with no pending handler the current contentHandlerId is
      // left as is.
      this._contentHandlerId = _pendingContentHandler.getId();
    }
  }


}
