/*
 * Times each request passing through this Tomcat valve and writes an access-log line that can add
 * thread-pool (%P), database-connection (%O) and cache (%Q) statistics. The configuration setters
 * fill the exclusion and format sets and the interval, and setPattern fetches only the monitoring
 * sources the pattern names. invoke times the next valve, decides whether this line is "simple",
 * and stores that decision as a request attribute. The three inner elements read that attribute
 * while the line is formatted and write nothing when it is true.
 */
package blackboard.platform.monitor.log.impl;

import blackboard.platform.monitor.cache.CacheMonitor;
import blackboard.platform.monitor.cache.CacheMonitorService;
import blackboard.platform.monitor.cache.CacheMonitorServiceFactory;
import blackboard.platform.monitor.db.ConnectionMonitor;
import blackboard.platform.monitor.db.ConnectionMonitorService;
import blackboard.platform.monitor.db.ConnectionMonitorServiceFactory;
import blackboard.util.BbSystemWrapper;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.servlet.ServletException;

import org.apache.catalina.LifecycleState;
import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.catalina.mbeans.MBeanUtils;

/**
 * An extension to {@link CopiedAccessLogValve} for Performance Monitoring.
 *
 */
public class PerfMonitoringAccessLogValve extends CopiedAccessLogValve
{
	/**
	 * Request attribute key that carries the simple-format decision from invoke to the inner
	 * elements; it holds a Boolean.
	 */
	private static final String REQUEST_ATTR_SIMPLE_FORMAT = "simpleFormat";

	private static final String MBEAN_ATTR_NAME = "name";
	private static final String MBEAN_ATTR_TYPE = "type";

	/**
	 * Key values that, with the connector name and the valve's domain, identify the thread-pool
	 * MBean whose attributes are read below.
	 */
	private static final String MBEAN_THREADPOOL = "ThreadPool";
	private static final String MBEAN_ATTR_THREADPOOL_THREADPRIORITY = "threadPriority";
	private static final String MBEAN_ATTR_THREADPOOL_SEQUENCE = "sequence";
	private static final String MBEAN_ATTR_THREADPOOL_CURRENTTHREADSBUSY = "currentThreadsBusy";
	private static final String MBEAN_ATTR_THREADPOOL_CURRENTTHREADCOUNT = "currentThreadCount";

	private static final String LABEL_MBEAN_ATTR_THREADPOOL_THREADPRIORITY = "priority=";
	private static final String LABEL_MBEAN_ATTR_THREADPOOL_SEQUENCE = ";sequence=";
	private static final String LABEL_MBEAN_ATTR_THREADPOOL_CURRENTTHREADSBUSY = ";busy=";
	private static final String LABEL_MBEAN_ATTR_THREADPOOL_CURRENTTHREADCOUNT = ";count=";

	private static final String LABEL_CONNECTION_MONITOR_ATTR_DBNAME = "dbName=";
	private static final String LABEL_CONNECTION_MONITOR_ATTR_CONN_IN_USE = ";connInUse=";

	private static final String LABEL_CACHE_MONITOR_ATTR_CACHENAME = "name=";
	private static final String LABEL_CACHE_MONITOR_ATTR_NUMOFELEMENTS = ";numOfElementsInMem=";
	private static final String LABEL_CACHE_MONITOR_ATTR_SIZE = ";size=";
	private static final String LABEL_CACHE_MONITOR_ATTR_DISKHITS = ";hits=";
	private static final String LABEL_CACHE_MONITOR_ATTR_MISSES = ";misses=";

	private CacheMonitorService _cacheMonitorService;
	private ConnectionMonitorService _connectionMonitorService;

	private MBeanServer _mbeanServer;
	private ObjectName _threadPoolObjectName;

	/**
	 * Set by the resource-exclude and simple-format setters, so a URI is only parsed for an
	 * extension when a set needs it.
	 */
	private boolean _evalUri;

