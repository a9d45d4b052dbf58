package blackboard.platform.impl.services.task;

import blackboard.base.InitializationException;
import blackboard.db.ConnectionManager;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.PlatformUtil;
import blackboard.util.StringUtil;
import blackboard.xml.XmlUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Properties;
import java.util.TimerTask;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Information about a scheduled task description, object oriented equivalent of
 * XML task entry
 * </p>
 * Tasks may be scheduled by invoking methods in the {@link java.util.Timer}
 * class.
 */
public class TaskDescriptor {
	/*
	 * Properties constants
	 */
	public static final String TIME_RANGE_START = "time.range.start";
	public static final String TIME_RANGE_END = "time.range.end";

	/*
	 * Object Properties
	 */
	private String _className;
	private String _key;
	private Long _delay;
	private Long _period;
	private java.util.Calendar _calendar;
	private boolean _randomInitializer;

	/*
	 * This property determine how the Schedule will compute the start time of a
	 * task. Assume a P period used in the calculation of the task start time.
	 * By default each occurrence of a task will be scheduled
	 * <code>P</code> from the previous task execution. If, however we
	 * want to schedule a task so each occurrence starts <code>P</code>
	 * from the scheduled start time of the previous task (based of the previous
	 * execution start time plus its execution time) the <code>_fixedDelay</code>
	 * should be set to false. In the later case we say that we set the fixed
	 * rate of execution. Note that in this case task delays are possible.
	 */
	private boolean _fixedDelay = true;

	private Properties _props = new Properties();
	private ConnectionManager.Priority _priority;

	private TimerTask _task;

	/**
	 * Build an empty descriptor
	 */
	public TaskDescriptor() {
	}

	/**
	 * Task properties
	 * 
	 * @return task properties
	 */
	public Properties getTaskProperties() {
		return _props;
	}

	/**
	 * Set the task properties
	 * 
	 * @param props
	 */
	public void setTaskProperties(Properties props) {
		_props = props;
	}

	/**
	 * The task classname
	 * 
	 * @return class name
	 */
	public String getClassName() {
		return _className;
	}

	/**
	 * Set the task classname
	 * 
	 * @param className
	 *            class name
	 */
	public void setClassName(String className) {
		_className = className;
	}

	/**
	 * Set the task's associated timer task
	 * 
	 * @param task
	 */
	public void setTimerTask(TimerTask task) {
		_task = task;
	}

	/**
	 * The task's associated timer task
	 * 
	 * @return The task
	 * @throws TaskException
	 */
	public TimerTask getTimerTask() throws TaskException {
		// Created lazily by reflection from the class name using a public no-argument constructor;
		// a failure, including a null class name, is wrapped in TaskException.
		if (_task == null) {
			try {
				_task = (TimerTask) Class.forName(getClassName())
						.newInstance();
			} catch (final Exception exc) {
				throw new TaskException("Failed to create task", exc);
			}
		}
		return _task;
	}

	/**
	 * Task key
	 * 
	 * @param key
	 *            key
	 */
	public void setKey(String key) {
		_key = key;
	}

	/**
	 * Task key
	 * 
	 * @return key
	 */
	public String getKey() {
		return _key;
	}

	/**
	 * Set the task delay
	 * 
	 * @param delay
	 *            delay
	 */
	public void setDelay(Long delay) {
		_delay = delay;
	}

	/**
	 * Get the task delay
	 * 
	 * @return delay
	 */
	public Long getDelay() {
		return _delay;
	}

	/**
	 * Set the task period
	 * 
	 * @param period
	 *            period
	 */
	public void setPeriod(Long period) {
		_period = period;
	}

	/**
	 * Get the task period
	 * 
	 * @return period
	 */
	public Long getPeriod() {
		return _period;
	}

	/**
	 * Current DB Access priority for this task
	 * 
	 * @param priority
	 *            priority
	 */
	public void setDbPriority(ConnectionManager.Priority priority) {
		_priority = priority;
	}

