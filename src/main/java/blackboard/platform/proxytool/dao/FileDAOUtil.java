/*
 * Maps arbitrary string keys, such as vendor or program identifiers, to generated file names, so
 * callers get a usable path however odd the key is. Each base directory holds a key_mapping.txt
 * file with one "key:value" line per entry, and the value is a UUID naming the real child file or
 * directory. The plain methods read and write that mapping file on the local disk. The private
 * variants load and store it through the course's private document manager, staging each write in
 * a local temp directory. getVendorProgramDir chains two lookups to build nested vendor and
 * program directories.
 */
package blackboard.platform.proxytool.dao;

import blackboard.data.course.Course;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.course.CourseDbLoader;
import blackboard.platform.contentsystem.data.ResourceFile;
import blackboard.platform.contentsystem.manager.IDocumentManager;
import blackboard.platform.contentsystem.manager.PrivateDocumentManager;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.filesystem.LocationUtil;
import blackboard.platform.log.LogService;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.FileUtil;
import blackboard.util.IOUtil;
import blackboard.util.StringUtil;
import blackboard.util.UuidFactory;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Map;

public final class FileDAOUtil
{
	private static final LogService LOG = LogServiceFactory.getInstance();
	
	/**
	 * Mapping file kept in each base directory; each line is key, divider, then the generated
	 * name.
	 */
	private static final String KEY_FILE_MAPPING_FILE = "key_mapping.txt";
	private static final String KEYMAP_DIVIDER = ":";
	
	private FileDAOUtil() { }
	
	/**
	 * Returns a new instance on every call; the class keeps no state, so instances are
	 * interchangeable.
	 */
	public static FileDAOUtil getInstance()
	{
		return new FileDAOUtil();
	}
	
	/**
	 * Returns an empty map when the mapping file is absent; on a read error, entries parsed before
	 * the failure are kept and the error is only logged.
	 */
	public Map<String,String> loadKeyMap(File basedir)
	{
		HashMap<String,String> keyMap = new HashMap<String,String>();
		File kmf = new File(basedir, KEY_FILE_MAPPING_FILE);
		if(kmf.exists())
		{
			BufferedReader is = null;
			try
			{
				is = new BufferedReader(new InputStreamReader(new FileInputStream(kmf), "UTF-8"));
				String line = null;
				do
				{
					line = is.readLine();
					
					if(line != null)
					{
						// Splits at the last colon, so keys may contain colons: "a:b:1234" gives
						// key "a:b" and value "1234". Lines without a colon are ignored.
						int sep = line.lastIndexOf(KEYMAP_DIVIDER);
						
						if(sep != -1)
						{
							String key = line.substring(0, sep);
							String value = line.substring(sep+1);
							
							keyMap.put(key, value);
						}
					}
				}
				while(line != null);
				
				is.close();
			}
			catch (IOException e)
			{
				LOG.logError("Error reading from file " + kmf.getAbsolutePath(), e);
			}
			finally
			{
				IOUtil.silentClose(is);
			}
		}
		
		return keyMap;
	}

	/**
	 * Same parsing as loadKeyMap, but the mapping file is read from the course's private content
	 * area; a KeyNotFoundException leaves the map empty, and other failures are logged.
	 */
	public Map<String,String> loadPrivateKeyMap(File basedir, Id crsId)
	{
		HashMap<String,String> keyMap = new HashMap<String,String>();
		File kmf = new File(basedir, KEY_FILE_MAPPING_FILE);
		BufferedReader is = null;
		try {
			Course crs = CourseDbLoader.Default.getInstance().loadById(crsId);
			// The local mapping-file path is turned into a link relative to the course before the
			// document manager is asked for it.
			String link = LocationUtil.getRelativeLink(crs.getCourseId( ), kmf);
			PrivateDocumentManager contentSystemService = ContentSystemServiceExFactory.getInstance().getPrivateDocumentManager();
			ResourceFile r = contentSystemService.loadFile(crs, link);
			is = new BufferedReader(new InputStreamReader(r.getContents()));
			String line = null;
			do
			{
				line = is.readLine();
				
				if(line != null)
				{
					int sep = line.lastIndexOf(KEYMAP_DIVIDER);
					
					if(sep != -1)
					{
						String key = line.substring(0, sep);
						String value = line.substring(sep+1);
						
						keyMap.put(key, value);
					}
				}
			}
			while(line != null);
			
		} catch (KeyNotFoundException nfe) {
			
			// no stored key map; the empty map is returned
			
		} catch (Exception e) {
			LOG.logError("Error reading " + kmf.getAbsolutePath(), e);
		} finally {
			IOUtil.silentClose(is);			
		}
		
		return keyMap;
	}
	
	/**
	 * Rewrites the whole mapping file from the map, replacing its previous contents; returns false
	 * after logging any failure.
	 */
	private boolean saveKeyMap(File basedir, Map<String,String> keyMap)
	{
		File kmf = new File(basedir, KEY_FILE_MAPPING_FILE);
		BufferedWriter os = null;
		try
		{
			os = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(kmf), "UTF-8"));
			
