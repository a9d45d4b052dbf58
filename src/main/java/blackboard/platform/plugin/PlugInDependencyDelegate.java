/*
 * Answers dependency questions about plug-ins held by the manager given at construction. It can
 * tell which installed plug-ins depend on a plug-in and which plug-ins it depends on. It can also
 * work out which plug-ins must be installed or updated, in dependency order, before a plug-in can
 * be installed. The simple queries sort the manager's plug-ins with SimpleDependencySorter and
 * take a sublist. The install graph starts from the primary plug-in and keeps a working copy of
 * the installed list. For each issue the sorter reports, it discovers a suitable manifest, swaps
 * it into the copy, and recurses on the newly added plug-ins. Version conflicts raise
 * DependencyException with messages from the "plugin" bundle.
 */
package blackboard.platform.plugin;

import blackboard.platform.depend.CycleDetectedException;
import blackboard.platform.depend.Dependency;
import blackboard.platform.depend.DependencyException;
import blackboard.platform.depend.DependencyList;
import blackboard.platform.depend.DependencySorter;
import blackboard.platform.depend.SimpleDependencySorter;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.plugin.discovery.PlugInDiscoveryException;
import blackboard.platform.plugin.discovery.PlugInDiscoveryManager;
import blackboard.util.BundleUtil;
import blackboard.util.CollectionUtils;
import blackboard.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Handle Plugin dependency needs
 */
class PlugInDependencyDelegate
{
	/**
	 * Supplies the installed plug-in list and the lookups of installed plug-ins by vendor id and
	 * handle.
	 */
	private final PlugInManager _plugInMgr;

	PlugInDependencyDelegate(final PlugInManager plugInMgr)
	{
		_plugInMgr = plugInMgr;
	}

	/**
	 * Returns a list of non-optional dependent plugins. Optional dependent plugins will not prevent uninstallation.
	 * 
	 * @throws DependencyException
	 */
	List<PlugIn> getNonOptionalDependents(final PlugIn plugin)
			throws DependencyException
	{
		// A dependent is added once for each non-optional entry that names this plug-in.
		List<PlugIn> nonOptionalDependents = new ArrayList<PlugIn>();
		List<PlugIn> dependentPlugins = getDependentPlugins(plugin);

		for (PlugIn dependent : dependentPlugins)
		{
			// This reads the plug-in's own dependency set, while the installed-version check below
			// reads dependencies from the manifest.
			Set<Dependency> dependencies = dependent.getDependencies();

			for (Dependency dep : dependencies)
			{
				// An entry matches when both its group and its artifact id equal those of the
				// plug-in. Optional entries never block uninstalling.
				if ((StringUtil.isEqual(dep.getGroup(), plugin.getGroup())
						&& (StringUtil.isEqual(dep.getArtifactId(), plugin
								.getArtifactId())) && !dep.isOptional()))
				{
					nonOptionalDependents.add(dependent);
				}
			}
		}

		return nonOptionalDependents;
	}

	/**
	 * Returns a list of dependent plugins of a given plugin
	 * 
	 * @throws DependencyException
	 */
	List<PlugIn> getDependentPlugins(final PlugIn plugin)
			throws DependencyException
	{
		// Every plug-in from the manager is sorted on each call, so the cost grows with the number
		// installed.
		List<PlugIn> plugins = _plugInMgr.getPlugIns();
		DependencySorter<PlugIn> sorter = new SimpleDependencySorter<PlugIn>();

		try
		{
			DependencyList<PlugIn> ordered = sorter.sort(plugins);
			// The sort runs before this null check, so a null plug-in still goes through a full
			// sort before the empty list is returned.
			if (null == plugin)
			{
				return Collections.emptyList();
			}

			// The one-argument subList gives dependents. getPluginDependencies uses
			// subList(plugin, false) on the same kind of sorted list to get dependencies.
			return ordered.subList(plugin);
		}
		catch (CycleDetectedException cde)
		{
			// A cycle is logged and not rethrown, so the caller gets an empty list that looks the
			// same as having no dependents.
			String msg = "Cyclic dependency found for %s - review logs and newly installed B2s; fix using"
					+ " B2Manager; and restart Learn before continuing";
			LogServiceFactory.getInstance().logError(
					String.format(msg, plugin.getUniqueHandle()), cde);
		}

		return Collections.emptyList();
	}