	/**
	 * Time of the last full (non-simple) line; it starts at construction, so the first interval
	 * after start-up yields only simple lines.
	 */
	private AtomicLong _verboseTimestamp = new AtomicLong(System.currentTimeMillis());
	private HashSet<String> _resourceExcludeList;
	private HashSet<String> _remoteIpExcludeList;
	private HashSet<String> _simpleFormatList;
	private String _connectorName;
	private String _perfFormatOptInRequestParam;

	/**
	 * Milliseconds, compared with differences of currentTimeMillis; 0 turns the interval check
	 * off.
	 */
	private long _perfVerboseInterval;

	@Override
	public void invoke(Request request, Response response) throws IOException,
			ServletException
	{
		// Excluded remote addresses and resource types are passed through without logging
		String resourceExt = parseResourceExt(request);

		// Exclusion is checked before the lifecycle state, so excluded requests are never timed or
		// logged, even while the valve is stopped.
		if (excludeRemoteIp(request) || excludeResource(resourceExt))
		{
			getNext().invoke(request, response);
			return;
		}

		if (LifecycleState.STARTED == getState() && getEnabled())
		{

			long start = System.currentTimeMillis();

			// The elapsed time covers everything downstream of this valve, including the
			// application's response.
			getNext().invoke(request, response);

			long end = System.currentTimeMillis();
			long time = end - start;

			// Each check runs only while no earlier one has chosen simple; the interval check runs
			// first because it also moves the timestamp.
			boolean simpleFormat = evaluatePerfVerboseInterval(end);

			if (!simpleFormat)
			{
				simpleFormat = evaluatePerfOptInRequestParam(request);
			}

			if (!simpleFormat)
			{
				simpleFormat = evaluateSimpleFormatList(resourceExt);
			}

			request.setAttribute(REQUEST_ATTR_SIMPLE_FORMAT, simpleFormat);

			log(request, response, time);

		}
		else
		{
			getNext().invoke(request, response);
		}

	}

	/**
	 * Returns the URI from its first '.' onward, dot included, so "/a/b.css" gives ".css" and
	 * "/a/b.min.js" gives ".min.js"; list entries must match that text exactly.
	 */
	private String parseResourceExt(Request request)
	{
		if (_evalUri)
		{
			String uri = request.getRequestURI();
			int extIndex = uri.indexOf('.');
			if (extIndex != -1)
			{
				return uri.substring(extIndex, uri.length());
			}

		}
		return null;
	}

	private boolean evaluatePerfVerboseInterval(long now)
	{

		if (_perfVerboseInterval != 0)
		{

			// With an interval of 60000 and a stamp at 0, a request ending at 30000 is simple; one
			// ending at 61000 is full and moves the stamp to 61000.
			if (now - _verboseTimestamp.get() < _perfVerboseInterval)
			{
				return true;
			}
			else
			{
				_verboseTimestamp.set(now);
			}

		}

		return false;
	}

	private boolean evaluateSimpleFormatList(String resourceExt)
	{
		return (resourceExt != null && _simpleFormatList != null && _simpleFormatList
				.contains(resourceExt));
	}

	private boolean evaluatePerfOptInRequestParam(Request request)
	{
		if (_perfFormatOptInRequestParam != null)
		{
			// Once a parameter name is configured, full output is opt-in: a line is simple unless
			// the request carries that parameter.
			return (request.getParameter(_perfFormatOptInRequestParam) == null);
		}
		return false;
	}

	private boolean excludeResource(String resourceExt)
	{
		// A null extension never matches, because entries produced by split are never null.
		return (_resourceExcludeList != null && _resourceExcludeList.contains(resourceExt));
	}

	private boolean excludeRemoteIp(Request request)
	{
		String remoteIp = request.getRemoteAddr();
		return (_remoteIpExcludeList != null && _remoteIpExcludeList.contains(remoteIp));
	}