			for(Map.Entry<String, String> entry : keyMap.entrySet())
			{
				os.write(entry.getKey() + KEYMAP_DIVIDER + entry.getValue() + "\n");
			}
			os.close();
		}
		catch (Exception e)
		{
			LOG.logError("Error writing to file " + kmf.getAbsolutePath(), e);
			return false;
		}
		finally {
			IOUtil.silentClose(os);
		}
		
		return true;
	}

	/**
	 * The file is first written to a unique local temp directory, then uploaded into the course
	 * location of basedir, replacing any existing copy.
	 */
	private boolean savePrivateKeyMap(File basedir, Map<String,String> keyMap, Id crsId)
	{
		File kmf = new File(basedir, KEY_FILE_MAPPING_FILE);
		BufferedWriter os = null;
		try
		{
			Course crs = CourseDbLoader.Default.getInstance().loadById(crsId);
			String name = kmf.getName();
			String childLocation = LocationUtil.getRelativeLink(crs.getCourseId( ), kmf.getParentFile());
			File tempDir = FileSystemServiceFactory.getInstance().getUniqueLocalTempDirectory();

			// From here kmf names the temp copy, so a later error message shows the temp path.
			kmf = new File(tempDir, KEY_FILE_MAPPING_FILE);
			os = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(kmf), "UTF-8"));
				
			for(Map.Entry<String, String> entry : keyMap.entrySet())
			{
				os.write(entry.getKey() + KEYMAP_DIVIDER + entry.getValue() + "\n");
			}
			os.close();
			{
				FileInputStream is = new FileInputStream(kmf);
				try {
					PrivateDocumentManager contentSystemService = 
						ContentSystemServiceExFactory.getInstance().getPrivateDocumentManager();
				
					contentSystemService.createFile(crs, childLocation, name, 
							is, IDocumentManager.DuplicateFileHandling.Replace, null);
				
				} finally {
					IOUtil.silentClose(is);
				}
			}
			FileUtil.delete(tempDir);
		}
		catch (Exception e)
		{
			LOG.logError("Error writing to file " + kmf.getAbsolutePath(), e);
			return false;
		}
		finally {
			IOUtil.silentClose(os);
		}
		
		return true;
	}

	
	/**
	 * Looks up the generated name for key. On a miss it returns null, unless forCreate is set, in
	 * which case it records a new UUID name and saves the map. Only the File object is returned;
	 * nothing is created on disk.
	 */
	public File getActualFile(File basedir, String key, boolean forCreate)
	{
		Map<String,String> keyMap = loadKeyMap(basedir);
		// Carriage returns and line feeds become spaces so every entry stays on one line of the
		// mapping file, and lookups use the same form that was saved.
		key = key.replace('\r', ' ').replace('\n', ' ');
		String realName = keyMap.get(key);
		if(StringUtil.isEmpty(realName))
		{
			if(!forCreate)
			{
				return null;
			}
			else
			{
				realName = UuidFactory.createUuid();
				keyMap.put(key, realName);
				saveKeyMap(basedir, keyMap);
			}
		}
		
		File file = new File(basedir, realName);
		return file;
	}

	public File getActualPrivateFile(File basedir, String key, boolean forCreate,
				Id courseId)
	{
		Map<String,String> keyMap = loadPrivateKeyMap(basedir, courseId);
		key = key.replace('\r', ' ').replace('\n', ' ');
		String realName = keyMap.get(key);
		if(StringUtil.isEmpty(realName))
		{
			if(!forCreate)
			{
				return null;
			}
			else
			{
				realName = UuidFactory.createUuid();
				keyMap.put(key, realName);
				savePrivateKeyMap (basedir, keyMap, courseId);
			}
		}
		
		File file = new File(basedir, realName);
		return file;

	}
	
	/**
	 * Removes only the mapping entry, not the mapped file; returns true when the key was not
	 * mapped at all.
	 */
	public boolean deleteActualFileMap(File basedir, String key)
	{
		boolean res = true;
		Map<String,String> keyMap = loadKeyMap(basedir);
		key = key.replace('\r', ' ').replace('\n', ' ');
		String realName = keyMap.get(key);
		if(StringUtil.notEmpty(realName))
		{
			keyMap.remove(key);
			res = saveKeyMap(basedir, keyMap);
			
		}
		return res;
	}

	/**
	 * Private-area counterpart of deleteActualFileMap, saving the reduced map back through the
	 * course's document manager.
	 */
	public boolean deletePrivateActualFileMap(File basedir, String key,
			Id crsId)
	{
		boolean res = true;
		Map<String,String> keyMap = loadPrivateKeyMap(basedir, crsId);
		key = key.replace('\r', ' ').replace('\n', ' ');
		String realName = keyMap.get(key);
		if(StringUtil.notEmpty(realName))
		{
			keyMap.remove(key);
			res = savePrivateKeyMap(basedir, keyMap, crsId);
			
		}
		return res;
	}
	
	/**
	 * Builds baseDir/subDir/<vendor name>/<program name>, where each of the last two is the
	 * generated name for its key. It creates any missing level and returns null if a directory
	 * cannot be made.
	 */
	public File getVendorProgramDir(File baseDir, String subDir, String vendor, String program)
	{
		File proxyDir = new File(baseDir, subDir);
		if(!proxyDir.exists() && !proxyDir.mkdirs()) return null;
		File vendorDir = FileDAOUtil.getInstance().getActualFile(proxyDir, vendor, true);
		if(!vendorDir.exists() && !vendorDir.mkdirs()) return null;
		File pgmDir = FileDAOUtil.getInstance().getActualFile(vendorDir, program, true);
		if(!pgmDir.exists() && !pgmDir.mkdirs()) return null;
		
		return pgmDir;
	}
}
