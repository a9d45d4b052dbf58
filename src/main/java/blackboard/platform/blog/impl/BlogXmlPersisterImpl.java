package blackboard.platform.blog.impl;

import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.BaseXmlPersister;
import blackboard.persist.impl.mapping.FormattedTextMapping;
import blackboard.platform.blog.Blog;
import blackboard.platform.blog.BlogEntry;
import blackboard.platform.blog.BlogEntryComment;
import blackboard.platform.blog.BlogEntryComments;
import blackboard.platform.blog.BlogEntryFile;
import blackboard.platform.blog.BlogXmlPersister;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.impl.GradableItemDAO;
import blackboard.xml.XmlUtil;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Blog XML persister class;
 * <p/>
 * Persists Blog objects to XML format.  Blogs can exist on their own or with a list of entries.  There is a nested
 * structure of blog entries and a set of comments.
 *
 */
public class BlogXmlPersisterImpl extends BaseXmlPersister implements BlogXmlPersister, BlogXmlDef
{

  /**
   * Persist the blog and list of entries to XML. Entries can be null with no adverse effects.
   *
   * @param blog    the blog to persist
   * @param doc     the Document object used for creation
   * @param entries a list of blog entries
   * @return the blog root element
   * @throws PersistenceException if an id cannot be mapped or a gradable item cannot be loaded
   */
  @Override
  public Element persist(Blog blog, Document doc, List<BlogEntry> entries)
      throws PersistenceException
  {
    // Persist the Blog parent Element and nested sub elements.
    Element rootElement = persistBlog(blog, doc);

    // the entries are optional.  There may only be an interest in persisting the blog information with no entries
    if (entries != null)
    {
      persistBlogEntries(entries, doc, rootElement);
    }
    return rootElement;
  }

  /**
   * Create the blog section of the XML.
   *
   * @param blog the blog object
   * @param doc  the Document object used for creation
   * @return the blog root element
   * @throws PersistenceException if an id cannot be mapped or a gradable item cannot be loaded
   */
  private Element persistBlog(Blog blog, Document doc) throws PersistenceException
  {
    // The gradable item lookup below uses this unmapped course id, captured before setCourseId
    // replaces it with the mapped id.
    Id courseId = blog.getCourseId();
    Element rootElement = XmlUtil.buildElement(doc, "BLOG", null);

    // Id subElement
    persistId(blog, rootElement);

    // Title subElement
    XmlUtil.buildChildValueElement(doc, rootElement, "TITLE", blog.getTitle());

    // Description subElement
    Element descElement = XmlUtil.buildChildElement(doc, rootElement, "DESCRIPTION", null);
    // a blog MUST have a description so this is a direct call.  there will be an error if it is null
    XmlUtil.buildChildElement(doc, descElement, "TEXT", blog.getDescription().getText());
    XmlUtil.buildChildValueElement(doc, descElement, "TYPE", FormattedTextMapping.typeToString(blog.getDescription().getType()));

    // CourseId subElement
    Element userElement = XmlUtil.buildChildElement(doc, rootElement, "COURSEID", null);
    // Persisting the course id writes the mapped id into the element and also overwrites the
    // blog's own course id, so the blog object is changed by persisting it.
    Id mappedId = persistMappedId(blog.getCourseId(), userElement, "value");
    blog.setCourseId(mappedId);

    // Group id subElement.
    if (Id.isValidPkId(blog.getGroupId()))
    {
      Element groupElement = XmlUtil.buildChildElement(doc, rootElement, "GROUPID", null);
      mappedId = persistMappedId(blog.getGroupId(), groupElement, "value");
      blog.setGroupId(mappedId);
    }

    // Group attempt subElement.
    if (Id.isValidPkId(blog.getGroupAttemptId()))
    {
      Element groupAttemptElement = XmlUtil.buildChildElement(doc, rootElement, "GROUPATTEMPTID", null);
      mappedId = persistMappedId(blog.getGroupAttemptId(), groupAttemptElement, "value");
      blog.setGroupAttemptId(mappedId);
    }

    // Blog type subElement
    XmlUtil.buildChildValueElement(doc, rootElement, "BLOGTYPE", XmlUtil.writeEnum(blog.getType()));

    // IndexType subElement
    XmlUtil.buildChildValueElement(doc, rootElement, "INDEXTYPE", XmlUtil.writeEnum(blog.getIndexType()));

    // Handle subElement
    XmlUtil.buildChildValueElement(doc, rootElement, "GRADE_HANDLE", blog.getGradeHandle());

    // GRADE_POINTS is written only when a handle is set and a gradable item is found for it;
    // otherwise the element is left out.
    if (null != blog.getGradeHandle())
    {
      // If a gradable item exists for the grade handle, write its points
      GradableItem gradableItem = GradableItemDAO.get().getGradableItemByCourseIdAndLinkRefId(courseId, blog.getGradeHandle());
      if (null != gradableItem)
      {
        // Points are written with string concatenation, so a double such as 10 comes out as
        // "10.0".
        XmlUtil.buildChildValueElement(doc, rootElement, "GRADE_POINTS", "" + gradableItem.getPoints());
      }
    }
    // Dates subElement
    persistDates(blog, doc, rootElement);

    // Flags subElement
    persistFlags(blog, doc, rootElement);

    return rootElement;
  }

