package blackboard.platform.extension;

/**
 * Specialized contract for referencing {@link blackboard.base.Application} component implementations bound to an
 * extension point.
 */
public interface ExtensionApplication
{
  /**
   * Identical to {@link blackboard.base.Application#main(String[])}.
   * @param args
   *          application arguments.
   * @throws Exception
   *           any {@code Exception} thrown will be rethrown wrapped into an
   *           {@link blackboard.platform.BbServiceException}
   */
  void main(String[] args) throws Exception;
}