	/**
	 * Get the DB Access priority for this task
	 * 
	 * @return priority
	 */
	public ConnectionManager.Priority getDbPriority() {
		return _priority;
	}

	/**
	 * Set the calendar when this task should be run
	 * 
	 * @param val
	 *            The calendar.
	 */
	public void setCalendar(Calendar val) {
		_calendar = val;
	}

	/**
	 * Retrieve the Calendar.
	 * 
	 * @return the calendar
	 */
	public Calendar getCalendar() {
		return _calendar;
	}

	/**
	 * Whether the task is scheduled with a fixed delay rather than a fixed rate
	 */
	public boolean isFixedDelay() {
		return _fixedDelay;
	}

	/**
	 * @param fixedDelay
	 */
	public void setFixedDelay(final boolean fixedDelay) {
		_fixedDelay = fixedDelay;
	}

	/**
	 * Determine whether or not to randomize the initialization of the first
	 * task
	 * 
	 * @return whether or not to randomize the first task in any given execution
	 */
	public boolean isRandomInitialization() {
		return _randomInitializer;
	}

	/**
	 * Set whether or not to randomly initialize the task
	 * 
	 * @param random
	 *            whether or not to randomize the task's first delay
	 */
	public void setRandomInitialization(boolean random) {
		_randomInitializer = random;
	}

	/**
	 * Parse a file and return the list of TaskDescriptor objects that were
	 * specified therein.
	 * 
	 * @param configFilePath
	 *            - path to a task configuration document
	 * @return an List of TaskDescriptor objects that were found in the doc
	 *         file.
	 * @throws InitializationException
	 */
	public static List<TaskDescriptor> parseConfigFile(File configFilePath)
			throws InitializationException {
		return TaskConfigFileParser.parseConfigFile(configFilePath);
	}

	/**
	 * Parse a document and return the list of TaskDescriptor objects that
	 * were specified therein.
	 * 
	 * @param cfgDocument
	 * @return an List of TaskDescriptor objects that were found in the doc
	 * @throws InitializationException
	 */
	public static List<TaskDescriptor> parseConfigDocument(Document cfgDocument)
			throws InitializationException {
		return TaskConfigFileParser.parseConfigDocument(cfgDocument);
	}

	/**
	 * A private class used to parse a task configuration file into a list of
	 * <code>TaskDescriptor</code> objects.
	 */
	private static class TaskConfigFileParser {
		/*
		 * Constants for tags and attributes.
		 */
		private static final String DEFAULT_DELAY_ATTR = "default-delay";
		private static final String TASK_ENTRY = "task-entry";
		private static final String KEY_ATTR = "key";
		private static final String TASK = "task";
		private static final String CLASSNAME_ATTR = "classname";
		private static final String DELAY = "delay";
		private static final String PERIOD = "period";
		private static final String CALENDAR = "calendar";
		private static final String SCHEDULE_TYPE = "schedule-type";
		private static final String DB_PRIORITY = "db-priority";
		private static final String FIXED_RATE = "fixed-rate";
		private static final String RANDOM_INITIALIZER = "random-initializer";

		static List<TaskDescriptor> parseConfigFile(File filePath)
				throws InitializationException {
			List<TaskDescriptor> tasks = getTasksFromConfigFile(filePath);

			String filename = filePath.getAbsolutePath();
			// The platform file is derived by putting the OS name before the extension: tasks.xml
			// gives tasks.windows.xml or tasks.unix.xml.
			final int idx = filename.lastIndexOf(".xml");
			if (idx != -1) {
				final String os = (PlatformUtil.osIsWindows() ? "windows"
						: "unix");
				// The substring keeps the dot, since idx + 1 includes it.
				filename = filename.substring(0, idx + 1) + os + ".xml";
				final File osFilePath = new File(filename);
				if (osFilePath.exists() && osFilePath.isFile()) {
					// Platform tasks are appended after the general ones; a missing platform file
					// is skipped, but a broken one throws.
					final List<TaskDescriptor> osTasks = getTasksFromConfigFile(osFilePath);
					if (null != osTasks)
						tasks.addAll(osTasks);
				}
			}
			return tasks;
		}

