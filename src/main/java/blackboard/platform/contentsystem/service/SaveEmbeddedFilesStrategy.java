package blackboard.platform.contentsystem.service;

/**
 * Denotes stategies for saving Embedded files from CS to any other content areas.
 */
public interface SaveEmbeddedFilesStrategy
{
  /**
   * @return the target ContentSystem folder
   */
  String getTargetContentSystemFolder();

  /**
   * Sets the target ContentSystems folder id.
   *
   * @param targetId
   *
   */
  void setTargetContentSystemFolder(String targetId);
  
  /**
   * Includes any caveats/limitations in saving
   * @return true if cannot save the target path
   */
  boolean cannotSaveToCs();
}
