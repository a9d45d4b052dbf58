package blackboard.platform.gate.service;

import blackboard.base.IMultiFactory;
import blackboard.platform.extension.util.ExtensionIFactory;

/**
 * A mediator class for establishing consent between extensions which implement this class to ask the tools module
 * and/or myinstitution module to display, and also register additional custom tools in the tools module if desired.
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
 * where "customPackage.CustomToolsModuleManagerExtension" is an implementation of the {@link ToolsModuleManager}.
 * Return true/false in your implementation of {@link ToolsModuleManager#shouldExcludeFromMyBbToolsSection(String)}
 * to remove or exclude the tool with that Internal Handle from both the Tools module, and the my institution module.
 * <p>
 * Your implementation may also return a {@link RegisteredToolsModuleTool} instance to add an additional tool
 * to the tools module.  One use of this class is to create an index of sorts that may be displayed in the tools
 * module.
 * 
 */
public interface ToolsModuleManager
{
  /**
   * The Extension extension point identifier for ToolsModuleManager implementations
   */
  public static final String EXTENSION_POINT = "blackboard.platform.toolsModuleManager";
  
  /**
   * The factory for obtaining implementations of the ToolsModuleManager
   */
  public static final IMultiFactory<ToolsModuleManager> Factory =
    ExtensionIFactory.getMultiFactory(
        ToolsModuleManager.class,
        EXTENSION_POINT,
        true);
  
  /**
   * Whether or not the tool with the given internal handle should be excluded from display in the my BB Tools module.
   *
   * @param internalHandle - The internal handle of the tool in question
   * @return the {@link Boolean} object. Null return value implies there is indecision about this object's desired
   * state.  Callers should lazy-evaluate other factories.
   */
  public Boolean shouldExcludeFromMyBbToolsSection(final String internalHandle);
  
  /**
   * Whether or not the tool with the given internal handle should be excluded from display in the my institution Tools module.
   *
   * @param internalHandle - The internal handle of the tool in question
   * @return the {@link Boolean} object. Null return value implies there is indecision about this object's desired
   * state.  Callers should lazy-evaluate other factories.
   */
  public Boolean shouldExcludeFromMyInstitutionToolsModule(final String internalHandle);
  
  /**
   * Returns an object representing a custom {@link RegisteredToolsModuleTool tool} that will be displayed in the
   * tools module, or null if no tool exists.
   *
   * @return a custom {@link RegisteredToolsModuleTool tool} object, or null if no tool exists.
   */
  public RegisteredToolsModuleTool getRegisteredToolsModuleTool();
}