	/**
	 * Splits the pattern into literal text and tokens; "%{name}x" passes name and x to
	 * createAccessLogElement, and a plain "%x" goes to customCreateAccessLogElement.
	 */
	@Override
	protected AccessLogElement[] createLogElements()
	{
		List<AccessLogElement> list = new ArrayList<AccessLogElement>();
		boolean replace = false;
		StringBuilder buf = new StringBuilder();
		for (int i = 0; i < pattern.length(); i++)
		{
			char ch = pattern.charAt(i);
			if (replace)
			{
				if ('{' == ch)
				{
					StringBuilder name = new StringBuilder();
					int j = i + 1;
					for (; j < pattern.length() && '}' != pattern.charAt(j); j++)
					{
						name.append(pattern.charAt(j));
					}
					// When the closing brace is the last character or is missing, '{' itself
					// becomes the token and i is not advanced, so for "%{X}" the text "X}" is then
					// kept as a literal.
					if (j + 1 < pattern.length())
					{
						/* the char after the closing brace is the token */
						ch = pattern.charAt(j + 1);
						list.add(createAccessLogElement(name.toString(), ch));
						i = j + 1;
					}
					else
					{
						list.add(customCreateAccessLogElement(ch));
					}
				}
				else
				{
					list.add(customCreateAccessLogElement(ch));
				}
				replace = false;
			}
			else if (ch == '%')
			{
				replace = true;
				// A literal element is added before every '%', even when it is empty, as with two
				// adjacent tokens.
				list.add(new StringElement(buf.toString()));
				buf = new StringBuilder();
			}
			else
			{
				buf.append(ch);
			}
		}
		if (buf.length() > 0)
		{
			list.add(new StringElement(buf.toString()));
		}
		return list.toArray(new AccessLogElement[list.size()]);

	}

	/**
	 * Maps the three extra tokens to the inner elements and leaves every other character to the
	 * superclass.
	 */
	@Override
	protected AccessLogElement customCreateAccessLogElement(char inputPattern)
	{
		switch (inputPattern)
		{
			case 'O':
				return new DatabaseConnectionPoolElement();

			case 'P':
				return new ConnectionThreadPoolElement();

			case 'Q':
				return new CacheStatsElement();

			default:
				return super.customCreateAccessLogElement(inputPattern);
		}
	}

	@Override
	public void setPattern(String pattern)
	{
		super.setPattern(pattern);
		// Each monitoring source is fetched only when its token appears; an inner element used
		// without its source would fail and report through its catch block.
		if (pattern.contains("%P"))
			_mbeanServer = MBeanUtils.createServer();

		if (pattern.contains("%O"))
			_connectionMonitorService = ConnectionMonitorServiceFactory.getInstance();

		if (pattern.contains("%Q"))
			_cacheMonitorService = CacheMonitorServiceFactory.getInstance();
	}

	public void setResourceExcludeList(String configurableExcludes)
	{
		if (configurableExcludes != null && configurableExcludes.trim().length() != 0)
		{

			String[] excludedResources = configurableExcludes.split(",");

			// A non-blank value made only of commas, such as ",,", splits to an empty array, and
			// the set stays as it was.
			if (excludedResources.length == 0)
			{
				return;
			}

			_resourceExcludeList = new HashSet<String>(excludedResources.length);

			// Entries are not trimmed, so ".css, .js" stores " .js" with its leading space.
			for (String excludedResource : excludedResources)
			{
				_resourceExcludeList.add(excludedResource);
			}

			_evalUri = true;

		}

	}

	public void setRemoteIpExcludeList(String configurableExcludes)
	{
		if (configurableExcludes != null && configurableExcludes.trim().length() != 0)
		{

			// Entries are compared with getRemoteAddr exactly, so each must be the address text as
			// the request reports it.
			String[] excludedIps = configurableExcludes.split(",");

			if (excludedIps.length == 0)
			{
				return;
			}

			_remoteIpExcludeList = new HashSet<String>(excludedIps.length);

			for (String excludedIp : excludedIps)
			{
				_remoteIpExcludeList.add(excludedIp);
			}

		}

	}

	public void setSimpleFormatList(String configurableSimples)
	{
		if (configurableSimples != null && configurableSimples.trim().length() != 0)
		{

			String[] simples = configurableSimples.split(",");

			if (simples.length == 0)
			{
				return;
			}

			_simpleFormatList = new HashSet<String>(simples.length);

			for (String simple : simples)
			{
				_simpleFormatList.add(simple);
			}

			_evalUri = true;

		}
	}

