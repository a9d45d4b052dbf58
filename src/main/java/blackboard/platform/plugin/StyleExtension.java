package blackboard.platform.plugin;

/**
 * Implemented by plugins that want to provide style file content. A style file
 * can be css or xsl content.
 */
public interface StyleExtension
{
  /**
   * Extension point id under which StyleExtension implementations are registered.
   */
  public static final String EXTENSION_POINT = "blackboard.platform.styleExtensionImpl";

  /**
   * Add style content for this extension. The path may be absolute (i.e. starts with the virtual
   * installation context such as '/webapps/blackboard') or relative to plugin
   * content (i.e. starts with '/content/resource/').
   *
   * @param id css id. Plugins should make sure the id is prefix with the plugin vendor and plugin name to avoid collisions.
   * @param path absolute, i.e. starting with /webapps/blackboard, or relative to plugin content
   * @param media Optional css media, i.e. 'print'. If null, css content is assumed to apply to all media types; for
   *   example, color hyperlinks apply to screen, printer, braille, etc.
   * @param defer whether or not this content should be processed later in the page load process
   */
  void addCssFile(String id, String path, String media, boolean defer);

}