	/**
	 * Returns a list of plugins the given plugin is dependent upon. The installed plugins in the
	 * system will be leveraged to build the list.
	 * 
	 * @throws DependencyException
	 */
	List<PlugIn> getPluginDependencies(final PlugIn plugin)
			throws DependencyException
	{
		// Uses every plug-in the manager knows as the graph.
		return getPluginDependencies(plugin, _plugInMgr.getPlugIns());
	}

	/**
	 * Returns a list of plugins the given plugin is dependent upon. Only plugins in the provided list will be
	 * leveraged to build the dependency graph.
	 * 
	 * @throws DependencyException
	 */
	List<PlugIn> getPluginDependencies(final PlugIn plugin,
			final List<PlugIn> plugins) throws DependencyException
	{
		DependencySorter<PlugIn> sorter = new SimpleDependencySorter<PlugIn>();

		try
		{
			DependencyList<PlugIn> ordered = sorter.sort(plugins);
			if (null == plugin)
			{
				return Collections.emptyList();
			}

			return ordered.subList(plugin, false);
		}
		catch (CycleDetectedException cde)
		{
			// Unlike getDependentPlugins, this log message does not name the plug-in.
			String msg = "Cyclic dependency found - review logs and newly installed B2s; fix using"
					+ " B2Manager; and restart Learn before continuing";
			LogServiceFactory.getInstance().logError(msg, cde);
		}

		return Collections.emptyList();
	}

	/**
	 * Return the list of plugins (ordered according to their dependencies) that needs to be updated/installed before
	 * one can install the given plugin
	 * 
	 * @throws DependencyException
	 */
	List<PlugIn> getDependencyGraphForPlugin(final PlugIn primaryPlugin)
			throws DependencyException
	{

		// pluginsToBeUpdated collects everything to install or update. pluginsToWorkOn is the set
		// of plug-ins whose dependencies the first pass examines.
		List<PlugIn> pluginsToBeUpdated = new ArrayList<PlugIn>();
		List<PlugIn> pluginsToWorkOn = new ArrayList<PlugIn>();

		List<PlugIn> cachedPlugins = _plugInMgr.getPlugIns();
		// A copy, so the removes and adds that model the state after installation never touch the
		// manager's list.
		List<PlugIn> installedPlugins = new ArrayList<PlugIn>(cachedPlugins);

		// Check whether this plugin is already installed
		PlugIn installedPlugin = _plugInMgr.getPlugIn(
				primaryPlugin.getVendorId(), primaryPlugin.getHandle(), true);

		if (null != installedPlugin)
		{
			// A corrupt installed copy blocks installation outright.
			if (installedPlugin.getStatus() == PlugIn.Status.CORRUPT)
			{
				String msg = BundleUtil.getFormattedMessage("plugin",
						"install.plugin.corrupt");
				throw new DependencyException(msg);
			}

			// Example: with 2.0 installed and 1.5 incoming, compare is positive and installation
			// fails. Equal versions pass, so reinstalling the same version is allowed.
			if (installedPlugin.getVersion().compare(primaryPlugin.getVersion()) > 0)
			{
				String handle = installedPlugin.getUniqueHandle();
				String msg = BundleUtil.getFormattedMessage("plugin",
						"plugin.error.plugin.version", handle);
				throw new DependencyException(msg);
			}

			// Plug-ins that already depend on the installed copy must accept the incoming version,
			// checked against their maximum versions.
			validatePluginVersionForInstalledDependencies(installedPlugin,
					primaryPlugin, pluginsToBeUpdated);

			// The installed copy is replaced by the incoming one, so the sorter sees the state
			// after installation.
			installedPlugins.remove(installedPlugin);

		}

		installedPlugins.add(primaryPlugin);
		pluginsToBeUpdated.add(primaryPlugin);
		pluginsToWorkOn.add(primaryPlugin);

		// Fills pluginsToBeUpdated with every missing or outdated dependency, recursing until
		// nothing new is found.
		computeDependencyGraph(installedPlugins, pluginsToBeUpdated,
				pluginsToWorkOn);

		// This sorter uses the default constructor. computeDependencyGraph builds its own sorter
		// with the flag set to true.
		DependencySorter<PlugIn> sorter = new SimpleDependencySorter<PlugIn>();
		// The final list is sorted so that the plugins needing others come before their
		// dependencies, starting with or before the primary plugin.
		List<PlugIn> ordered = sorter.sort(pluginsToBeUpdated);
		return ordered;
	}

