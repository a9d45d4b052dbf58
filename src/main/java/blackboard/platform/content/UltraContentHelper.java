package blackboard.platform.content;

import blackboard.data.content.Content;
import blackboard.data.course.Course;
import blackboard.data.navigation.CourseToc;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.content.ContentDbLoader;
import blackboard.persist.navigation.CourseTocDbLoader;
import blackboard.platform.plugin.ContentHandlerInfo;
import blackboard.platform.rest.content.ContentHandlerException;
import blackboard.util.LabelEnum;

import java.util.Collections;
import java.util.List;

public class UltraContentHelper
{
  /**
   * Only the Item handler is allowed inside a BbPage container.
   */
  private static List<String> SUPPORTED_PAGE_FOLDER_CONTENT_HANDLERS = Collections.singletonList(ContentHandlerInfo.Item.getHandle());

  public static void validateContentLocation(Content content, Course course) throws ContentHandlerException
  {
    // If we are creating a new content then we need to make sure that:
    // 1. Content is not being created in a location that doesn't support that content handler type
    // 2. Only one content handler in an "In BB Page" container
    if (content != null)
    {
      if (course.getUltraStatus().isUltra())
      {
        String handle = content.getContentHandler();
        if (content.isInBbPage())
        {
          validateInBbPage(content, handle);
        }
        else
        {
          validateUltraTocs(content, handle);
        }
        
      }
      else
      {
        // Classic courses reject BbPage flags; other content there is not checked further.
        if(Boolean.TRUE.equals(content.getIsBbPage()))
        {
          throw new ContentHandlerException("BbPage folders cannot be created within a classic course.",
              ContentHandlerException.ExceptionType.ValidationError);
        }
      }
    }
  }

  private static void validateInBbPage(Content content, String handle) throws ContentHandlerException
  {
    if(!SUPPORTED_PAGE_FOLDER_CONTENT_HANDLERS.contains(handle))
    {
      String msg = String.format("Unsupported content handler '%s' for a BbPage container.", handle);
      throw new ContentHandlerException(msg, ContentHandlerException.ExceptionType.ValidationError);
    }
    
    try
    {
      // The container may hold one child, and it must be this content itself, so re-validating an
      // existing child passes.
      List<Content> children = ContentDbLoader.Default.getInstance().loadChildren(content.getParentId());
      if(!children.isEmpty())
      {
        Content firstChild = children.get(0);
        if(!firstChild.getId().equals(content.getId()))
        {
          throw new ContentHandlerException("BbPage containers can have only one child.",
              ContentHandlerException.ExceptionType.ValidationError);
        }
      }
    }
    catch (PersistenceException pe)
    {
      throw new ContentHandlerException("Unexpected exception validating content details.",
          pe, ContentHandlerException.ExceptionType.PersistenceError);
    }
  }

  private static void validateUltraTocs(Content content, String handle) throws ContentHandlerException
  {
    try
    {
      // The "parentId" is only validated when it is a valid id; otherwise there is nothing to check.
      Id parentId = content.getParentId();
      // With no valid parent ID, such as a top-level item, no location check is made.
      if (Id.isValidPkId(parentId))
      {
        ContentDbLoader dbLoader = ContentDbLoader.Default.getInstance();
        List<Content> tree = dbLoader.loadContentPath(parentId);
        if (!tree.isEmpty())
        {
          // Using the content tree, we need to look up CourseToc entry for the "root" content/folder.
          Content root = tree.get(0);
          CourseTocDbLoader tocDbLoader = CourseTocDbLoader.Default.getInstance();
          CourseToc toc = tocDbLoader.loadByContentId(root.getId());

          // If this is a BbPage container, then the CourseToc's label must support BbPages.
          LabelEnum label = LabelEnum.getLabelEnumByLabel(toc.getLabel());
          // getIsBbPage is unboxed here; a null value would throw, unlike the null-tolerant check
          // on the classic path.
          if(content.getIsBbPage() && !label.supportsBbPage())
          {
            throw new ContentHandlerException("BbPage containers are not supported in this course location.",
              ContentHandlerException.ExceptionType.ValidationError);
          }
          
          // For all tocs, we need to validate that the content handler is supported, either directly
          // or by one of the supported prefixes.
          List<String> supportedHandlers = label.getSupportedContentHandlers();
          List<String> prefixHandlers = label.getSupportedPrefixContentHandlers();
          
          // A handler passes on an exact match or when it starts with any supported prefix, e.g.
          // prefix "resource/x-" accepts "resource/x-foo".
          boolean isValid = supportedHandlers.contains(handle) ||
              prefixHandlers.stream().anyMatch(handle::startsWith);
          
          if (!isValid)
          {
            String msg = String.format("Unsupported content handler '%s' for this course location.", handle);
            throw new ContentHandlerException(msg, ContentHandlerException.ExceptionType.ValidationError);
          }
        }
      }
    }
    catch (PersistenceException pe)
    {
      throw new ContentHandlerException("Unexpected exception validating content details.",
          pe, ContentHandlerException.ExceptionType.PersistenceError);
    }
  }
}
