/*
 * Runs the report definitions of a report bundle that are also available for the bundle's type and
 * work context, saves each produced report into one report set, and returns success and failure
 * counts. execute validates the container, hands it to the nested BundleExecutor, and stamps the
 * bundle's last run date when anything was attempted. BundleExecutor merges bundle and container
 * parameters per definition, then runs each report once or once per option combination computed by
 * AllOptionsHandler. It names each saved report from the archive settings. ReportSetBuilder
 * creates the set lazily, so a set exists only once a report has been saved into it.
 */
package blackboard.platform.reporting.service.impl;

import blackboard.persist.Id;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.reporting.BundleAssociation;
import blackboard.platform.reporting.BundleParameters;
import blackboard.platform.reporting.BundledReportDefinition;
import blackboard.platform.reporting.ParameterValue;
import blackboard.platform.reporting.ParameterizedReport;
import blackboard.platform.reporting.Report;
import blackboard.platform.reporting.ReportBundle;
import blackboard.platform.reporting.ReportDefinition;
import blackboard.platform.reporting.ReportDefinitionParameterValue;
import blackboard.platform.reporting.ReportSet;
import blackboard.platform.reporting.ReportingException;
import blackboard.platform.reporting.prompt.Prompt;
import blackboard.platform.reporting.prompt.impl.MultiOptionPrompt;
import blackboard.platform.reporting.service.BundleAssociationHelper;
import blackboard.platform.reporting.service.BundleAssociationManager;
import blackboard.platform.reporting.service.BundleAssociationManagerFactory;
import blackboard.platform.reporting.service.BundledReportDefinitionManagerFactory;
import blackboard.platform.reporting.service.ReportBundleExecutor;
import blackboard.platform.reporting.service.ReportBundleManager;
import blackboard.platform.reporting.service.ReportBundleManagerFactory;
import blackboard.platform.reporting.service.ReportDefinitionManagerFactory;
import blackboard.platform.reporting.service.ReportManagerFactory;
import blackboard.platform.reporting.service.ReportParameterizerFactory;
import blackboard.platform.reporting.service.ReportScheduler;
import blackboard.platform.reporting.service.ReportSchedulerFactory;
import blackboard.platform.reporting.service.ReportSetManagerFactory;
import blackboard.util.StringUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReportBundleExecutorImpl implements ReportBundleExecutor
{
	/**
	 * Validation happens first, so an invalid container throws before any report runs. The last
	 * run date is written only when at least one report was attempted, whether it succeeded or
	 * failed. A run that matched no definitions leaves the date unchanged.
	 */
	public ReportBundleExecutor.Results execute(ReportBundleExecutor.ExecutionContainer container)
		throws ReportingException
	{
		validateContainer(container);
		
		BundleExecutor executor = new BundleExecutor(container);
		executor.run();
		
		ReportBundleExecutor.Results results = executor.getResults();
		
		if(results.getSuccessCount() > 0 || results.getFailedCount() > 0)
		{
			//update the last run date of the report bundle
			//if the service partially executed, then it is still considered a run
			try
			{
				// Reloads the bundle by id rather than using the container's copy, then saves it
				// with the new date. A failure here is logged and swallowed, so the counts for
				// reports already saved are still returned.
				ReportBundleManager mgr = ReportBundleManagerFactory.getInstance();
				ReportBundle bundle = mgr.loadById(container.getReportBundle().getId());
				bundle.setLastRunDate(Calendar.getInstance());
				mgr.save(bundle);
			}
			catch(ReportingException re)
			{
				String msg = "Unable to update the last run date of a report bundle.";
				LogServiceFactory.getInstance().logError(msg, re);
			}
		}

		return results;
	}

	/**
	 * Runs each bundle association for the given element in turn and sums their counts. For
	 * example, associations yielding 2 successes/1 failure and 3/0 give 5 successes and 1 failure.
	 * An exception from one association, such as an invalid container, propagates and leaves later
	 * associations unrun. No associations gives 0/0.
	 */
	public ReportBundleExecutor.Results executeForAssociation(Id associatedElementId)
		throws ReportingException
	{
		ReportBundleExecutor.Results fullResults = new ReportBundleExecutor.Results(0, 0);
		
		BundleAssociationManager mgr = BundleAssociationManagerFactory.getInstance();
		List<BundleAssociation> assocs = mgr.loadAllByAssociatedElementId(associatedElementId, true, true);
		
		for(BundleAssociation assoc : assocs)
		{
			ReportBundleExecutor.Results results = execute(buildContainerFromAssociation(assoc));
			fullResults = new ReportBundleExecutor.Results(
				fullResults.getSuccessCount() + results.getSuccessCount(),
				fullResults.getFailedCount() + results.getFailedCount()
			);
		}
		
		return fullResults;
	}
	
	/**
	 * A container is accepted only with a bundle, a non-empty report set name, archive info, and a
	 * valid work context id in that archive info. Otherwise it throws with the
	 * runbundle.invalid.container message from the reporting resource bundle.
	 */
	private void validateContainer(ReportBundleExecutor.ExecutionContainer container)
		throws ReportingException
	{
		boolean bValid = false;
		
		if(container.getReportBundle() != null
			&& StringUtil.notEmpty(container.getReportSetName())
			&& container.getArchiveInfo() != null)
		{
			ReportBundleExecutor.ArchiveInfo archiveInfo = container.getArchiveInfo();
			if(Id.isValid(archiveInfo.getWorkCtxId()))
				bValid = true;
		}
		
		if(!bValid)
		{
			BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("reporting");
			throw new ReportingException(bundle.getString("runbundle.invalid.container"));
		}
	}

	
	/**
	 * Maps an association onto an execution container: the archive settings are copied field by
	 * field, and the work context id comes from the association helper. That id is what
	 * validateContainer checks when execute receives this container.
	 */
	private ReportBundleExecutor.ExecutionContainer buildContainerFromAssociation(BundleAssociation assoc)
		throws ReportingException
	{
		ReportBundle reportBundle = ReportBundleManagerFactory.getInstance().loadById(assoc.getBundleId());

		ReportBundleExecutor.ArchiveInfo archiveInfo = new ReportBundleExecutor.ArchiveInfo();
		archiveInfo.setNameRoot(assoc.getArchiveNameRoot());
		archiveInfo.setDescription(assoc.getArchiveDescription());
		archiveInfo.setOwner(assoc.getArchiveOwner());
		archiveInfo.setPublic(assoc.getArchiveIsPublic());
		archiveInfo.setSecure(assoc.getArchiveIsSecure());
		archiveInfo.setTags(assoc.getTags());
		BundleAssociationHelper helper = BundleAssociationHelper.getInstance(assoc);
		archiveInfo.setWorkCtxId(helper.getWorkCtxIdForAssociatedElement());
		
		return new ReportBundleExecutor.ExecutionContainer(reportBundle,
															assoc.getParameters(),
															assoc.getReportSetName(),
															archiveInfo);
	}
	
	
	/**
	 * Holds the state of one execution: the container, the success and failure counters that also
	 * number the report names, the lazily created report set, and its own date formatter. The
	 * counters are never reset, so each execute call needs a new instance.
	 */
	private static class BundleExecutor
	{
		private ExecutionContainer _container = null;
		private int _successCount = 0;
		private int _failedCount = 0;
		private ReportSetBuilder _reportSetBuilder = null;
		private final SimpleDateFormat _sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
		
		
		public BundleExecutor(ExecutionContainer container)
		{
			_container = container;
			
			_reportSetBuilder = new ReportSetBuilder(container.getReportSetName(),
													container.getArchiveInfo().getOwner());
		}

		/**
		 * Only definitions that are both available for the bundle's type and work context and
		 * listed in the bundle are run. The inner scan takes the first bundled entry whose
		 * definition id matches; available definitions with no match are skipped.
		 */
		public void run()
		{
			ReportBundle reportBundle = _container.getReportBundle();
			List<ReportDefinition> availableRepDefs =
				ReportDefinitionManagerFactory.getInstance().loadAvailable(reportBundle.getType(),
																			reportBundle.getWorkCtxId());
			
			List<BundledReportDefinition> bundledRepDefs =
				BundledReportDefinitionManagerFactory.getInstance().loadByBundleId(reportBundle.getId(), true);
			
			for(ReportDefinition reportDef : availableRepDefs)
			{
				BundledReportDefinition bundledRepDef = null;
				for(BundledReportDefinition currentBundledRepDef : bundledRepDefs)
				{
					if(currentBundledRepDef.getDefinitionId().equals(reportDef.getId()))
					{
						bundledRepDef = currentBundledRepDef;
						break;
					}
				}
				
				if(bundledRepDef != null)
				{
					dealWithReportDefinition(reportDef, bundledRepDef);
				}
			}
		}
		
		public ReportBundleExecutor.Results getResults()
		{
			return new ReportBundleExecutor.Results(_successCount, _failedCount);
		}
		
		
		/**
		 * Parameters whose value is the AllValues marker are collected by name to be expanded, any
		 * other recognised marker type aborts with a RuntimeException, and plain values are set
		 * directly. The same ParameterizedReport is reused across combinations, so single values
		 * stay fixed while each combination overwrites only the expanded parameters.
		 */
		private void dealWithReportDefinition(ReportDefinition reportDef, BundledReportDefinition bundledRepDef)
			throws ReportingException
		{
			//build up the list of parameters, values provided, all values, and defer values
			//  defer will not be in the list of parameters returned by buildAllParametersForReport
			List<ParameterValue> allParams = buildAllParametersForReport(bundledRepDef, _container);
			List<ParameterValue> singleValueParams = new ArrayList<ParameterValue>();
			List<String> allValuesParams = new ArrayList<String>();
			
			for(ParameterValue parameter : allParams)
			{
				BundleParameters.Type type = BundleParameters.Type.fromValue(parameter.getValue());
				//if the type resolves to another other than null, then end processing
				//on the parameter
				if(type != null)
				{
					switch(type)
					{
						//all value places the parameter name in a list that is used later to
						//  generate counts possible combinations
						case AllValues:
							allValuesParams.add(parameter.getName());
							break;
						default:
							throw new RuntimeException("Invalid parameter value provided");
					}
				}
				else
				{
					singleValueParams.add(parameter);
				}
			}
			
			//drop provided single values to the report
			ParameterizedReport pReport = ReportParameterizerFactory.getInstance().createBasic(reportDef);
			for(ParameterValue parameter : singleValueParams)
			{
				pReport.getParameters().setValue(parameter.getName(), parameter.getValue());
			}

			//if all values then loop and run the report with all values 
			if(allValuesParams.size() == 0)
			{
				runReport(reportDef, pReport, bundledRepDef);
			}
			else
			{
				// If none of the expanded names matches a multi-option prompt, the handler still
				// yields one empty combination, so the report runs once with only the single
				// values.
				AllOptionsHandler handler = new AllOptionsHandler(reportDef, allValuesParams);
				while(handler.hasMoreOptions())
				{
					handler.applyNextOption(pReport);
					runReport(reportDef, pReport, bundledRepDef);
				}
			}
		}
		
		/**
		 * Builds one value per parameter name. Bundle parameters go in first, with deferred ones
		 * filtered out, then container parameters for this definition id replace or add entries of
		 * the same name. The returned list follows HashMap order, so callers must not rely on
		 * parameter ordering.
		 */
		private List<ParameterValue> buildAllParametersForReport(BundledReportDefinition bundledRepDef,
																	ExecutionContainer container)
		{
			HashMap<String, ParameterValue> map = new HashMap<String, ParameterValue>();
			
			//first grab all parameters associated with the bundle definition
			if(bundledRepDef.getParameters() != null)
			{
				List<ParameterValue> filteredList = BundleParameters.filterDefer(bundledRepDef.getParameters());
				for(ParameterValue parameter : filteredList)
					map.put(parameter.getName(), parameter);
			}
			
			//next then overwrite or add any additional parameters provided by the container
			List<ReportDefinitionParameterValue> additionalParams = container.getAdditionalParameters();
			if(additionalParams != null)
			{
				for(ReportDefinitionParameterValue parameter : additionalParams)
				{
					if(parameter.getReportDefinitionId().equals(bundledRepDef.getDefinitionId()))
						map.put(parameter.getName(), parameter);
				}
			}
			
			//grab the unique values
			List<ParameterValue> allParams = new ArrayList<ParameterValue>();
			allParams.addAll(map.values());
			
			return allParams;
		}
		
		/**
		 * A report that is not executable, or whose save throws ReportingException, counts as
		 * failed; a saved report counts as succeeded. Only failures from saveReport are caught
		 * here; an exception from createScheduledReport propagates without changing either count.
		 */
		private void runReport(ReportDefinition reportDef,
								ParameterizedReport pReport,
								BundledReportDefinition bundledRepDef)
			throws ReportingException
		{
			if(pReport.isExecutable())
			{
				ReportScheduler scheduler = ReportSchedulerFactory.getInstance();
				Report report = scheduler.createScheduledReport(pReport);
				try
				{
					saveReport(reportDef, report, bundledRepDef);
					_successCount++;
				}
				catch(ReportingException re)
				{
					_failedCount++;
				}
			}
			else
			{
				_failedCount++;
			}
		}

		/**
		 * The report takes its format and brand from the bundled definition and every archive
		 * setting from the container. It is added to the report set only after the report
		 * manager's save returns, so a failed save leaves the set untouched.
		 */
		private void saveReport(ReportDefinition reportDef,
								Report report,
								BundledReportDefinition bundledRepDef)
			throws ReportingException
		{
			report.setFormat(bundledRepDef.getFormat());
			report.setReportBrandId(bundledRepDef.getBrandId());
			
			ArchiveInfo archiveInfo = _container.getArchiveInfo();
			// buildReportName runs before either counter changes, so the counter it embeds is the
			// number of this attempt.
			report.setName(buildReportName(reportDef));
			report.setDescription(archiveInfo.getDescription());
			report.setReportOwner(archiveInfo.getOwner());
			report.setIsPublic(archiveInfo.isPublic());
			report.setIsSecure(archiveInfo.isSecure());
			report.setWorkContextId(archiveInfo.getWorkCtxId());
			report.setTags(archiveInfo.getTags());

			ReportManagerFactory.getInstance().save(report, report.getTags(), report.getParameters());
			_reportSetBuilder.addReportToSet(report);
		}
		
		/**
		 * The name is laid out as root + definition name + date + counter. With no root, the
		 * report set name cut to 99 characters plus an underscore is used instead. For example, a
		 * 7-character root, the 16-character date and a 4-character counter total 27, so the
		 * definition name is truncated to 228 characters and the whole name is 255 at most.
		 */
		private String buildReportName(ReportDefinition reportDef)
		{
			ArchiveInfo archiveInfo = _container.getArchiveInfo();
			
			String root = archiveInfo.getNameRoot();
			if(StringUtil.isEmpty(root))
				root = StringUtil.truncate(_container.getReportSetName(), 99, false) + "_";
			
			// +_yyyyMMdd_HHmmss+ 16 characters
			String date = "_" + _sdf.format(Calendar.getInstance().getTime());
			
			// +_000+ : 4 characters
			String counter = String.format("_%03d", _successCount + _failedCount + 1);

			// The counter numbers attempts within this run, failures included: after two successes
			// and one failure, the next report ends in _004. Beyond 999 the counter is longer than
			// four characters, and partsLen still holds because it measures the actual lengths.
			int partsLen = root.length() + date.length() + counter.length();
			
			//keep the full report name within 255 characters
			String reportName = StringUtil.truncate(reportDef.getName(), 255 - partsLen);
			
			return root + reportName + date + counter;
		}
	}
	
	/**
	 * Creates the report set on the first report added, with the container's set name and archive
	 * owner. It keeps the set's id after saving, so every later report in the same execution joins
	 * that set. A run that saves no report creates no set.
	 */
	private static class ReportSetBuilder
	{
		String _setName = null;
		String _setOwner = null;
		Id _setId = null;
		
		public ReportSetBuilder(String setName, String setOwner)
		{
			_setName = setName;
			_setOwner = setOwner;
		}
		
		public void addReportToSet(Report report)
		{
			if(_setId == null)
			{
				ReportSet set = new ReportSet();
				set.setName(_setName);
				set.setOwner(_setOwner);
				ReportSetManagerFactory.getInstance().save(set);
				
				_setId = set.getId();
			}
			
			ReportSetManagerFactory.getInstance().addReportToSet(_setId, report.getId());
		}
	}
	
	/**
	 * Expands the AllValues parameters into every combination of their prompt options. Only names
	 * that match a multi-option prompt with at least one option take part; any other name gets no
	 * value from this handler. _options and the columns of _possibleCombinations share one order,
	 * and currentIndex walks the rows.
	 */
	private static class AllOptionsHandler
	{
		List<ParameterOptions> _options = new ArrayList<ParameterOptions>();
		int[][] _possibleCombinations = null;
		int currentIndex = 0;
		
		public AllOptionsHandler(ReportDefinition reportDef, List<String> params)
		{
			ParameterizedReport pReport =
				ReportParameterizerFactory.getInstance().parameterize(reportDef, null);
			
			//determine what all options there are for the parameters
			for(Prompt prompt : pReport.getPrompts())
			{
				if(prompt.isMultiOption() &&
					params.contains(prompt.getName()))
				{
					// The option map's values are taken in the map's iteration order, so each
					// index in a combination refers to a position in that order.
					Map<String, String> moPromptOptions = ((MultiOptionPrompt)prompt).getOptions();
					if(moPromptOptions != null && moPromptOptions.size() > 0)
					{
						Option[] options = new Option[moPromptOptions.size()];
						int i = 0;
						for(String value : moPromptOptions.values())
							options[i++] = new Option(value);
						
						_options.add(new ParameterOptions(prompt.getName(), options));
					}
				}
			}
			
			//get the number of options
			int[] numOptions = new int[_options.size()];
			for(int i = 0; i < numOptions.length; i++)
				numOptions[i] = _options.get(i).getOptionsCount();
			
			//calculate the possible combinations
			calculateAllPossibleCombos(numOptions);
		}
		
		/**
		 * Check hasMoreOptions before each applyNextOption, which reads the row at currentIndex
		 * and then advances it.
		 */
		public boolean hasMoreOptions()
		{
			return currentIndex < _possibleCombinations.length;
		}
		
		public void applyNextOption(ParameterizedReport pReport)
		{
			int[] combo = _possibleCombinations[currentIndex++];
			
			for(int i = 0; i < combo.length; i++)
			{
				ParameterOptions po = _options.get(i);
				pReport.getParameters().setValue(po.getName(), po.getValue(combo[i]));
			}
		}
		
		/**
		 * With option counts 2 and 3 there are six rows. Column 0 becomes 1,0,1,0,1,0 and column 1
		 * becomes 2,2,1,1,0,0, giving rows (1,2),(0,2),(1,1),(0,1),(1,0),(0,0). With no columns
		 * the product stays 1, which gives a single empty row.
		 */
		private void calculateAllPossibleCombos(int[] maxNumbers)
		{
			//each row is one combination, each column one parameter;
			//  every column cycles through its option indexes, each index repeated
			//  as often as the product of the option counts of the previous columns
			
			int maxNumbersLength = maxNumbers.length;
			
			//get the total number of possible combinations
			// so we can initialize the outer array size
			int numPossible = 1;
			for(int i = 0; i < maxNumbersLength; i++)
				numPossible *= maxNumbers[i];
			
			_possibleCombinations = new int[numPossible][maxNumbersLength];
			
			// start with a multiplier of 1
			// this is how many we have to jump when doing subsequent columns
			int nMultiplier = 1;

			for(int i = 0; i < maxNumbersLength; i++)
			{
				// fill out the column
				fillColumn(maxNumbers[i], i, nMultiplier);
				
				// increase the multiplier by the number of possible values
				nMultiplier *= maxNumbers[i];
			}
		}

		/**
		 * Writes the column in descending runs from maxValue-1 down to 0, each value repeated
		 * numRecurring times, and starts over until every row is filled. Each count is at least
		 * one, and numRecurring times maxValue is a factor of the row count, so the last run ends
		 * exactly at the final row.
		 */
		private void fillColumn(int maxValue, int columnIndex, int numRecurring)
		{
			int baseIndex = 0;
			while(baseIndex < _possibleCombinations.length)
			{
				for(int i = maxValue - 1; i >= 0; i--)
				{
					for(int j = 0; j < numRecurring; j++)
						_possibleCombinations[baseIndex + j][columnIndex] = i;
					
					baseIndex += numRecurring;
				}
			}
		}
	}
	
	/**
	 * Pairs a prompt name with its option values; getValue takes an index from one column of a
	 * combination row.
	 */
	private static class ParameterOptions
	{
		String _name = null;
		Option[] _options = null;
		
		public ParameterOptions(String name, Option[] options)
		{
			_name = name;
			_options = options;
		}
		
		public String getName()
		{
			return _name;
		}
		
		public String getValue(int index)
		{
			return _options[index].getValue();
		}
		
		public int getOptionsCount()
		{
			return _options.length;
		}
	}
	
	private static class Option
	{
		private String _value = null;
		
		public Option(String value)
		{
			_value = value;
		}
		
		public String getValue()
		{
			return _value;
		}
	}
}
