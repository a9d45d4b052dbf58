package blackboard.platform.proxytool.dao;

import blackboard.persist.Id;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.filesystem.FileSystemService;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.log.LogService;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.proxytool.ProxyToolManagerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The DAO for Deferred Events.
 */
public final class DeferredEventDAO
{
	private static final LogService LOG = LogServiceFactory.getInstance();
	
	// under systemdata directory
	private static final String DEFERRED_EVENTS_FOLDER = "deferredEvents";
	// name of the file containing deferred events
	private static final String DEFERRED_EVENTS_FILE = "events.binary";
	// used for locking when writing to events file
	private static final String DEFERRED_EVENTS_LOCK_FILE = "events.lock";
	
	private static final DeferredEventDAO _instance = new DeferredEventDAO();
	
	private DeferredEventDAO() { }
	
	public static DeferredEventDAO getInstance()
	{
		return _instance;
	}

	/**
	 * Gets the events file for a vendor and program.
	 */
	private File getDeferredEventFile(String vendorId, String programId, boolean forCreate)
	{
		// Returns null when the directory cannot be resolved or created; callers must handle a
		// null file.
		File pgmdir = getDeferredEventsBaseDir(vendorId, programId);
		if(pgmdir == null) return null;
		File eventFile = new File(pgmdir, DEFERRED_EVENTS_FILE);
		// For reading, a missing file yields null, so callers can tell "no events" from an empty
		// list. For writing, the path is returned even when the file does not exist yet.
		if(!forCreate && !eventFile.exists()) eventFile = null;
		return eventFile;
	}
	
	/**
	 * Gets the base directory where a vendor/program's deferred event
	 * files live. This does not include the name of the file.
	 */
	private File getDeferredEventsBaseDir(String vendorId, String programId)
	{
		try
		{
			FileSystemService fss = FileSystemServiceFactory.getInstance();
			File systemdataDir = fss.getVISystemDataDirectory();
			// Vendor and program ids become directory names through the key map, so any string,
			// including one with path separators, maps to a generated name under deferredEvents.
			File pgmdir = FileDAOUtil.getInstance().getVendorProgramDir(systemdataDir, DEFERRED_EVENTS_FOLDER, vendorId, programId);
			return pgmdir;
		}
		catch(Exception e)
		{
			LOG.logError("Error getting deferred events directory for " + vendorId + ":" + programId, e);
			return null;
		}
	}

	/**
	 * Gets the file to lock the events dir for the vendor/program.
	 */
	private File getDeferredEventLockFile(String vendorId, String programId)
	{
		File pgmDir = getDeferredEventsBaseDir(vendorId, programId);
		if(pgmDir == null) return null;
		return new File(pgmDir, DEFERRED_EVENTS_LOCK_FILE);
	}
	
	/**
	 * Locks the directory containing the deferred events for the given vendor/program. unlockDeferredEvents 
	 * must be called when done to unlock.
	 */
	public FileLock lockDeferredEvents(String vendorId, String programId)
	{
		File lockFile = getDeferredEventLockFile(vendorId, programId);
		try
		{
			// The lock is on a separate events.lock file, not on events.binary itself.
			// events.binary is rewritten with a truncating stream while the lock is held. The
			// stream is reached later through the lock's channel, which unlockDeferredEvents
			// closes.
			FileOutputStream os = new FileOutputStream(lockFile);
			// Blocks until the lock is free. FileLock only excludes other processes; threads in
			// this JVM are serialized by the synchronized save method instead.
			FileLock l = os.getChannel().lock();
			return l;
		}
		catch (FileNotFoundException e)
		{
			// On failure this returns null, and the caller continues without the lock.
			LOG.logError("Cannot find file " + lockFile.getAbsolutePath(), e);
		}
		catch (IOException e)
		{
			LOG.logError("Error locking file " + lockFile.getAbsolutePath(), e);
		}
		
		return null;
	}
	
