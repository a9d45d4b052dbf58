package blackboard.platform.security;

import blackboard.data.registry.SystemRegistryUtil;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.log.Log;
import blackboard.platform.log.LogService;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.ExceptionUtil;
import blackboard.util.StringUtil;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

/**
 * This class encapsulates an unordered list of {@link Entitlement}s.
 * 
 * 
 */
public class EntitlementList implements Entitlements {
	/**
	 * The entitlements held by this list.
	 */
	private final HashSet<Entitlement> _entitlementSet;

	/**
	 * Logger for the debug logger
	 */
	private final EntitlementCheckLogger _logger = new EntitlementCheckLogger();
	
	/**
	 * Default constructor.
	 */
	public EntitlementList() {
		_entitlementSet = new HashSet<Entitlement>();
	}

	/**
	 * Constructor accepting a String array to populate the list. The elements
	 * of <code>entitlementNames</code> will supply the values of the unique id
	 * attributes of the <code>Entitlement</code>s that will be added.
	 * 
	 * @param entitlementNames
	 *            a String array containing the unique id attribute values for
	 *            the <code>Entitlement</code>s that will be added.
	 */
	public EntitlementList(String[] entitlementNames) {
		this();
		for (String uid : entitlementNames) {
			add(new Entitlement(uid));
		}
	}

	public EntitlementList( Collection<? extends Entitlement> entitlements )
	{
		this();
		// The elements are added as given; a null collection throws here, unlike addAll, which
		// ignores null.
		_entitlementSet.addAll(entitlements);
	}

	/**
	 * Adds this <code>Entitlement</code> to the list.
	 */
	public final void add(Entitlement entitlement) {
		_entitlementSet.add(entitlement);
	}

	public void addAll(Iterable<Entitlement> entitlements)
	{
		// A null argument is ignored and leaves the list unchanged.
		if(null != entitlements)
		{
			for(Entitlement e : entitlements)
			{
				_entitlementSet.add(e);
			}
		}
	}

	/**
	 * Checks to see if this list contains at least one of the supplied
	 * <code>Entitlement</code>s.
	 * 
	 * @param otherVisitor
	 *            The list of <code>Entitlement</code>s to check.
	 * @return <code>true</code> if this list contains at least one of the
	 *         Entitlements in the passed in list; <code>false</code> otherwise.
	 */
	@Override
	public boolean hasAny(Entitlements otherVisitor) {
		// An empty argument yields false, because the loop never runs.
		boolean result = false;
		for (Entitlement entitlement : otherVisitor) {
			// The loop stops at the first match, so later elements are never looked up.
			result = _entitlementSet.contains(entitlement);
			if (result) {
				break;
			}
		}
		
		// The log call comes after the result is final and cannot change it; its own failures are
		// caught inside the logger.
		_logger.logCheckAnyEntitlement(otherVisitor, _entitlementSet, result);
		return result;
	}

	/**
	 * Checks to see if this list contains all of the supplied
	 * <code>Entitlement</code>s.
	 * 
	 * @param otherVisitor
	 *            The list of <code>Entitlement</code>s to check.
	 * @return <code>true</code> if this list contains all of the Entitlements
	 *         in the passed in list; <code>false</code> otherwise.
	 */
	@Override
	public boolean hasAll(Entitlements otherVisitor) {
		// An empty argument also yields false here, since result is only set inside the loop.
		boolean result = false;
		for (Entitlement entitlement : otherVisitor) {
			result = _entitlementSet.contains(entitlement);
			// The loop stops at the first missing entitlement; result is then false.
			if (!result) {
				break;
			}
		}
		
		_logger.logCheckAllEntitlements(otherVisitor, _entitlementSet, result);
		return result;
	}

