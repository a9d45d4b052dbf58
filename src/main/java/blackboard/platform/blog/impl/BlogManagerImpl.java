/*
 * Service layer for course blogs and journals that ties database rows to files on disk,
 * content-system documents, group tool availability, gradebook activity and change events. Entries
 * are saved through the DAOs, then the author's read status, gradebook activity, embedded links
 * and events are updated in that order. Deletion cascades from blog to entries to attached files:
 * each file is removed from the local directory or the content system before its record goes.
 * Several methods take the course or user from the current request context rather than from their
 * arguments, so they need a context to be set.
 */
package blackboard.platform.blog.impl;

import blackboard.data.course.AvailableGroupTool;
import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.course.Group;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.PkId;
import blackboard.persist.course.CourseDbLoaderEx;
import blackboard.persist.course.CourseMembershipDbLoaderEx;
import blackboard.persist.course.impl.AvailableGroupToolDAO;
import blackboard.persist.course.impl.GroupDAO;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.impl.RowHandler;
import blackboard.persist.impl.SelectQuery;
import blackboard.persist.impl.external.ExternalQueryFactory;
import blackboard.persist.impl.external.ExternalSelectQuery;
import blackboard.platform.blog.Blog;
import blackboard.platform.blog.BlogCache;
import blackboard.platform.blog.BlogEntriesUserStatus;
import blackboard.platform.blog.BlogEntry;
import blackboard.platform.blog.BlogEntry.BlogEntryStatus;
import blackboard.platform.blog.BlogEntryComment;
import blackboard.platform.blog.BlogEntryFile;
import blackboard.platform.blog.BlogManager;
import blackboard.platform.contentsystem.manager.IDocumentManager;
import blackboard.platform.contentsystem.manager.PrivateDocumentManager;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.filesystem.LocationUtil;
import blackboard.platform.filesystem.manager.BlogFileManager;
import blackboard.platform.gradebook2.GradebookManagerFactory;
import blackboard.platform.gradebook2.InteractiveActivityManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.FileUtil;
import blackboard.util.FileUtilEx;
import blackboard.util.IOUtil;
import blackboard.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Blog manager implementation
 */
public class BlogManagerImpl implements BlogManager
{

	/**
	 * {@inheritDoc}
	 */
	public int getPostedEntries(Id blogId)
	{
		return BlogDAO.get().getPostedEntries(blogId);
	}

	/**
	 * {@inheritDoc}
	 */
	public int getPrivatePostedEntries(Id blogId, Id userId)
	{
		return BlogDAO.get().getPrivatePostedEntries(blogId, userId);
	}

	/**
	 * {@inheritDoc}
	 */
	public void persistBlogEntry(Blog blog, Id posterId, BlogEntry blogEntry, boolean editPosted, BlogEntriesUserStatus blogEntriesUserStatus)
	{
		this.persistBlogEntry(blog, posterId, blogEntry, editPosted, blogEntriesUserStatus, false);
	}