	/**
	 * Return the list of plugins (ordered according to their dependencies) that needs to be updated/installed before
	 * one can install the given plugin
	 * 
	 * @throws DependencyException
	 */
	List<PlugIn> getDependencyGraphForPlugin(final String vendor,
			final String handle, String version) throws DependencyException
	{

		try
		{
			// The exact version is discovered. A discovery failure becomes a DependencyException
			// that carries only the message.
			PlugInDiscoveryManager mgr = PlugInDiscoveryManager.Factory.getInstance();

			final PlugIn primaryPlugin = mgr.discoverPlugInManifest(vendor,
					handle, version);
			return getDependencyGraphForPlugin(primaryPlugin);
		}
		catch (PlugInDiscoveryException exp)
		{
			throw new DependencyException(exp.getMessage());
		}

	}

	/**
	 * Recursively compute the dependency graph given the primaryPlugin that needs to be updated/installed. The method
	 * also ensures whether the plugin can be successfully be updated if its found to be already installed.
	 * 
	 * @throws DependencyException
	 */
	private void computeDependencyGraph(final List<PlugIn> installedPlugins,
			List<PlugIn> pluginsToBeUpdated, List<PlugIn> pluginsToWorkOn)
			throws DependencyException
	{
		// A single sorter is built here and reused at every recursion level.
		DependencySorter<PlugIn> sorter = new SimpleDependencySorter<PlugIn>(
				true);
		computeDependencyGraph(installedPlugins, pluginsToBeUpdated,
				pluginsToWorkOn, sorter);
	}

	private void computeDependencyGraph(final List<PlugIn> installedPlugins,
			List<PlugIn> pluginsToBeUpdated, List<PlugIn> pluginsToWorkOn,
			final DependencySorter<PlugIn> sorter) throws DependencyException
	{
		// Dependencies added in this pass. The next recursion level examines their own
		// dependencies.
		List<PlugIn> newPluginsToWorkOn = new ArrayList<PlugIn>();

		for (PlugIn primaryPlugin : pluginsToWorkOn)
		{
			DependencyList<PlugIn> ordered = null;
			try
			{
				// The working list is re-sorted for each plug-in because earlier iterations in
				// this pass may have swapped in new dependency plug-ins.
				ordered = sorter.sort(installedPlugins);
			}
			catch (CycleDetectedException cde)
			{
				throw new DependencyException(
						BundleUtil.getMessage("plugin",
								"install.error.dependency.cycle.detected"));
			}

			// Only the issues that concern the plug-in being examined are handled.
			Set<DependencyList.Issue<PlugIn>> issues = ordered.getIssues(primaryPlugin);
			for (DependencyList.Issue<PlugIn> issue : issues)
			{
				PlugIn artifact = issue.getArtifact();
				Dependency dependency = issue.getDependency();

				// A missing or outdated dependency is resolved by discovering a manifest within
				// the dependency's minimum and maximum versions and scheduling it.
				if ((DependencyList.IssueType.MissingArtifact == issue.getType())
						|| (DependencyList.IssueType.RequiresUpdate == issue.getType()))
				{

					PlugIn dependencyPlugin = discoverPlugIn(dependency);

					PlugIn installedDependencyPlugin = _plugInMgr.getPlugIn(
							dependencyPlugin.getVendorId(), dependencyPlugin
									.getHandle(), true);
					// If a copy is already installed, that copy's own dependents must accept the
					// new version, and the installed copy leaves the working list.
					if (null != installedDependencyPlugin)
					{
						validatePluginVersionForInstalledDependencies(
								installedDependencyPlugin, dependencyPlugin,
								pluginsToBeUpdated);

						installedPlugins.remove(installedDependencyPlugin);

					}

					// If this plug-in is already scheduled, its scheduled version must agree with
					// the one just discovered.
					if (pluginsToBeUpdated.contains(dependencyPlugin))
					{
						validatePluginVersionForNewDependencies(artifact,
								dependency, dependencyPlugin, pluginsToBeUpdated);

					}

					installedPlugins.add(dependencyPlugin);
					pluginsToBeUpdated.add(dependencyPlugin);
					newPluginsToWorkOn.add(dependencyPlugin);

				}
				else if (DependencyList.IssueType.RequiresDowngrade == issue.getType())
				{
					// This implies the version of a dependency is a higher version than what a dependent plugin
					// expects
					// and hence this case is not supported
					if (!validatePluginVersionForNewDependencies(artifact,
							dependency, pluginsToBeUpdated))
					{
						String msg = BundleUtil
								.getFormattedMessage(
										"plugin",
										"install.dependent.plugin.cannot.downgrade",
										dependency.getGroup(), dependency
												.getArtifactId(), dependency
												.getMaximumVersion());
						throw new DependencyException(msg);
					}
				}
				else if (DependencyList.IssueType.CorruptArtifact == issue.getType())
				{
					String msg = BundleUtil.getFormattedMessage("plugin",
							"install.dependent.plugin.corrupt", dependency
									.getGroup(), dependency.getArtifactId(),
							dependency.getMinimumVersion());
					throw new DependencyException(msg);
				}
				else if (DependencyList.IssueType.DisabledArtifact == issue.getType())
				{
					// A disabled dependency is accepted only if a plug-in with that group and
					// artifact id is already scheduled, which would replace it.
					if (!validatePluginVersionForNewDependencies(artifact,
							dependency, pluginsToBeUpdated))
					{
						String msg = BundleUtil.getFormattedMessage("plugin",
								"install.dependent.plugin.disabled", dependency
										.getGroup(), dependency.getArtifactId(),
								dependency.getMinimumVersion());
						throw new DependencyException(msg);
					}

				}

			}

		}

		// Recursion stops when a pass schedules nothing new. Each level examines only the plug-ins
		// added by the level before it.
		if (CollectionUtils.notEmpty(newPluginsToWorkOn))
		{
			computeDependencyGraph(installedPlugins, pluginsToBeUpdated,
					newPluginsToWorkOn, sorter);

		}
	}