	/**
	 * Checks to see if this list contains the supplied
	 * <code>Entitlement</code>.
	 * 
	 * @param anEntitlement
	 *            The <code>Entitlement</code> to check.
	 * @return <code>true</code> if this list contains the passed in
	 *         Entitlement; <code>false</code> otherwise.
	 */
	@Override
	public boolean has(Entitlement anEntitlement) {
		boolean result = _entitlementSet.contains(anEntitlement);
		_logger.logCheckEntitlement(anEntitlement, _entitlementSet, result);
		return result;
	}

	/**
	 * Returns an <code>Iterator</code> over the elements in this
	 * <code>EntitlementList</code>
	 */
	@Override
	public Iterator<Entitlement> iterator() {
		// The iterator is over the live set, so removing through it changes this list.
		return _entitlementSet.iterator();
	}

	/**
	 * Returns the number of elements in this list.
	 */
	public int size() {
		return _entitlementSet.size();
	}

	/**
	 * Returns a String representation of this list.
	 */
	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder("{ ");
		for (Entitlement e : this) {
			buf.append(e + " ");
		}
		buf.append(" }");

		return buf.toString();
	}
	
	/**
	 * <p>This method will delete the Entitlement passed from the
	 *    list if it contains it. It will return true if the
	 *    Entitlement passed was in the list at the time of the
	 *    call.</p>
	 *    
	 * <p>Only the local list of entitlements is changed.</p>
	 *    
	 * @param e The entitlement to remove.
	 * @return <code>true</code> if the entitlement was in the list and was removed
	 */
	public boolean remove( Entitlement e )
	{
		return _entitlementSet.remove(e);
	}
	
	/**
	 * This class logs entitlement checks to assist debugging entitlement
	 * issues in the system.
	 */
	public static final class EntitlementCheckLogger
	{
		/**
		 * Name of the log for all of this logging output
		 */
		private static final String LOGNAME = "bb-entitlement-debug-log";

		/**
		 * Location of the logging file for this application
		 */
		private static final String LOGFILE = "logs/bb-entitlement-debug-log.txt";
		
		/**
		 * Registry key telling whether or not to turn on the debug logging
		 */
		private static final String REGISTRY_KEY = "debug.log.entitlement_checking";
		
		/**
		 * Message we are going to log
		 */
		private static final String MESSAGE = ",thread=%d,user=%s,url=%s,caller=%s,result=%s,%s";
		
		/**
		 * Format for logging checking a single entitlement
		 */
		private static final String CHECK_ONE_PASSED = "check for entitlement [%s] passed.";
		/**
		 * The PASSED and FAILED formats are picked by the check result and each takes the checked
		 * entitlement as its single argument.
		 */
		private static final String CHECK_ONE_FAILED = "check for entitlement [%s] failed.";
		
		/**
		 * Format for logging checking any
		 */
		private static final String CHECK_ANY_PASSED = "check for any entitlement in set %s passed; found %s.";
		/**
		 * The passed format has a second slot for the matched subset; the failed format ignores
		 * that argument, which is null.
		 */
		private static final String CHECK_ANY_FAILED = "check for any entitlement in set %s failed.";

		/**
		 * Format for check all
		 */
		private static final String CHECK_ALL_PASSED = "check for all entitlements in set %s passed.";
		/**
		 * The failed format lists the entitlements that were missing; the passed format ignores
		 * that argument, which is null.
		 */
		private static final String CHECK_ALL_FAILED = "check for all entitlements in set %s failed; did not find %s.";
		
		/**
		 * Cached logging flag; stays <code>null</code> until it has been read
		 * from the registry.
		 */
		private static volatile Boolean LOGGING = null;
		
		/**
		 * List of the classes we want to filter out where class name does not work correctly
		 */
		private static final Set<String> FILTERED_CLASSES;
		static
		{
			// Exact class names skipped by the fallback caller search in getCallerInfo, so the
			// reported caller is not one of these shared request dispatch or filter classes.
			FILTERED_CLASSES = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
			new String[]
			{
					"blackboard.struts.BbActionServlet",
					"blackboard.struts.BbDispatchAction",
					"blackboard.struts.BaseDispatchAction",
					"blackboard.struts.SecureDispatchAction",
					"blackboard.struts.SecureAction",
					"blackboard.struts.LegacySecureAction",
					"blackboard.struts.LegacySecureDispatchAction",
					"blackboard.struts.NavigationItemForwardAction",
					"blackboard.tomcat.valves.LoggingRemoteIpValve",
					"blackboard.webapps.blackboard.blog.web.BlogRequestRedirectValve",
					"blackboard.groupspace.web.GroupMgmtRequestRedirectValve",
					"blackboard.plugin.assignment.util.RequestRedirectValve",
					"blackboard.platform.servlet.RequestSessionFilter",
					"blackboard.platform.servlet.ContentTypeFilter",
					"blackboard.platform.servlet.B2ContextFilter",
					"blackboard.platform.servlet.XssInputValidationFilter",
					"blackboard.platform.servlet.XssServletFilter",
					"blackboard.xythos.webdav.servlet.filter.XythosUrlRedirectFilter",
					"blackboard.plugin.security.input.SecureInputFilter",
					"blackboard.plugin.retention.web.filter.RetentionFilter",
					"com.xythos.webui.PickerFilter",
					"blackboard.xythos.webdav.servlet.filter.FileSystemEntryEvaluationFilter",
					"blackboard.xythos.remoteadmin.servlet.filter.RemoteAdminIPAddressFilter",
					"blackboard.cms.filter.ParentTokenFilter",
					"blackboard.xythos.webdav.servlet.filter.ErrorHtmlSuppressionFilter",
					"blackboard.plugin.bbwiki.web.filters.DualTransactionFilter",
					"blackboard.platform.servlet.DevNonceFilter",
					"blackboard.cms.debug.DebugFilter",
					"blackboard.webapps.content.servlet.ContentFilter",
					"blackboard.webapps.assessment.AssessmentUpgradeFilter",
					"blackboard.platform.servlet.BaseAuthFilter",
					"blackboard.caliper.content.servlet.CaliperAuthFilter",
					"blackboard.caliper.content.servlet.CaliperEvidenceAuthFilter",
					"blackboard.webapps.content.servlet.ContentAuthFilter",
					"blackboard.webapps.content.servlet.PortfolioAuthServletFilter",
					"blackboard.webapps.blackboard.plugin.web.PluginsRequestRedirectValve",
					"blackboard.platform.servlet.RequestSecurityFilter",
					"blackboard.platform.servlet.ContentIsolationFilter"
			})));
		}

		/**
		 * Determines whether or not logging is enabled
		 * 
		 * @return <code>true</code> if entitlement check logging is enabled
		 */
		public static boolean isLogging()
		{
			// The flag is read from the registry only once; later calls use the cached value.
			// Concurrent first calls may each read it, which gives the same value.
			if(null == LOGGING)
			{
				try
				{
					// If the registry read fails, LOGGING stays null, so logging is off for this
					// call and the read is tried again on the next one.
					LOGGING = SystemRegistryUtil.getBoolean(REGISTRY_KEY, false);
				}
				catch(Throwable t)
				{
					// Errors other than thread death are swallowed so that a registry failure
					// never breaks an entitlement check.
					ExceptionUtil.checkForThreadDeath(t);
				}
			}
			
			return null == LOGGING ? false : LOGGING.booleanValue();
		}
		
		/**
		 * Enables or disables the logging and stores the setting in the registry
		 * 
		 * @param enable
		 */
		public static void setLogging(boolean enable)
		{
			// The registry is written before the cache, so if the write throws, the cached flag
			// keeps its old value.
			SystemRegistryUtil.setBoolean(REGISTRY_KEY, enable);

			LOGGING = enable;
		}
		
		/**
		 * Log for a single entitlement check
		 * 
		 * @param checked - entitlement we were checking for
		 * @param available - entitlements that were available or not
		 * @param result - did the entitlement pass
		 */
		void  logCheckEntitlement(Entitlement checked, HashSet<Entitlement> available, boolean result)
		{
			// When logging is off, this is the only work done, keeping checks cheap.
			if(!isLogging())
				return;
			
			try
			{
				// Any failure while building or writing the message is caught below, so logging
				// can never change or abort the check.
				log(String.format(result ? CHECK_ONE_PASSED : CHECK_ONE_FAILED, checked), result);
			}
			catch(Throwable t)
			{
				//Catch java.lang.Error here
				t.printStackTrace(System.err);
				ExceptionUtil.checkForThreadDeath(t);
			}
		}
	
		/**
		 * Log for an any entitlement check
		 * 
		 * @param checked - entitlements that we were checking for
		 * @param available - entitlements that were available or not
		 * @param result - did anything pass
		 */
		void  logCheckAnyEntitlement(Entitlements checked, HashSet<Entitlement> available, boolean result)
		{
			if(!isLogging())
				return;
			
			try
			{
				Set<Entitlement> required;
				
				//Only needed for the log message
				if(result)
				{
					// The matched subset is built only on success, as the intersection of checked
					// and available, for example {A, B} against {B, C} gives {B}.
					required = new HashSet<Entitlement>();
					for(Entitlement entitlement : checked)
					{
						required.add(entitlement);
					}
					
					required.retainAll(available);
				}
				else
				{
					required = null;
				}
			
				log(String.format(result ? CHECK_ANY_PASSED : CHECK_ANY_FAILED, checked, required), result);
			}
			catch(Throwable t)
			{
				//Catch java.lang.Error here
				t.printStackTrace(System.err);
				ExceptionUtil.checkForThreadDeath(t);
			}
		}

		/**
		 * Log for an all entitlement check
		 * 
		 * @param checked - entitlements that have to pass
		 * @param available - entitlements that available or not
		 * @param result - did everything pass
		 */
		void logCheckAllEntitlements(Entitlements checked, HashSet<Entitlement> available, boolean result)
		{
			if(!isLogging())
				return;
			
			try
			{
				Set<Entitlement> required;
				
				//Only needed for the log message
				if(result)
				{
					required = null;
				}
				else
				{
					// On failure, the missing subset is checked minus available, for example {A,
					// B} against {B, C} gives {A}.
					required = new HashSet<Entitlement>();
					for(Entitlement entitlement : checked)
					{
						required.add(entitlement);
					}
					
					required.removeAll(available);
				}
				
				log(String.format(result ? CHECK_ALL_PASSED : CHECK_ALL_FAILED, checked, required), result);
			}
			catch(Throwable t)
			{
				//Catch java.lang.Error here
				t.printStackTrace(System.err);
				ExceptionUtil.checkForThreadDeath(t);
			}
		}
		
		/**
		 * Logs an simple Entitlement check to the debug logger
		 * 
		 * @param msg message to log
		 */
		private void log(String msg, boolean result)
		{
			// Every entry is written at fatal level, whatever the result.
			getLog().logFatal(formatLogMsg(msg,result));
		}

		/**
		 * Get the log message
		 * 
		 * @param msg - message to log
		 * @return message to log
		 */
		private String formatLogMsg(String msg, boolean result)
		{
			// Context, request and user may each be missing; each falls back to an empty string.
			Context context = ContextManagerFactory.getInstance().getContext();
			
			//Get the url as best as possible
			String requestUrl;
			
			if(null != context && StringUtil.notEmpty(context.getRequestUrl()))
			{
				String url = context.getRequestUrl();
				
				//Break it at the first slash after the protocol.
				//This will leave us with just the requested resource
				requestUrl = url.substring(url.indexOf('/', "https://".length()));
			}
			else
			{
				requestUrl = "";
			}
			
			//Can be null if this is a filter, or not through struts
			String user = null == context || null == context.getUser() ? "" : context.getUser().getUserName();
					
			// The output looks like
			// ",thread=12,user=jdoe,url=/webapps/x,caller=...,result=passed,check for ...".
			return String.format(MESSAGE, 
				Thread.currentThread().getId(), 
				user,
				requestUrl,
				getCallerInfo(context),
				result ? "passed" : "failed",
				msg);
		}

		/**
		 * Get the caller of the entitlement check
		 * 
		 * @return the name of the caller
		 */
		private String getCallerInfo(Context context)
		{
			// The stack is captured here, so the last element is the outermost frame; both
			// searches walk from the outermost frame inward.
			StackTraceElement[] stacks = new Exception().getStackTrace();
			
			//Search from the bottom of the stack going up for the outermost jsp
			final int startIndex = "blackboard.web".length();
			for(int i = stacks.length - 1 ; i >= 0; i --)
			{
				StackTraceElement stack = stacks[i];
				String fileName = stack.getFileName();
				
				if(null != fileName && fileName.endsWith("_jsp.java"))
				{
					String className = stack.getClassName();
					
					//Remove the package prefix because it makes the name longer
					//Turn the dots to slashes just to make it look like a filesystem
					//Turn _jsp to .jsp and decode the escaped characters
					className = className.substring(startIndex);
					className = className.replaceAll("\\.", "/");
					className = className.replaceAll("_jsp$", ".jsp");
					className = className.replaceAll("_005f", "_");
					className = className.replaceAll("_002d", "-");
					className = className.replaceAll("_002e", ".");

					//If we have a context lets try to determine the webapp 
					if(null != context)
					{
						HttpServletRequest request = context.getRequest();
						
						if(null != request)
						{
							// With a request, the context path is prefixed, as in
							// "/webapps/x/.../foo/bar.jsp".
							StringBuilder buf = new StringBuilder(request.getContextPath());
							buf.append("/...");
							buf.append(className);
							
							return buf.toString();
						}
					}
					
					return className;
				}
			}
			
			//Otherwise take the outermost blackboard class on the stack that is
			//not one of the filtered dispatch, valve or filter classes
			for(int i = stacks.length - 1 ; i >= 0; i --)
			{
				String className = stacks[i].getClassName();

				// This is a substring test, so any class name containing "blackboard." anywhere
				// qualifies unless it is listed exactly in FILTERED_CLASSES.
				if(className.contains("blackboard.") && !FILTERED_CLASSES.contains(className))
				{
					StringBuilder buf = new StringBuilder(className);
					
					buf.append(':');
					buf.append(stacks[i].getMethodName());
					buf.append(" (Line ");
					buf.append(stacks[i].getLineNumber());
					buf.append(")");

					return buf.toString();
				}
			}
			
			// If neither a JSP nor a qualifying class is on the stack, the caller field is empty.
			return "";
		}
		
		/**
		 * Bootstraps this individual log and returns it for writing
		 * 
		 * @return The log to write to
		 */
		private Log getLog()
		{
			LogService ls = LogServiceFactory.getInstance();
			// The log is looked up on every write and is defined on first use.
			Log log = ls.getConfiguredLog(LOGNAME);
			
			if(null == log)
			{
				try
				{
					// Defining the file log can fail; the lookup is then retried once, and the
					// default log is used after that.
					ls.defineNewFileLog(LOGNAME, LOGFILE, LogService.Verbosity.DEBUG, false);
					log = ls.getConfiguredLog(LOGNAME);
				}
				catch(Throwable t)
				{
					t.printStackTrace(System.err);
					ExceptionUtil.checkForThreadDeath(t);
				}
			}
		
			if(null == log)
			{
				// There is always a log to write to, so an entry is never lost to a missing file
				// log.
				log = ls.getDefaultLog();
			}
			
			return log;
		}
	}
}
