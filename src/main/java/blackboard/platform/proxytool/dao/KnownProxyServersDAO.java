/*
 * Remembers proxy servers by writing each one as an XML locator document into its own UUID-named
 * file under the system data directory's knownProxyServers folder. Saving serializes the locator
 * through ProxyToolDAO. Listing reads every file back through the same DAO and keeps only servers
 * whose vendor and program are not already registered as web service clients. Because saving first
 * checks that filtered list, a server that is already a configured client is not found there and
 * is written again.
 */
package blackboard.platform.proxytool.dao;

import blackboard.platform.filesystem.FileSystemService;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.log.LogService;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.proxytool.KnownProxyServer;
import blackboard.platform.ws.WebserviceConfiguration;
import blackboard.util.UuidFactory;
import blackboard.xml.NonValidatingDOMParser;
import blackboard.xml.XmlUtil;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public final class KnownProxyServersDAO
{
	private static final LogService LOG = LogServiceFactory.getInstance();
	
	private KnownProxyServersDAO() { }
	
	/**
	 * Returns a fresh, stateless instance each call.
	 */
	public static KnownProxyServersDAO getInstance()
	{
		return new KnownProxyServersDAO();
	}
	
	public void saveKnownServer(ProxyToolExportVO knownServer)
	{
		// don't save if already known
		List<KnownProxyServer> alreadyKnown = getKnownServers();
		// Compares against the filtered list from getKnownServers, using equality between the
		// stored server objects and the given export value.
		if(alreadyKnown.contains(knownServer)) return;
		
		try
		{
			FileSystemService fss = FileSystemServiceFactory.getInstance();
			File systemdataDir = fss.getVISystemDataDirectory();
			File knownServersDir = new File(systemdataDir, "knownProxyServers");
			
			// mkdir creates only the last level, so the system data directory itself must already
			// exist.
			if(!knownServersDir.exists() && !knownServersDir.mkdir())
			{
				LOG.logError("Failed to create " + knownServersDir.getAbsolutePath());
				return;
			}
			
			Document doc = XmlUtil.buildDocument();
			doc.appendChild(ProxyToolDAO.get().buildProxyServerLocatorXML(doc, knownServer));
			
			// Each save adds a new file with a fresh UUID name; existing files are never
			// rewritten.
			File file = new File(knownServersDir, UuidFactory.createUuid());
			XmlUtil.createFileFromDoc(file.getAbsolutePath(), doc);
		}
		catch(Exception e)
		{
			LOG.logError("Error saving known server " + knownServer, e);
		}
	}
	
	/**
	 * Returns an empty list when the folder is missing or unreadable; any exception is logged, and
	 * servers collected before it are kept.
	 */
	public List<KnownProxyServer> getKnownServers()
	{
		List<KnownProxyServer> knownServers = new ArrayList<KnownProxyServer>();
		
		try
		{
			FileSystemService fss = FileSystemServiceFactory.getInstance();
			File systemdataDir = fss.getVISystemDataDirectory();
			File knownServersDir = new File(systemdataDir, "knownProxyServers");
			
			if(knownServersDir.exists())
			{
				File[] servers = knownServersDir.listFiles();
				
				if(servers != null && servers.length > 0)
				{
					for(File f : servers)
					{
						KnownProxyServer server = parseServerFile(f);
						// Files that fail to parse come back as null and are skipped, so one bad
						// file does not hide the others.
						if(server != null)
						{
							// don't include if that client is already in WebserviceConfiguration.
							if(WebserviceConfiguration.getClientByName(server.getVendor(), server.getProgram()) == null)
							{
								knownServers.add(server);
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			LOG.logError("Error loading known servers", e);
		}
		
		return knownServers;
	}
	
	/**
	 * Returns null instead of throwing, logging the file path, whenever reading, parsing or
	 * building the server fails.
	 */
	private KnownProxyServer parseServerFile(File f)
	{
		try
		{
			InputSource is = new InputSource(new FileInputStream(f));
			Document doc = NonValidatingDOMParser.doParse(is);
			Element rootElem = doc.getDocumentElement();
			KnownProxyServer server = new KnownProxyServer(ProxyToolDAO.get().parseProxyServerLocator(rootElem));
			return server;
		}
		catch(Exception e)
		{
			LOG.logError("Error parsing known server file " + f.getAbsolutePath(), e);
			return null;
		}
	}
	
}