	PlugIn discoverPlugIn(final Dependency dependency)
			throws DependencyException
	{
		String minVersion = dependency.getMinimumVersion().toString();
		// A null maximum version is passed on as null.
		String maxVersion = (null == dependency.getMaximumVersion() ? null
				: dependency.getMaximumVersion().toString());

		try
		{
			return PlugInDiscoveryManager.Factory.getInstance()
					.discoverPlugInManifest(dependency.getGroup(),
							dependency.getArtifactId(), minVersion, maxVersion);
		}
		catch (PlugInDiscoveryException exp)
		{
			throw new DependencyException(exp.getMessage());
		}
	}

	private void validatePluginVersionForInstalledDependencies(
			final PlugIn installedPlugin, final PlugIn pluginToBeUpdated,
			List<PlugIn> pluginsToBeUpdated) throws DependencyException
	{
		// Only plug-ins that currently depend on the installed copy are checked. Those already
		// scheduled are skipped because they are being replaced too.
		List<PlugIn> dependentPlugins = getDependentPlugins(installedPlugin);

		for (PlugIn dependentPlugin : dependentPlugins)
		{
			if (pluginsToBeUpdated.contains(dependentPlugin))
			{
				continue;
			}

			Set<Dependency> dependencies = dependentPlugin.getManifest()
					.getDependencies();

			for (Dependency dependency : dependencies)
			{
				// Vendor id and handle are matched without regard to case. Example: a dependent
				// that allows at most 2.0 while 2.1 is incoming gives compareTo below 0, and the
				// install fails.
				if (StringUtil.isEqualIgnoreCase(dependency.getGroup(),
						installedPlugin.getVendorId())
						&& StringUtil.isEqualIgnoreCase(dependency
								.getArtifactId(), installedPlugin.getHandle())
						&& (null != dependency.getMaximumVersion())
						&& (dependency.getMaximumVersion().compareTo(
								pluginToBeUpdated.getVersion()) < 0))
				{

					String msg = BundleUtil
							.getFormattedMessage(
									"plugin",
									"install.dependent.plugin.version.not.supported",
									dependentPlugin.getVendorId(),
									dependentPlugin.getHandle(), dependency
											.getMaximumVersion(),
									pluginToBeUpdated.getVendorId(),
									pluginToBeUpdated.getHandle(),
									pluginToBeUpdated.getVersion());
					throw new DependencyException(msg);
				}
			}

		}

	}

