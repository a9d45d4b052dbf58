package blackboard.platform.gate.service;

/**
 * A mediator base class
 * for establishing consent between custom implementors of the Plugin Manager to ask the tools module and/or
 * myinstitution module to display, and also register an additional custom tool in the tools module if they so desire.
 * <p>
 * Extensions which implement this class need to define an extension in platform/gate/gate-extension-defs.xml
 * of the following form:
 * <pre>
 * [1]    &lt;extension id="toolsModuleManager" point="blackboard.platform.toolsModuleManager"&gt;
 * [2]        &lt;configuration&gt;
 * [3]            &lt;implementation&gt;customPackage.CustomToolsModuleManagerExtension&lt;/implementation&gt;
 * [4]            &lt;params&gt;
 * [5]                &lt;declaredAttribute name="config" required="false"/&gt;
 * [6]            &lt;/params&gt;
 * [7]        &lt;/configuration&gt;
 * [8]    &lt;/extension&gt;
 * </pre>
 * <p>
 * where "customPackage.CustomToolsModuleManagerExtension" is an implementation of the {@link AbstractToolsModuleManager}.
 * Return true/false in your implementation of {@link AbstractToolsModuleManager#shouldExcludeFromMyBbToolsSection(String)}
 * to remove or exclude the tool with that Internal Handle from both the Tools module, and the my institution module.
 * <p>
 * Your implementation may also return a {@link RegisteredToolsModuleTool} instance to add an additional tool
 * to the tools module.  One use of this class is to create an index of sorts that may be displayed in the tools
 * module.
 *
 */
public class AbstractToolsModuleManager implements ToolsModuleManager
{
  /**
   * Whether or not the tool with the given internal handle should be excluded from display in the my BB Tools module.
   *
   * @param internalHandle - The internal handle of the tool in question
   * @return the {@link Boolean} object; this base implementation returns null.
   */
  @Override
	public Boolean shouldExcludeFromMyBbToolsSection(final String internalHandle)
	{
		// Null rather than false leaves the decision to the other registered managers, as the
		// interface's contract describes; returning false here would force inclusion for every
		// subclass that doesn't override this.
		return null;
	}
  
  /**
   * Whether or not the tool with the given internal handle should be excluded from display in the my institution Tools module.
   *
   * @param internalHandle - The internal handle of the tool in question
   * @return the {@link Boolean} object; this base implementation returns null.
   */
  @Override
	public Boolean shouldExcludeFromMyInstitutionToolsModule(final String internalHandle)
	{
		// Same rule as the Tools module check: null means no opinion, so other managers are
		// consulted before a default applies.
		return null;
	}
  
  /**
   * Returns an object representing a custom {@link RegisteredToolsModuleTool tool} that will be displayed in the
   * tools module, or null if no tool exists.
   *
   * @return a custom {@link RegisteredToolsModuleTool tool} object, or null if no tool exists.
   */
  @Override
  public RegisteredToolsModuleTool getRegisteredToolsModuleTool()
  {
    // Null keeps this manager out of RegisteredToolsModuleTools, which skips managers that return
    // no tool.
    return null;
  }
}
