/*
 * Declares lookups of LTI placements by id, handle, content handle, name, type, tool proxy,
 * author, domain config, course or search criteria. It also declares deletion, the several kinds
 * of save, icon update, the preview link and availability changes. Callers obtain the
 * implementation through Factory.
 */
package blackboard.platform.blti;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;
import blackboard.data.blti.BasicLTIPlacement;
import blackboard.data.course.Course;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.blti.LTIPlacementSearch;
import blackboard.platform.blti.impl.BasicLTIPlacementManagerImpl;
import blackboard.platform.plugin.ContentHandlerType;

import java.io.File;
import java.util.List;

/**
 * Contract of {@link BasicLTIPlacementManagerImpl}: LTI tool placements and the navigation items or
 * content handlers they create.
 */
public interface BasicLTIPlacementManager
{
  public static final IFactory<? extends BasicLTIPlacementManager> Factory = SingletonFactory.getFactory(BasicLTIPlacementManagerImpl.class);

  /**
   * Only the lookups by id, handle, content handle, tool proxy and course declare checked
   * exceptions for a missing key or a persistence failure; the other list lookups declare none.
   */
  BasicLTIPlacement loadById(Id placementId, boolean heavy) throws KeyNotFoundException;

  List<BasicLTIPlacement> loadByDomainConfigId(Id domainConfigId);

  BasicLTIPlacement loadByContentHandle(String contentHandle) throws PersistenceException;

  BasicLTIPlacement loadByHandle(String handle) throws KeyNotFoundException;

  List<BasicLTIPlacement> loadByName(String name);

  List<BasicLTIPlacement> loadByType(BasicLTIPlacement.Type type);

  List<BasicLTIPlacement> loadByToolProxyId(Id toolProxyId) throws KeyNotFoundException;

  List<BasicLTIPlacement> loadByAuthorId(Id authorId);

  List<BasicLTIPlacement> loadAll();

  List<BasicLTIPlacement> loadBySearchCriteria(LTIPlacementSearch search);

  void deleteById(Id placementId);

  void deleteByDomainConfigId(Id domainConfigId);

  void saveToolPlacement(BasicLTIPlacement placement);

  /**
   * Content handler saves take the menu action type alongside the placement; savePlacement has the
   * same shape.
   */
  void saveContentHandlerPlacement(BasicLTIPlacement placement, ContentHandlerType.ActionType menu);

  void saveContentItemPlacement(BasicLTIPlacement placement);

  void saveSystemPlacement(BasicLTIPlacement placement);

  void savePlacement(BasicLTIPlacement placement, ContentHandlerType.ActionType menu);

  void updateIcon(BasicLTIPlacement placement, File iconFile);

  String getPreviewLink(Id placementId, Course course);

  List<BasicLTIPlacement> loadByCourse(Course course) throws PersistenceException;

  /**
   * Same as the overload above, narrowed to one placement type.
   */
  List<BasicLTIPlacement> loadByCourse(Course course, BasicLTIPlacement.Type type) throws PersistenceException;

  /**
   * Takes one availability value for a whole list of placement ids.
   */
  void setAvailability(List<Id> placementIds, boolean availability);
}