  /**
   * Persist all flags relevante to the blog.
   *
   * @param blog        the intended blog
   * @param doc         the intended document
   * @param rootElement the parent element to which nested elements will be added
   */
  private void persistFlags(Blog blog, Document doc, Element rootElement)
  {
    // Flags subElement;
    Element flagsElement = XmlUtil.buildChildElement(doc, rootElement, "FLAGS", null);
    XmlUtil.buildChildValueElement(doc, flagsElement, "ISAVAILABLE", XmlUtil.writeBoolean(blog.getIsAvailable()));
    XmlUtil.buildChildValueElement(doc, flagsElement, "ISJOURNAL", XmlUtil.writeBoolean(blog.getIsJournal()));
    XmlUtil.buildChildValueElement(doc, flagsElement, "ALLOW_ENTRYMOD", XmlUtil.writeBoolean(blog.isEntryModificationAllowed()));
    XmlUtil.buildChildValueElement(doc, flagsElement, "ALLOW_COMMENTMOD", XmlUtil.writeBoolean(blog.isCommentModificationAllowed()));
    XmlUtil.buildChildValueElement(doc, flagsElement, "VIEWABLE_BY_ALL", XmlUtil.writeBoolean(blog.isViewableByAll()));

    // ALLOW_ANONYMOUS and ALLOW_GRADING are written only when true, so a reader must treat a
    // missing element as false.
    if (blog.isAllowAnonymous())
    {
      XmlUtil.buildChildValueElement(doc, flagsElement, "ALLOW_ANONYMOUS", XmlUtil.writeBoolean(true));
    }

    if (blog.isGradingAllowed())
    {
      XmlUtil.buildChildValueElement(doc, flagsElement, "ALLOW_GRADING", XmlUtil.writeBoolean(true));
    }
  }

  /**
   * Start and end dates are optional and left out when null, but the update date is always
   * written.
   */
  private void persistDates(Blog blog, Document doc, Element rootElement)
  {
    Element datesElement = XmlUtil.buildChildElement(doc, rootElement, "DATES", null);
    if (blog.getStartDate() != null)
    {
      XmlUtil.buildChildValueElement(doc, datesElement, "START_DATE", XmlUtil.formatDate(blog.getStartDate()));
    }
    if (blog.getEndDate() != null)
    {
      XmlUtil.buildChildValueElement(doc, datesElement, "END_DATE", XmlUtil.formatDate(blog.getEndDate()));
    }
    XmlUtil.buildChildValueElement(doc, datesElement, "UPDATEDATE", XmlUtil.formatDate(blog.getUpdateDate()));
  }


  /**
   * Handle the list of entries when the blog is written to XML.
   *
   * @param entries     the list of entries associated with the parent blog
   * @param doc         the intended doc
   * @param rootElement the parent blog element
   * @throws PersistenceException if bad things happen
   */
  private void persistBlogEntries(List<BlogEntry> entries, Document doc, Element rootElement)
      throws PersistenceException
  {
    // An empty list adds no ENTRIES element at all, unlike a null list, which is skipped by the
    // caller; both give the same output.
    if (entries.isEmpty()) return; // no need to compute anything if there are no entries
    Element entriesElement = XmlUtil.buildChildElement(doc, rootElement, "ENTRIES", "");
    for (BlogEntry entry : entries)
    {
      persistBlogEntry(entry, doc, entriesElement);
    }
  }