	/**
	 * Unlocks the lock file acquired via lockDeferredEvents.
	 */
	public void unlockDeferredEvents(FileLock fl)
	{
		// Accepts the null returned by a failed lock, so callers can always call this from a
		// finally block.
		if(fl == null) return;
		try
		{
			fl.release();
			FileChannel fc = fl.channel();
			// Closing the channel also closes the underlying lock-file stream opened in
			// lockDeferredEvents.
			if(fc != null) fc.close();
		}
		catch (IOException e)
		{
			LOG.logError("Error unlocking file", e);
		}
	}
	private void addSettingsToEvent(HashMap<String,String> settings, DeferredEvent event)
	{
		// Later calls overwrite earlier keys, so the order of the calls decides precedence.
		if(event.deferArgs == null) event.deferArgs = new HashMap<String,String>();
		event.deferArgs.putAll(settings);
	}
	/**
	 * Saves an event to the deferred events file. This acquires a lock on the directory
	 * containing the deferred events before writing the file, and unlocks it before returning.
	 * If proxyTool is not null, it is updated so pendingEventsInd = true, if necessary.
	 */
	public synchronized boolean saveDeferredEvent(String vendorId, String programId, DeferredEvent event, ProxyTool proxyTool)
	{
		FileLock fileLock = null;
		
		try
		{
			fileLock = this.lockDeferredEvents(vendorId, programId);
			// The read, append and rewrite must all happen under the same lock, or a concurrent
			// save could drop events.
			List<DeferredEvent> events = loadDeferredEvents(vendorId, programId);
			if(events == null)
			{
				// An existing file that could not be read is left untouched rather than overwritten.
				if(getDeferredEventFile(vendorId, programId, false) != null) return false;
				events = new ArrayList<DeferredEvent>();
			}
			
			String courseIdOverride = event.courseId;
			String contentIdOverride = event.contentId;
			
			Context context = ContextManagerFactory.getInstance().getContext();
			
			// Settings are merged system, then course, then content, so the narrower scope wins on
			// duplicate keys.
			HashMap<String,String> systemSettings = ToolSettingsDAO.get().loadSettings(ToolSettingsDAO.ToolSettingScope.System, null, vendorId, programId);
			addSettingsToEvent(systemSettings, event);
					
			// An id set on the event takes precedence over the id from the current request
			// context.
			String courseId = (courseIdOverride ==  null) ?
					((context.getCourseId() != null) ? context.getCourseId().toExternalString() : null) : courseIdOverride;
					
			if(courseId != null)
			{
				HashMap<String,String> courseSettings = ToolSettingsDAO.get().loadSettings(ToolSettingsDAO.ToolSettingScope.Course, courseId, vendorId, programId);
				addSettingsToEvent(courseSettings, event);
			}
			String contentId = (contentIdOverride ==  null) ?
					((context.getContentId() != null) ? context.getContentId().toExternalString() : null) : contentIdOverride;
					
					// The unset id's external string counts as no content, so content settings are
					// skipped for it.
					if(contentId != null && !contentId.equals(Id.UNSET_ID.toExternalString()))
					{
						HashMap<String,String> contentSettings = ToolSettingsDAO.get().loadSettings(ToolSettingsDAO.ToolSettingScope.Content, contentId, vendorId, programId);
						addSettingsToEvent(contentSettings, event);
					}
					
			events.add(event);

			File f = getDeferredEventFile(vendorId, programId, true);
			try
			{
				// Rewrites the whole list each time. If writing fails partway, the file may be
				// left truncated.
				ObjectOutputStream os = new ObjectOutputStream(new FileOutputStream(f));
				os.writeObject(events);
				os.close();
				
				// update tool to set pending event indicator, if necessary
				if(proxyTool != null && !proxyTool.getPendingEventsInd())
				{
					proxyTool.setPendingEventsInd(true);
					ProxyToolManagerFactory.getInstance().updateTool(proxyTool);
				}
				return true;
			}
			catch (FileNotFoundException e)
			{
				LOG.logError("Cannot find file " + f.getAbsolutePath(), e);
			}
			catch (IOException e)
			{
				LOG.logError("Error writing to file " + f.getAbsolutePath(), e);
			}
			
			// A write failure returns false, but the event is still in the in-memory list, and the
			// file may be partial.
			return false;
		}
		finally
		{
			unlockDeferredEvents(fileLock);
		}
	}
	
	/**
	 * Retrieves the deferred events for a vendor/program or null if none.
	 */
	@SuppressWarnings("unchecked")
	public List<DeferredEvent> loadDeferredEvents(String vendorId, String programId)
	{
		File f = getDeferredEventFile(vendorId, programId, false);
		
		if(f != null && f.exists())
		{
			try
			{
				// Expects the file to hold one serialized List as written by saveDeferredEvent.
				// Read errors are logged and reported as null, the same as having no events.
				ObjectInputStream is = new ObjectInputStream(new FileInputStream(f));
				List<DeferredEvent> events = (List<DeferredEvent>) is.readObject();
				is.close();
				return events;
			}
			catch (FileNotFoundException e)
			{
				LOG.logError("Cannot find file " + f.getAbsolutePath(), e);
			}
			catch (IOException e)
			{
				LOG.logError("Error reading from file " + f.getAbsolutePath(), e);
			}
			catch (ClassNotFoundException e)
			{
				LOG.logError("Class error reading from file " + f.getAbsolutePath(), e);
			}
		}
		
		return null;
	}
	
	/**
	 * Deletes the deferred events file for a vendor/program and sets the tool's
	 * pendingEventsInd back to false, if necessary. This method does not acquire the usual lock.
	 */
	
	public boolean deleteDeferredEvents(String vendorId, String programId, ProxyTool proxyTool)
	{
		// The tool flag is cleared first. The file deletion runs in finally, so it happens even if
		// the tool update throws.
		File f = null;
		try
		{
			
			// unset the pending events indicator if necessary
			if(proxyTool.getPendingEventsInd())
			{
				proxyTool.setPendingEventsInd(false);
				ProxyToolManagerFactory.getInstance().updateTool(proxyTool);
			}
		} finally {
			f = getDeferredEventFile(vendorId, programId, false);
			if(f != null && f.exists())
			{
				// Returning from finally discards any exception thrown by the tool update.
				return f.delete();
			}
		}
		// A missing file counts as already deleted.
		return true;
	}
	
}