	/**
	 * Finds the scheduled plug-in with the dependency's group and artifact id, discovers the
	 * dependency's manifest, and compares the two. It returns false when nothing matching is
	 * scheduled, so the caller raises its own error.
	 */
	private boolean validatePluginVersionForNewDependencies(
			final PlugIn artifact, final Dependency dependency,
			List<PlugIn> pluginsToBeUpdated) throws DependencyException
	{
		boolean found = false;

		for (PlugIn pluginToBeUpdated : pluginsToBeUpdated)
		{
			if (StringUtil.isEqualIgnoreCase(pluginToBeUpdated.getGroup(),
					dependency.getGroup())
					&& StringUtil.isEqualIgnoreCase(pluginToBeUpdated
							.getArtifactId(), dependency.getArtifactId()))
			{
				found = true;
				PlugIn dependencyPlugin = discoverPlugIn(dependency);
				validatePluginVersionForNewDependencies(artifact, dependency,
						dependencyPlugin, pluginToBeUpdated);
				break;
			}

		}

		return found;
	}

	/**
	 * Same search as the overload above, but it uses a dependency plug-in that has already been
	 * discovered.
	 */
	private boolean validatePluginVersionForNewDependencies(
			final PlugIn artifact, final Dependency dependency,
			final PlugIn dependencyPlugin, List<PlugIn> pluginsToBeUpdated)
			throws DependencyException
	{
		boolean found = false;

		for (PlugIn pluginToBeUpdated : pluginsToBeUpdated)
		{
			if (StringUtil.isEqualIgnoreCase(pluginToBeUpdated.getGroup(),
					dependency.getGroup())
					&& StringUtil.isEqualIgnoreCase(pluginToBeUpdated
							.getArtifactId(), dependency.getArtifactId()))
			{
				found = true;

				validatePluginVersionForNewDependencies(artifact, dependency,
						dependencyPlugin, pluginToBeUpdated);
				break;
			}

		}

		return found;
	}

	private void validatePluginVersionForNewDependencies(
			final PlugIn artifact, final Dependency dependency,
			final PlugIn dependencyPlugin, final PlugIn pluginToBeUpdated)
			throws DependencyException

	{

		// Matching versions need no further checks.
		if (pluginToBeUpdated.getVersion()
				.compareTo(dependencyPlugin.getVersion()) == 0)
		{
			return;
		}

		// This implies that there is a version conflict among dependencies
		// This is possible, when another dependent plugin has dependency on
		// a higher version of dependencyPlugin
		if ((null != dependency.getMinimumVersion())
				&& (dependency.getMinimumVersion().compareTo(
						pluginToBeUpdated.getVersion()) > 0))
		{

			String msg = BundleUtil.getFormattedMessage("plugin",
					"install.dependent.plugin.minimum.version.conflict.among.dependencies", artifact
							.getGroup(), artifact.getArtifactId(), dependency
							.getMinimumVersion(), dependency.getGroup(),
							dependency.getArtifactId(), pluginToBeUpdated.getVersion());
			throw new DependencyException(msg);

		}

		if ((null != dependency.getMaximumVersion())
				&& (dependency.getMaximumVersion().compareTo(
						pluginToBeUpdated.getVersion()) < 0))
		{

			String msg = BundleUtil
					.getFormattedMessage("plugin",
							"install.dependent.plugin.maximum.version.conflict.among.dependencies", artifact
									.getGroup(), artifact.getArtifactId(),
									dependency.getMaximumVersion(), dependency.getGroup(),
									dependency.getArtifactId(), pluginToBeUpdated.getVersion());
			throw new DependencyException(msg);

		}

		if (pluginToBeUpdated.getVersion().compareTo(
				dependencyPlugin.getVersion()) < 0)
		{

			String msg = BundleUtil
					.getFormattedMessage("plugin",
							"install.dependent.plugin.version.conflict.among.dependencies", artifact
									.getGroup(), artifact.getArtifactId(),
									dependencyPlugin.getVersion(), dependencyPlugin.getGroup(),
									dependencyPlugin.getArtifactId(), pluginToBeUpdated.getVersion());
			throw new DependencyException(msg);

		}

	}

}