	@Override
	public void persistBlogEntry(Blog blog, Id posterId, BlogEntry blogEntry, boolean editPostedEntry, BlogEntriesUserStatus statuses,
			boolean suppressEvent)
	{

		// Counts as new when the entry has no saved primary key yet or when it is not an edit of a
		// posted entry; editing an already posted entry with a valid id gives false, so no
		// gradebook activity is posted for it below.
		boolean isNewEntry = !Id.isValidPkId(blogEntry.getId()) || !editPostedEntry;
		if(!editPostedEntry)
		{
			// Each save that is not an edit of a posted entry goes through the plural timestamp
			// variant; edits of posted entries use the singular one.
			BlogEntryDAO.get().persistAndUpdateTimeStamps(blogEntry);
		}
		else
		{
			BlogEntryDAO.get().persistAndUpdateTimeStamp(blogEntry);
		}
		BlogEntryStatus status = blogEntry.getStatus();

		// Mark new blog entry for author as read
		if(status == BlogEntryStatus.POSTED)
		{
			// A caller-supplied status cache is updated in place so the author sees the entry as
			// read without a separate database write; with no cache the last-seen date is written
			// directly.
			if(statuses != null)
			{
				// re-use cache version if it's provided
				statuses.markEntryAsRead(blogEntry.getId(), blogEntry.getUpdateDate());
			}
			else
			{
				BlogEntryUserStatusDAO.get().updateLastEntrySeenDate(posterId, blogEntry.getId(), blogEntry.getUpdateDate());
			}
		}

		// Post the activity on gradebook, if needed
		if(StringUtil.notEmpty(blog.getGradeHandle()) && status != BlogEntryStatus.DRAFT && isNewEntry)
		{
			InteractiveActivityManagerFactory.getInstance().postUserActivity(blog.getCourseId(), blog.getGradeHandle(), "addEntry");
		}

		// Register embedded resource links
		ContentSystemServiceExFactory.getInstance().getResourceLinkManager()
				.registerEmbeddedResourceLinks(ContextManagerFactory.getInstance().getContext().getCourseId(), blogEntry.getId(), blogEntry.getDescription());

		// Embedded links above are registered under the context's course id, not the blog's; the
		// event below reports a new post exactly when editPostedEntry is false.
		if(!suppressEvent)
		{
			fireBlogEntryEvent(blogEntry, blog, !editPostedEntry);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void deleteBlogByGroupId(Course course, Id groupId)
	{
		deleteBlogOrJournalByGroupId(course, groupId, false);
	}

	@Override
	public void deleteJournalByGroupId(Course course, Id groupId)
	{
		deleteBlogOrJournalByGroupId(course, groupId, true);
	}

	private void deleteBlogOrJournalByGroupId(Course course, Id groupId, boolean isJournal)
	{
		// Nothing happens when the group has no blog or journal of the requested kind.
		Blog blog = BlogDAO.get().loadByGroupId(groupId, isJournal);
		if(blog != null)
		{
			deleteBlog(course, blog.getId());
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void saveBlog(Blog blog)
	{

		// Captured before persisting so the created-or-updated choice reflects the blog's state on
		// entry.
		boolean isNewBlog = !Id.isValidPkId(blog.getId());
		BlogDAO.get().persist(blog);
		// Update availability on the Group
		if(Id.isValid(blog.getGroupId()))
		{
			setGroupAvailability(blog.getGroupId(), blog.getIsAvailable(), blog.getIsJournal());
		}
		// Journals fire no event from this method; only blogs report creation or update.
		if(!blog.getIsJournal())
		{
			if(isNewBlog)
			{
				BlogEventManager.Factory.getInstance().handleBlogCreated(blog);
			}
			else
			{
				BlogEventManager.Factory.getInstance().handleBlogUpdated(blog);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void updateAvailability(Blog blog)
	{
		// A group blog's availability lives in the group's tool record, so the blog row itself is
		// not touched in that branch.
		if(Id.isValid(blog.getGroupId())) // Update the AvailableGroupTool if this is a group blog
		{
			setGroupAvailability(blog.getGroupId(), blog.getIsAvailable(), blog.getIsJournal());
		}
		else
		{
			BlogDAO.get().availabilityUpdate(blog);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@SuppressWarnings("deprecation")
	public void deleteBlog(Course course, Id blogId)
	{
		try
		{
			Blog blog = BlogDAO.get().loadById(blogId);
			// Guards against deleting a blog through a different course; a mismatch throws before
			// anything is removed.
			if(!blog.getCourseId().equals(course.getId()))
			{
				String msg = "Cannot delete blog: mismatch in course and blog IDs [%s, " + blog.getCourseId() + "]";
				throw new IllegalArgumentException(String.format(msg, course.getId().toExternalString()));
			}

			// Remove the AvailableGroupTool object for a group blog
			if(Id.isValid(blog.getGroupId()))
			{
				// Passing false deletes the group's tool record for this blog or journal.
				setGroupAvailability(blog.getGroupId(), false, blog.getIsJournal());
			}

			BlogFileManager bMgr = (BlogFileManager) FileSystemServiceFactory.getInstance().getFileManager(Blog.DATA_TYPE);
			File blogDir = bMgr.getRootDirectory(course.getId(), blogId);

			// delete all file directories associated with each entry, for all entries assoc. by blogID
			for(BlogEntry be : BlogEntryDAO.get().loadAllByBlogId(blogId))
			{
				// Each entry is fully deleted, including its files, directory and row, before the
				// blog directory is recycled.
				deleteBlogEntry(course, be);
			}

			FileUtil.recycle(blogDir);

			// Unregister all embedded resource links
			ContentSystemServiceExFactory.getInstance().getResourceLinkManager().unregisterResourceLinks(course.getId(), blogId);
			// Hand the column over to the Grade Center, only if the blog is associated with a Grade Handle
			if(StringUtil.notEmpty(blog.getGradeHandle()))
			{
				// flip the 'ownership bit' so that Gradebook does not delete the column
				GradebookManagerFactory.getInstance().transferOwnershipToGradeCenter(blog.getCourseId(), blog.getGradeHandle());

			}
		}
		catch(KeyNotFoundException e)
		{
			// Blog already deleted.
			return;
		}
		catch(RuntimeException e)
		{
			// Unchecked exceptions pass through unchanged; checked ones are wrapped below, and in
			// either case the blog row is not deleted.
			throw e;
		}
		catch(Exception e)
		{
			throw new RuntimeException(e);
		}
		// Delete the blog
		BlogDAO.get().deleteById(blogId);
	}

	/**
	 * {@inheritDoc}
	 */
	public void deleteBlogEntry(Course course, Id blogEntryId)
	{
		try
		{
			// Any failure, including a missing entry, is rethrown wrapped in a RuntimeException.
			BlogEntry post = BlogEntryDAO.get().loadById(blogEntryId);
			this.deleteBlogEntry(course, post);
		}
		catch(Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@SuppressWarnings("deprecation")
	public void deleteBlogEntry(Course course, BlogEntry post)
	{
		try
		{
			// File records are read by entry id here, so this has to run before the entry row is
			// deleted at the end.
			removeAllBlogEntryFiles(course, post);

			// Delete the blog entry's root directory
			BlogFileManager bMgr = (BlogFileManager) FileSystemServiceFactory.getInstance().getFileManager(Blog.DATA_TYPE);
			File blogEntryDir = bMgr.getBlogEntryDirectory(course.getId(), post);
			FileUtil.recycle(blogEntryDir);
		}
		catch(Exception e)
		{
			throw new RuntimeException(e);
		}
		// Only a posted entry changes the blog's last-entry time; deleting a draft leaves it as it
		// was.
		if(post.getStatus().equals(BlogEntryStatus.POSTED))
		{
			BlogDAO.get().updateLastEntryTimeUpdate(post.getBlogId());
		}
		BlogEntryDAO.get().deleteById(post.getId());

	}

	/**
	 * Deletes all individual blog entries of the given course membership.
	 * 
	 * Called when a user is removed from a course.
	 * 
	 * @param courseUserId
	 */
	@Override
	public void deleteIndividualBlogEntries(Id courseUserId)
	{
		try
		{
			// Both loads ignore row status, so this still works for a membership or course that is
			// already marked for removal.
			CourseMembership courseMem = CourseMembershipDbLoaderEx.Default.getInstance().loadByIdIgnoreRowStatus(courseUserId);
			Course course = CourseDbLoaderEx.Default_2.getInstance().loadByIdIgnoreRowStatus(courseMem.getCourseId());
			// Entries are looked up by the course membership id, not by the user id.
			List<BlogEntry> entryList = BlogEntryDAO.get().loadIndividualEntriesByUserId(courseUserId);
			for(BlogEntry entry : entryList)
			{
				deleteBlogEntry(course, entry);
			}
		}
		catch (PersistenceException e)
		{
			LogServiceFactory.getInstance().logError("Could not delete individual blog entries", e);
			throw new PersistenceRuntimeException(e);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public Blog getBlog(Id blogId)
	{
		try
		{
			// A missing blog yields null instead of an exception.
			return BlogDAO.get().loadById(blogId);
		}
		catch(KeyNotFoundException e)
		{
			return null;
		}
	}

	/**
	 * Gets the blog root for the blogId given.
	 * 
	 * @param crs
	 * @param blogId
	 * @return
	 * @throws Exception
	 */
	private String getBlogRoot(Course crs, Id blogId) throws Exception
	{
		BlogFileManager bMgr = (BlogFileManager) FileSystemServiceFactory.getInstance().getFileManager(Blog.DATA_TYPE);
		// Content-system document paths are built from this root plus "/" plus the stored file
		// name.
		return bMgr.getWebRootDirectory(crs.getId(), blogId);
	}

	/**
	 * {@inheritDoc}
	 */
	@SuppressWarnings("deprecation")
	public void addBlogEntryFile(BlogEntry blogEntry, File file, String fileName, String linkName)
	{
		try
		{
			// The course comes from the request context, so a context with a course must be
			// present.
			Course crs = ContextManagerFactory.getInstance().getContext().getCourse();
			BlogFileManager bMgr = (BlogFileManager) FileSystemServiceFactory.getInstance().getFileManager(Blog.DATA_TYPE);
			File blogPath = bMgr.getBlogEntryDirectory(crs.getId(), blogEntry);
			// The stream is opened outside the inner try but always closed in its finally, even
			// when createFile fails.
			FileInputStream is = new FileInputStream(file);

			try
			{
				String location = LocationUtil.getRelativeLink(crs.getCourseId(), blogPath);
				PrivateDocumentManager mgr = ContentSystemServiceExFactory.getInstance().getPrivateDocumentManager();
				// An existing document with the same name in the entry's location is replaced
				// rather than kept.
				mgr.createFile(crs, location, fileName, is, IDocumentManager.DuplicateFileHandling.Replace, blogEntry.getId());
			}
			finally
			{
				IOUtil.silentClose(is);
			}
			BlogEntryFile bef = new BlogEntryFile();
			bef.setBlogEntryId(blogEntry.getId());
			bef.setLinkName(linkName);
			bef.setName(fileName);
			// The record's size is read from the source file on disk, not from the stored
			// document.
			bef.setSize(file.length());
			BlogEntryFileDAO.get().persist(bef);
		}
		catch(FileSystemException e)
		{
			throw new RuntimeException(e);
		}
		catch(FileNotFoundException e)
		{
		}
		catch(Exception e)
		{
			throw new RuntimeException(e);
		}

	}

	/**
	 * {@inheritDoc}
	 */
	@SuppressWarnings("deprecation")
	public void removeBlogEntryFileById(BlogEntry blogEntry, Id removeBlogEntryFileId)
	{
		try
		{
			BlogEntryFile beFile = BlogEntryFileDAO.get().loadById(removeBlogEntryFileId);
			File fileToDelete = this.getBlogEntryFile(blogEntry, beFile);

			// A file found on disk is deleted there; otherwise the stored name is removed from the
			// content system under the blog root.
			if(fileToDelete.exists())// means it was LocalDocumentManager.
			{
				FileUtilEx.deleteFile(fileToDelete);
			}
			else
			{
				Course crs = ContextManagerFactory.getInstance().getContext().getCourse();
				try
				{
					PrivateDocumentManager mgr = ContentSystemServiceExFactory.getInstance().getPrivateDocumentManager();
					mgr.removeResource(crs, getBlogRoot(crs, blogEntry.getBlogId()) + "/" + beFile.getName());
				}
				catch(KeyNotFoundException knfe)
				{}
			}
		}
		catch(Exception e)
		{
			throw new RuntimeException(e);
		}
		// Reached only when removal did not throw, so a failed file removal keeps its record.
		BlogEntryFileDAO.get().deleteById(removeBlogEntryFileId);
	}

	/**
	 * {@inheritDoc}
	 */
	public void updateBlogEntryFile(BlogEntry blogEntry, File file, String fileName, String linkName, BlogEntryFile existingFile)
	{
		// A null file means there is no replacement, and existing attachments are left alone.
		if(file == null)
			return;

		// find the old one
		List<BlogEntryFile> entryFiles = getBlogEntryFiles(blogEntry);
		// Every attachment whose name equals existingFile's name is removed, so duplicate names
		// are all replaced by the single new file added after the loop.
		for(BlogEntryFile eFile : entryFiles)
		{
			if(existingFile.getName().equals(eFile.getName()))
			{
				removeBlogEntryFileById(blogEntry, eFile.getId());
			}
		}
		addBlogEntryFile(blogEntry, file, fileName, linkName);
	}

	/**
	 * {@inheritDoc}
	 */
	public List<BlogEntryFile> getBlogEntryFiles(BlogEntry blogEntry)
	{
		// An entry that was never saved has no primary key, so it gets a fresh empty list instead
		// of a query.
		if(blogEntry.getId() instanceof PkId)
			return BlogEntryFileDAO.get().loadByBlogEntryId(blogEntry.getId());
		else
			return new ArrayList<BlogEntryFile>();
	}

	/**
	 * This method will remove all files in the blogEntry directory.
	 * 
	 * @param course
	 * @param blogEntry
	 * @throws FileSystemException
	 */
	@SuppressWarnings("deprecation")
	private void removeAllBlogEntryFiles(Course course, BlogEntry blogEntry) throws FileSystemException
	{
		PrivateDocumentManager privDocMgr = ContentSystemServiceExFactory.getInstance().getPrivateDocumentManager();
		for(BlogEntryFile beFile : BlogEntryFileDAO.get().loadByBlogEntryId(blogEntry.getId()))
		{
			File fileToDelete = this.getBlogEntryFile(blogEntry, beFile);
			// Same local-or-content-system choice as removeBlogEntryFileById, but with the course
			// passed in rather than taken from context.
			if(fileToDelete.exists())
			{
				FileUtilEx.deleteFile(fileToDelete);
			}
			else//means it was a cs document.
			{
				try
				{
					privDocMgr.removeResource(course, getBlogRoot(course, blogEntry.getBlogId()) + "/" + beFile.getName());
				}
				catch(KeyNotFoundException knfe)
				{}
				catch (Exception exc)
				{
					// Other removal errors are rewrapped so this method only declares
					// FileSystemException; the loop stops at the first such failure.
					throw new FileSystemException("Document removal failure", exc);
				}
			}
			// Each file's record is deleted right after that file, so earlier files stay removed
			// if a later one fails.
			BlogEntryFileDAO.get().deleteById(beFile.getId());
		}
	}

	/**
	 * Get the BlogEntryFile given the BlogEntry and its info.
	 * 
	 * @param blogEntry
	 * @param bef
	 * @return
	 * @throws FileSystemException
	 */
	private File getBlogEntryFile(BlogEntry blogEntry, BlogEntryFile bef) throws FileSystemException
	{
		Context ctx = ContextManagerFactory.getInstance().getContext();
		BlogFileManager bMgr = (BlogFileManager) FileSystemServiceFactory.getInstance().getFileManager(Blog.DATA_TYPE);
		// The directory is resolved with the context's course id, not a course argument.
		File blogEntryDir = bMgr.getBlogEntryDirectory(ctx.getCourseId(), blogEntry);
		String name = bef.getName();
		// The encoded file name is tried first; the raw name is used only if it exists and the
		// encoded one does not. If neither exists the encoded path is returned, and callers then
		// treat the file as a content-system document.
		File file = new File(blogEntryDir, FileUtil.encodeFileName(name));
		if(!file.exists())
		{
			File f = new File(blogEntryDir, name); // glue it together
			if(f.exists())
			{
				file = f;
			}
		}
		return file;
	}

	/**
	 * {@inheritDoc}
	 */
	public void addComment(Blog blog, BlogEntryComment comment, BlogEntriesUserStatus statuses)
	{
		BlogEntryCommentDAO.get().persistAndUpdateTimeStamp(comment);

		// The cached comment list for the entry is flushed so readers see the new comment.
		BlogCache.get().flushBlogEntryCommentsCache(comment.getBlogEntryId());

		// Mark comment as read by author
		if(statuses != null)
		{
			statuses.markCommentsAsRead(comment.getBlogEntryId(), comment.getCreationDate());
		}

		// Post the activity on gradebook, if needed
		if(StringUtil.notEmpty(blog.getGradeHandle()))
		{
			// Unlike entries, every comment posts gradebook activity whenever the blog has a grade
			// handle.
			InteractiveActivityManagerFactory.getInstance().postUserActivity(blog.getCourseId(), blog.getGradeHandle(), "addComment");
		}

		BlogEntry blogEntry = null;
		try
		{
			// Loading the entry is best effort; on any failure the event is fired with a null
			// entry.
			blogEntry = BlogEntryDAO.get().loadById(comment.getBlogEntryId());
		}
		catch(Exception ignore)
		{}

		Context context = ContextManagerFactory.getInstance().getContext();
		// The event records the user from the request context as the actor.
		Id userId = context.getUserId();

		if(blog.getIsJournal())
		{
			JournalEventManager.Factory.getInstance().handleJournalCommentCreated(blog, blogEntry, comment, userId);
		}
		else
		{
			BlogEventManager.Factory.getInstance().handleBlogCommentCreated(blog, blogEntry, comment, userId);
		}
	}

	/**
	 * Deletes the BlogComment and updates the time stamp.
	 */
	public void deleteComment(Id commentId)
	{
		BlogEntryCommentDAO.get().deleteAndUpdateTimeStamp(commentId);
	}

	@Override
	public void safeDeleteComment(Id blogEntryId, Id commentId)
	{
		BlogEntryCommentDAO.get().safeDeleteAndUpdateTimeStamp(blogEntryId, commentId);
	}

	private void setGroupAvailability(Id groupId, boolean available, boolean isJournal)
	{
		AvailableGroupToolDAO toolDAO = AvailableGroupToolDAO.get();
		// Making a tool available is idempotent: a record is created only when none exists for the
		// group and handle, "journal" or "blogs".
		if(available)
		{
			AvailableGroupTool agt = toolDAO.loadByGroupIdAndApplication(groupId, isJournal ? "journal" : "blogs");
			if(null == agt)
			{
				agt = new AvailableGroupTool();
				agt.setApplicationHandle(isJournal ? "journal" : "blogs");
				agt.setGroupId(groupId);
				toolDAO.persist(agt);
			}
		}
		else
		{
			// Unavailability is stored as the absence of the tool record.
			toolDAO.deleteByGroupIdAndApplication(groupId, isJournal ? "journal" : "blogs");
		}
	}

	/**
	 * Creates empty blog records for the course's groups that have the blogs or journal tool but no blog yet.
	 */
	@SuppressWarnings("deprecation")
	public void addEmptyGroupBlog(Id courseId)
	{
		// Selects groups that are not group sets, that have the blogs or journal tool, and that
		// have no blog row of any kind. A group with both tools and no blog yields two rows, so
		// both a blog and a journal are created in one call.
		final String sql = "SELECT g.pk1, ga.application from groups g join group_application ga on ga.groups_pk1 = g.pk1 where g.crsmain_pk1 = ? and g.set_ind='N' "
				+ "and ( ga.application = 'blogs' or ga.application = 'journal' ) and g.pk1 not in ( select groups_pk1 from blogs where crsmain_pk1 = ? and groups_pk1 is not null )";
		JdbcQueryHelper allGroupsWithoutBlogs = new JdbcQueryHelper(sql);

		try
		{
			// Both placeholders take the same course id, one for the group filter and one for the
			// existing-blog subquery.
			allGroupsWithoutBlogs.setId(1, courseId);
			allGroupsWithoutBlogs.setId(2, courseId);
			allGroupsWithoutBlogs.executeQuery();

			while(allGroupsWithoutBlogs.next())
			{
				Id groupId = allGroupsWithoutBlogs.getId(1, Group.DATA_TYPE);
				// The second column tells which kind to create; any value other than "journal"
				// creates a blog.
				boolean isJournal = "journal".equals(allGroupsWithoutBlogs.getString(2));
				try
				{
					Group group = GroupDAO.get().loadById(groupId);
					Blog newEmptyBlog = Blog.newGroupBlog(group, isJournal);
					BlogDAO.get().persist(newEmptyBlog);
				}
				catch(KeyNotFoundException ignore)
				{

				}
			}
		}
		finally
		{
			// The query helper is closed even when a persistence call throws.
			allGroupsWithoutBlogs.close();
		}

	}

	/**
	 * Returns the ids of the blogs that are unavailable to the given user.
	 */
	@Override
	public List<Id> getUnavailableBlogs(Id userId)
	{
		// The SQL is looked up by name from external query definitions; the user id is bound as a
		// named value.
		ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect("blog/blog/load_unavailable_blogs");
		query.setValue("userId", userId);
		final List<Id> ids = new ArrayList<Id>();
		query.setRowHandler(new RowHandler()
		{

			public Object processRow(SelectQuery myQuery, ResultSet rst) throws SQLException, PersistenceException
			{
				// The first column is read as a long key and turned into a blog id, and each row
				// is appended in order.
				Id blogId = Id.generateId(Blog.DATA_TYPE, rst.getLong(1));
				ids.add(blogId);
				return blogId;
			}
		});
		try
		{
			query.run();
		}
		catch(PersistenceException lde)
		{
			// On failure the error is logged and whatever ids were collected so far, possibly
			// none, are returned.
			LogServiceFactory.getInstance().logError("could not get unavailable blog ids for user :" + userId.toString(), lde);
		}
		return ids;
	}

	/**
	 * This method fires the appropriate event for either a blog or a Journal entry.
	 * 
	 * @param blogEntry
	 * @param blog
	 * @param isNewlyPosted : if blog entry is newly posted or should instead be marked as 'edited'
	 */
	@Override
	public void fireBlogEntryEvent(BlogEntry blogEntry, Blog blog, boolean isNewlyPosted)
	{
		Context context = ContextManagerFactory.getInstance().getContext();
		Id userId = context.getUserId();

		if(blog.getIsJournal())
		{
			// Draft status wins over isNewlyPosted: a draft always fires the draft-saved event,
			// then a posted entry fires created when isNewlyPosted is true and updated otherwise.
			if(blogEntry.getStatus() == BlogEntryStatus.DRAFT)
			{
				JournalEventManager.Factory.getInstance().handleJournalEntryDraftSaved(blog, blogEntry, userId);
			}
			else if(isNewlyPosted)
			{
				JournalEventManager.Factory.getInstance().handleJournalEntryCreated(blog, blogEntry, userId);
			}
			else
			{
				JournalEventManager.Factory.getInstance().handleJournalEntryUpdated(blog, blogEntry, userId);
			}
		}
		else
		{
			// The same three-way choice applies to blogs, routed to the blog event manager instead
			// of the journal one.
			if(blogEntry.getStatus() == BlogEntryStatus.DRAFT)
			{
				BlogEventManager.Factory.getInstance().handleBlogEntryDraftSaved(blog, blogEntry, userId);
			}
			else if(isNewlyPosted)
			{
				BlogEventManager.Factory.getInstance().handleBlogEntryCreated(blog, blogEntry, userId);
			}
			else
			{
				BlogEventManager.Factory.getInstance().handleBlogEntryUpdated(blog, blogEntry, userId);
			}
		}
	}
}