		private static List<TaskDescriptor> getTasksFromConfigFile(File filePath)
				throws InitializationException {
			Document doc = null;
			LogServiceFactory.getInstance().logInfo(
					"TaskDescriptor: Parsing configuration file " + filePath);
			try {
				doc = XmlUtil.createDocFromFile(filePath.getAbsolutePath());
			} catch (final FileNotFoundException e) {
				throw new InitializationException(
						"Can't find config file: " + filePath, e);
			} catch (final Exception e) {
				throw new InitializationException(
						"Exception while parsing config file: " + filePath, e);
			}

			// Guards against the parser returning null without throwing.
			if (doc == null)
				throw new InitializationException(
						"Unable to create doc from config file: " + filePath);
			return parseConfigDocument(doc);
		}

		static List<TaskDescriptor> parseConfigDocument(Document doc)
				throws InitializationException {
			if (doc == null)
				throw new InitializationException(
						"Unable to locate doc from arguments.");
			final List<TaskDescriptor> tasks = new ArrayList<TaskDescriptor>();

			final String defaultDelay = doc.getDocumentElement().getAttribute(
					DEFAULT_DELAY_ATTR);

			Long lDelay = null;
			try {
				// A missing or non-numeric default-delay attribute falls back to 5000.
				lDelay = Long.valueOf(defaultDelay);
			} catch (final Exception exc) {
				lDelay = Long.valueOf(5000);
			}

			// Matches task-entry elements at any depth in the document, in document order.
			final NodeList list = doc.getElementsByTagName(TASK_ENTRY);

			for (int i = 0; i < list.getLength(); i++) {
				if (list.item(i).getNodeType() == Node.ELEMENT_NODE)
					tasks.add(elementToTaskDescriptor(
							(Element) list.item(i), lDelay));
			}

			return tasks;
		}

		private static TaskDescriptor elementToTaskDescriptor(Element element,
				Long defaultDelay) {
			final TaskDescriptor tsd = new TaskDescriptor();
			// The document default applies unless the task's own delay property overrides it
			// below.
			tsd.setDelay(defaultDelay); // set default delay for now

			tsd.setKey(element.getAttribute(KEY_ATTR));

			// Each task-entry needs a task child element; the class name and properties come from
			// it.
			final Element taskNode = XmlUtil.getFirstNamedElement(element, TASK);
			tsd.setClassName(taskNode.getAttribute(CLASSNAME_ATTR));

			final Properties props = XmlUtil.getProperties(taskNode);
			tsd.setTaskProperties(props);

			String tmp = props.getProperty(DELAY);
			// A non-numeric delay or period throws NumberFormatException, which is not caught
			// here.
			if (tmp != null)
				tsd.setDelay(Long.valueOf(tmp));

			tmp = props.getProperty(PERIOD);
			// With no period property the period stays null, and ApplicationTask.init fails on it.
			if (tmp != null)
				tsd.setPeriod(Long.valueOf(tmp));

			tmp = props.getProperty(CALENDAR);
			if (tmp != null)
				tsd.setCalendar(XmlUtil.parseDate(tmp, null));

			tmp = props.getProperty(SCHEDULE_TYPE);
			if (tmp != null)
				tsd.setFixedDelay(!FIXED_RATE.equalsIgnoreCase(tmp));

			tmp = props.getProperty(RANDOM_INITIALIZER);
			// Only the exact lowercase string "true" turns random initialization on.
			if (StringUtil.isEqual("true", tmp))
				tsd.setRandomInitialization(true);

			tmp = props.getProperty(DB_PRIORITY);
			if (tmp != null)
				tsd.setDbPriority(ConnectionManager.Priority.valueOf(tmp.toUpperCase()));

			tsd.setTaskProperties(props);

			return tsd;
		}
	}
}
