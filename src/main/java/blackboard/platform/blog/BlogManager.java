package blackboard.platform.blog;

import blackboard.data.course.Course;
import blackboard.persist.Id;

import java.io.File;
import java.util.List;

/**
 * Creates, reads and removes course blogs and journals, their entries, files and comments.
 */
public interface BlogManager
{
  public int getPostedEntries(Id blogId);
  public int getPrivatePostedEntries(Id blogId, Id userId);
  public void persistBlogEntry(Blog blog, Id posterId, BlogEntry blogEntry, boolean editPosted, BlogEntriesUserStatus blogEntriesUserStatus);
  public void persistBlogEntry(Blog blog, Id posterId, BlogEntry blogEntry, boolean editPostedEntry, BlogEntriesUserStatus statuses, boolean suppressEvent);
  public void deleteBlogByGroupId(Course course, Id groupId);
  public void deleteJournalByGroupId(Course course, Id groupId);
  public void saveBlog(Blog blog);
  public void updateAvailability(Blog blog);
  public void deleteBlog(Course course, Id blogId);
  public void deleteBlogEntry(Course course, Id blogEntryId);
  public void deleteBlogEntry(Course course, BlogEntry post);
  public void deleteIndividualBlogEntries(Id courseUserId);
  public Blog getBlog(Id blogId);
  public void addBlogEntryFile(BlogEntry blogEntry, File file, String fileName, String linkName);
  public void removeBlogEntryFileById(BlogEntry blogEntry, Id removeBlogEntryFileId);
  public void updateBlogEntryFile(BlogEntry blogEntry, File file, String fileName, String linkName, BlogEntryFile existingFile);
  public List<BlogEntryFile> getBlogEntryFiles(BlogEntry blogEntry);
  public void addComment(Blog blog, BlogEntryComment comment, BlogEntriesUserStatus statuses);
  public void deleteComment(Id commentId);
  public void safeDeleteComment(Id blogEntryId, Id commentId);
  public void addEmptyGroupBlog(Id courseId);
  public List<Id> getUnavailableBlogs(Id userId);
  public void fireBlogEntryEvent(BlogEntry blogEntry, Blog blog, boolean isNewlyPosted);
}