	public void setPerfVerboseInterval(String perfVerboseIntervalConfig)
	{
		try
		{

			if (perfVerboseIntervalConfig != null && perfVerboseIntervalConfig.trim().length() != 0)
			{
				// The value is not trimmed before parsing, so " 500" fails, is logged, and the
				// interval keeps its earlier value (0 at first).
				_perfVerboseInterval = Long.parseLong(perfVerboseIntervalConfig);
			}

		}
		catch (NumberFormatException e)
		{
			BbSystemWrapper
					.logError("PerfMonitoringAccessLogValve: Could not parse minRequestInterval configuration value.");

		}
	}

	public void setConnectorName(String connectorName)
	{
		if (connectorName != null && !connectorName.trim().isEmpty())
		{
			// A blank name is ignored; the name becomes the "name" key of the thread-pool MBean
			// lookup.
			this._connectorName = connectorName;
		}
	}

	public void setPerfFormatOptInRequestParam(String perfFormatOptInRequestParam)
	{
		
		if (perfFormatOptInRequestParam != null && !perfFormatOptInRequestParam.trim().isEmpty())
		{
			_perfFormatOptInRequestParam = perfFormatOptInRequestParam;
		}

	}

	/**
	 * Writes the thread pool's priority, sequence, busy-thread and thread-count attributes as one
	 * quoted field.
	 */
	protected class ConnectionThreadPoolElement implements AccessLogElement
	{

		@Override
		public void addElement(CharArrayWriter buf, Date date, Request request, Response response,
				long time)
		{
			if (request.getAttribute(REQUEST_ATTR_SIMPLE_FORMAT) != null
					&& request.getAttribute(REQUEST_ATTR_SIMPLE_FORMAT).equals(Boolean.TRUE))
				return;

			try
			{
				// The object name is built on first use and then reused, so changing the connector
				// name afterwards does not change which MBean is read.
				if (null == _threadPoolObjectName)
				{
					Hashtable<String, String> mBeanID = new Hashtable<String, String>();
					mBeanID.put(MBEAN_ATTR_NAME, _connectorName);
					mBeanID.put(MBEAN_ATTR_TYPE, MBEAN_THREADPOOL);
					_threadPoolObjectName = ObjectName.getInstance(getDomain(), mBeanID);
				}

				// Text goes straight into the line, so a failure after this point leaves a partial
				// field, such as an opening quote without its closing one.
				buf.append('"');
				buf.append(LABEL_MBEAN_ATTR_THREADPOOL_THREADPRIORITY);
				buf.append(String.valueOf(_mbeanServer.getAttribute(_threadPoolObjectName,
						MBEAN_ATTR_THREADPOOL_THREADPRIORITY)));
				buf.append(LABEL_MBEAN_ATTR_THREADPOOL_SEQUENCE);
				buf.append(String.valueOf(_mbeanServer.getAttribute(_threadPoolObjectName,
						MBEAN_ATTR_THREADPOOL_SEQUENCE)));
				buf.append(LABEL_MBEAN_ATTR_THREADPOOL_CURRENTTHREADSBUSY);
				buf.append(String.valueOf(_mbeanServer.getAttribute(_threadPoolObjectName,
						MBEAN_ATTR_THREADPOOL_CURRENTTHREADSBUSY)));
				buf.append(LABEL_MBEAN_ATTR_THREADPOOL_CURRENTTHREADCOUNT);
				buf.append(String.valueOf(_mbeanServer.getAttribute(_threadPoolObjectName,
						MBEAN_ATTR_THREADPOOL_CURRENTTHREADCOUNT)));
				buf.append('"');

			}
			catch (Exception e)
			{
				String msg = "PerfMonitoringAccessLogValve: Problem encountered while accessing ThreadPool MBean.";
				BbSystemWrapper.logError(msg);
				BbSystemWrapper.logError(e.getMessage());
				e.printStackTrace(System.err);
			}
		}

	}