  /**
   * Create name value pair elements for an entry entry object and append to the entriesElement node.
   *
   * @param entry           entry object to persist
   * @param doc             the intended doc node
   * @param entriesElement  the parent node
   * @throws blackboard.persist.PersistenceException if bad things happen
   */
  private void persistBlogEntry(BlogEntry entry, Document doc, Element entriesElement)
      throws PersistenceException
  {
    List<BlogEntryFile> attachedFiles = entry.getAttachments();
    // Passing null here fetches the comments, which are written below only when there is at least
    // one.
    BlogEntryComments entryComments = entry.getComments(null);

    // create the nested xml structure
    Element entryElement = XmlUtil.buildChildElement(doc, entriesElement, "ENTRY", null);

    // add id
    persistId(entry, entryElement);

    // title
    XmlUtil.buildChildValueElement(doc, entryElement, "TITLE", entry.getTitle());

    // Description subElement
    Element descElement = XmlUtil.buildChildElement(doc, entryElement, "DESCRIPTION", null);
    // a blog MUST have a description so this is a direct call.  there will be an error if it is null
    XmlUtil.buildChildElement(doc, descElement, "TEXT", entry.getDescription().getText());
    XmlUtil.buildChildValueElement(doc, descElement, "TYPE", FormattedTextMapping.typeToString(entry.getDescription().getType()));

    // The creator id is written only when it is a valid primary key, and the entry's creator id is
    // then replaced by the mapped id.
    if (Id.isValidPkId(entry.getCreatorCourseUserId()))
    {
      Element userElement = XmlUtil.buildChildElement(doc, entryElement, "CREATOR_ID", null);
      Id mappedId = persistMappedId(entry.getCreatorCourseUserId(), userElement, "value");
      entry.setCreatorCourseUserId(mappedId);
    }
    if (entry.isAnonymous())
    {
      XmlUtil.buildChildValueElement(doc, entryElement, "ANONYMOUS", XmlUtil.writeBoolean(true));
    }
    XmlUtil.buildChildValueElement(doc, entryElement, "CREATION_DATE", XmlUtil.formatDate(entry.getCreationDate()));
    XmlUtil.buildChildValueElement(doc, entryElement, "LAST_EDIT_DATE", XmlUtil.formatDate(entry.getUpdateDate()));
    // The status must not be null, or getName throws a NullPointerException.
    XmlUtil.buildChildValueElement(doc, entryElement, "STATUS", String.valueOf(entry.getStatus().getName()));

    // attachments are optional
    if (!attachedFiles.isEmpty())
    {
      addAttachedFiles(doc, entryElement, attachedFiles);
    }
    // comments are optional
    if (entryComments.getSize() > 0)
    {
      addComments(doc, entryElement, entryComments);
    }
  }

  /**
   * Iterates through the list of BlogEntryComment and adds a sub element to the parent element.
   *
   * @param doc             the destination document
   * @param entryElement    the parent Element that will host the list of comments
   * @param entryComments   the list of comments belonging to the parent Element
   * @throws blackboard.persist.PersistenceException if bad things happen
   */
  private void addComments(Document doc, Element entryElement, BlogEntryComments entryComments)
      throws PersistenceException
  {
    // build the parent element
    Element commentsElement = XmlUtil.buildChildElement(doc, entryElement, "COMMENTS", "");
    // now iterate
    for (BlogEntryComment comment : entryComments.getComments())
    {
      Element commentElement = XmlUtil.buildChildElement(doc, commentsElement, "COMMENT", "");
      // the blog entry text
      XmlUtil.buildChildValueElement(doc, commentElement, "TEXT", comment.getDescription());

      // The same rule as for entries applies here: an invalid poster id writes no POSTED_BY
      // element, and a valid one replaces the comment's id with the mapped id.
      if (Id.isValidPkId(comment.getCreatorCourseUserId()))
      {
        // poster handle
        Element userElement = XmlUtil.buildChildElement(doc, commentElement, "POSTED_BY", null);
        Id mappedId = persistMappedId(comment.getCreatorCourseUserId(), userElement, "value");
        comment.setCreatorCourseUserId(mappedId);
      }
      if (comment.isAnonymous())
      {
        XmlUtil.buildChildValueElement(doc, commentElement, "ANONYMOUS", XmlUtil.writeBoolean(true));
      }
      // create date
      XmlUtil.buildChildValueElement(doc, commentElement, "POST_DATE", XmlUtil.formatDate(comment.getCreationDate()));
    }
  }

  /**
   * Builds the attachment section of the blog entry xml structure.
   *
   * @param doc           the intended doc
   * @param entryElement  the entries element
   * @param attachedFiles the list of attached files
   */
  private void addAttachedFiles(Document doc, Element entryElement, List<BlogEntryFile> attachedFiles)
  {
    Element attachmentsElement = XmlUtil.buildChildElement(doc, entryElement, "ATTACHMENTS", "");
    for (BlogEntryFile file : attachedFiles)
    {
      Element attachmentElement = XmlUtil.buildChildElement(doc, attachmentsElement, "ATTACHMENT", "");
      XmlUtil.buildChildValueElement(doc, attachmentElement, "LINK_NAME", file.getLinkName());
      XmlUtil.buildChildValueElement(doc, attachmentElement, "NAME", file.getName());
      // SIZE is written as a plain decimal long.
      XmlUtil.buildChildValueElement(doc, attachmentElement, "SIZE", Long.toString(file.getSize()));
    }
  }
}