	/**
	 * Writes one quoted "dbName=...;connInUse=..." entry per database inside square brackets, or
	 * "[]" when there are none.
	 */
	protected class DatabaseConnectionPoolElement implements AccessLogElement
	{

		@Override
		public void addElement(CharArrayWriter buf, Date date, Request request, Response response,
				long time)
		{
			if (request.getAttribute(REQUEST_ATTR_SIMPLE_FORMAT) != null
					&& request.getAttribute(REQUEST_ATTR_SIMPLE_FORMAT).equals(Boolean.TRUE))
				return;

			try
			{
				// Built in a separate buffer and appended only at the end, so a failure adds
				// nothing to the line.
				StringBuilder builder = new StringBuilder();
				List<String> dbNames = _connectionMonitorService.getDatabaseNames();
				builder.append('[');
				for (String dbName : dbNames)
				{
					ConnectionMonitor dbCnx = _connectionMonitorService.getMonitor(dbName);
					builder.append('"');
					builder.append(LABEL_CONNECTION_MONITOR_ATTR_DBNAME);
					builder.append(dbName);
					builder.append(LABEL_CONNECTION_MONITOR_ATTR_CONN_IN_USE);
					builder.append(dbCnx.getConnectionUsage());
					builder.append("\", ");
				}

				// drop the trailing ", " separator
				if (!dbNames.isEmpty())
				{
					// Each entry ends with quote, comma, space; removing the last two characters
					// leaves the final quote, giving ["dbName=a;connInUse=3",
					// "dbName=b;connInUse=1"].
					builder.deleteCharAt(builder.length() - 1);
					builder.deleteCharAt(builder.length() - 1);
				}

				builder.append(']');

				buf.append(builder);

			}
			catch (Exception e)
			{
				String msg = "PerfMonitoringAccessLogValve: Problem encountered while accessing db connection monitoring service.";
				BbSystemWrapper.logError(msg);
				BbSystemWrapper.logError(e.getMessage());
				e.printStackTrace(System.err);
			}
		}

	}

	/**
	 * Writes bracketed, quoted per-cache entries with the name, in-memory element count, size,
	 * hits and misses, using the same separator trimming as the database element.
	 */
	protected class CacheStatsElement implements AccessLogElement
	{

		@Override
		public void addElement(CharArrayWriter buf, Date date, Request request, Response response,
				long time)
		{
			if (request.getAttribute(REQUEST_ATTR_SIMPLE_FORMAT) != null
					&& request.getAttribute(REQUEST_ATTR_SIMPLE_FORMAT).equals(Boolean.TRUE))
				return;

			try
			{
				StringBuilder builder = new StringBuilder();
				List<String> cacheNames = _cacheMonitorService.getCacheNames();

				builder.append('[');

				for (String cacheName : cacheNames)
				{
					CacheMonitor cache = _cacheMonitorService.getMonitor(cacheName);
					builder.append('"');
					builder.append(LABEL_CACHE_MONITOR_ATTR_CACHENAME);
					// The name written comes from the monitor itself, not the key used to look it
					// up.
					builder.append(cache.getCacheName());
					builder.append(";numOfElementsInMem=");
					builder.append(String.valueOf(cache.getNumElementsInMemory()));
					builder.append(";size=");
					builder.append(String.valueOf(cache.getSize()));
					builder.append(";hits=");
					builder.append(String.valueOf(cache.getNumHits()));
					builder.append(";misses=");
					builder.append(String.valueOf(cache.getNumMisses()));
					builder.append("\", ");


				}

				// drop the trailing ", " separator
				if (!cacheNames.isEmpty())
				{
					builder.deleteCharAt(builder.length() - 1);
					builder.deleteCharAt(builder.length() - 1);
				}

				builder.append(']');

				// As with the database element, the line receives the text only after every cache
				// has been read.
				buf.append(builder);

			}
			catch (Exception e)
			{
				String msg = "PerfMonitoringAccessLogValve: Problem encountered while accessing cache monitoring service.";
				BbSystemWrapper.logError(msg);
				BbSystemWrapper.logError(e.getMessage());
				e.printStackTrace(System.err);
			}
		}

	}

}
