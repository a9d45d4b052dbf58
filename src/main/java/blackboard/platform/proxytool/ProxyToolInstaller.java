/*
 * Turns an LTI tool-profile XML string into a ProxyToolDef, and hands finished definitions to the
 * proxy tool manager for installation. parseDescription first screens the raw string and parses it
 * with a non-validating DOM parser. It then picks term and message-type tables from the profile's
 * LTI version and fills the definition in a fixed order: vendor, tool info, stored values, tool
 * instance, required web services, system HTTP actions, then content handlers and menu links under
 * links. Problems found along the way become validation errors on the returned definition, while a
 * string that is not a tool profile, or any exception, yields null.
 */
package blackboard.platform.proxytool;

import blackboard.data.ValidationException;
import blackboard.data.ValidationWarning;
import blackboard.data.navigation.Mask;
import blackboard.data.navigation.NavigationApplication;
import blackboard.data.navigation.NavigationItem;
import blackboard.data.navigation.NavigationItem.ComponentType;
import blackboard.data.navigation.NavigationItem.NavigationType;
import blackboard.data.navigation.NavigationItemSubgroup;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.navigation.NavigationApplicationDbLoader;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.course.CourseEntitlement;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.log.LogService;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.plugin.ContentHandler;
import blackboard.platform.plugin.ContentHandlerType;
import blackboard.platform.plugin.PackageInstaller;
import blackboard.platform.plugin.PlugInManager;
import blackboard.platform.plugin.PlugInManagerFactory;
import blackboard.platform.vxi.data.VirtualInstallation;
import blackboard.util.StringUtil;
import blackboard.xml.NonValidatingDOMParser;
import blackboard.xml.XmlUtil;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Parses a proxy tool description into one of our internal proxy tool description objects.
 */
public class ProxyToolInstaller {
    /**
     * Single shared instance; the class keeps no per-call state in fields, so every parse builds
     * its own LtiParseContext and ProxyToolDef.
     */
    private static final ProxyToolInstaller _instance = new ProxyToolInstaller();

    private static final LogService LOG = LogServiceFactory.getInstance();

    /**
     * Private so getInstance is the only way to obtain the installer.
     */
    private ProxyToolInstaller() {
    }

    /**
     * Returns the instance created when the class is loaded.
     */
    public static ProxyToolInstaller getInstance() {
        return _instance;
    }

    /**
     * Cheap text screen run before any XML parsing, so arbitrary strings are rejected without
     * building a DOM. The string must begin exactly with "<?xml " (leading whitespace fails it).
     * It must then contain either the hyphenated tool-profile markers or the underscore-named
     * tool_profile open tag, close tag and tool_info tag. These are substring checks only; passing
     * them does not mean the XML is well formed, which is left to the parser.
     */
    private boolean feelsLikeProxyTool(String desc) {
        if (desc == null) {
            return false;
        }
        if (!desc.startsWith("<?xml ")) {
            return false;
        }

        // See if it looks like 9.0 format
        if (feelsLike90ProxyTool(desc)) {
            return true;
        }
        // Underscore-named form: all three markers must be present, in any order.
        if (!desc.contains("<tool_profile")) {
            return false;
        }
        if (!desc.contains("</tool_profile>")) {
            return false;
        }
        if (!desc.contains("<tool_info")) {
            return false;
        }
        return true;
    }

    /**
     * Hyphenated form, with the same three-marker test; desc is non-null here because the only
     * caller has already checked it.
     */
    private boolean feelsLike90ProxyTool(String desc) {
        if (!desc.contains("<tool-profile")) {
            return false;
        }
        if (!desc.contains("</tool-profile>")) {
            return false;
        }
        if (!desc.contains("<tool-info")) {
            return false;
        }
        return true;
    }

    /**
     * With a null attribute name this returns the node value of the first child, which is the text
     * when that child is a text node and null when it is an element. Otherwise it returns the
     * attribute, which DOM gives as an empty string, not null, when absent. Callers therefore test
     * results with StringUtil.isEmpty rather than a plain null check.
     */
    private String getRawValue(Element el, String attributeName) {
        if (el == null) {
            return null;
        }
        if (attributeName == null) {
            Node n = el.getFirstChild();
            if (n != null) {
                return n.getNodeValue();
            }
            return null;
        }

        // An absent attribute yields "" here, e.g. getRawValue(root, "ltiVersion") on a root
        // without that attribute.
        return el.getAttribute(attributeName);
    }

    /**
     * Finds the first element of the given name with XmlUtil.getFirstNamedElement and reads its
     * text or attribute. A null root gives null, and so does a lookup that returns no element,
     * through getRawValue's null check.
     */
    private String getFirstValue(Element root, String elementName, String attributeName) {
        if (root == null) {
            return null;
        }
        Element el = XmlUtil.getFirstNamedElement(root, elementName);
        return getRawValue(el, attributeName);
    }

    /**
     * One parsed action element: a message type already translated through a new-to-old type map,
     * a path, and fixed query arguments kept in document order.
     */
    private static class LtiAction {
        public String type;
        private String path;
        /**
         * Created on the first addArg call, so an action without arguments leaves it null and
         * getFullPath adds no query string.
         */
        private List<String> args;

        public void addArg(String key, String value) {
            if (args == null) {
                args = new ArrayList<String>();
            }
            // Key and value are joined as given, with no URL encoding.
            args.add(key + "=" + value);
        }

        /**
         * Builds the path plus a query string, prefixing the first argument with '?' and the rest
         * with '&'. For path "/launch" with arguments a=1 and b=2 the result is "/launch?a=1&b=2".
         */
        public String getFullPath() {
            StringBuilder res = new StringBuilder(path);
            if (args != null) {
                boolean first = true;
                for (String arg : args) {
                    if (first) {
                        res.append("?");
                        first = false;
                    } else {
                        res.append("&");
                    }
                    res.append(arg);
                }
            }
            return res.toString();
        }

        public String toString() {
            return "Type: '" + type + "', FullPath: '" + getFullPath() + "'";
        }
    }

    /**
     * Converts one element into an LtiAction, or returns null when the element is null or its name
     * differs from the version's mapped term for "action". Each child element with non-empty name
     * and fixed attributes becomes a name=fixed argument. Children missing either attribute, and
     * non-element children such as whitespace text, are dropped.
     */
    private LtiAction parseAction(LtiParseContext parseContext, Map<String, String> newToOldTypeMap, Element e) {
        if (e == null || !LTIMapping.getMappedTerm(parseContext.termMapping, "action").equals(e.getNodeName())) {
            return null;
        }
        LtiAction action = new LtiAction();
        // Later comparisons against type names such as "bundle", "create" or "menu-view" are made
        // on this translated value, not on the raw attribute.
        action.type = LTIMapping.getMappedTerm(newToOldTypeMap, e.getAttribute("type"));
        action.path = e.getAttribute("path");
        NodeList params = e.getChildNodes();
        if (params != null) {
            for (int i = 0; i < params.getLength(); ++i) {
                Node n = params.item(i);
                if (n instanceof Element) {
                    String key = ((Element) n).getAttribute("name");
                    String value = ((Element) n).getAttribute("fixed");
                    if (StringUtil.notEmpty(key) && StringUtil.notEmpty(value)) {
                        action.addArg(key, value);
                    }
                }
            }
        }
        return action;
    }

    /**
     * Parses an <actions> element and returns a list of all it's subelements.
     */
    private List<LtiAction> parseActionList(LtiParseContext parseContext, Map<String, String> newToOldTypeMap,
                                            Element allActions) {
        // Always returns a list, empty for a null parent, so callers can loop without a null
        // check. Only direct element children are examined, in document order, and elements
        // parseAction rejects are skipped.
        List<LtiAction> ltiActions = new ArrayList<LtiAction>();
        if (allActions == null) {
            return ltiActions;
        }
        NodeList actions = allActions.getChildNodes();
        for (int i = 0; actions != null && i < actions.getLength(); ++i) {
            Node n = actions.item(i);
            if (n instanceof Element) {
                LtiAction action = parseAction(parseContext, newToOldTypeMap, (Element) n);
                if (action != null) {
                    ltiActions.add(action);
                }
            }
        }
        return ltiActions;
    }

    /**
     * Handles the top-level system HTTP actions using the system type map. An action whose
     * translated type is "bundle" sets the definition's bundle path. Every other type is
     * registered as an HTTP action under its type name, with its full path including arguments.
     */
    private void addHttpActions(LtiParseContext parseContext, ProxyToolDef def, Element allActions) {
        if (allActions == null) {
            return;
        }

        List<LtiAction> actions = parseActionList(parseContext, parseContext.systemNewToOldTypeMap, allActions);
        if (actions != null) {
            for (LtiAction action : actions) {
                if (action.type.equals("bundle")) {
                    def.setBundle(action.getFullPath());
                } else {
                    def.addHttpAction(action.type, action.getFullPath());
                }
            }
        }
    }

    /**
     * A parsed icon element: the trimmed path text (or localization key) and the style attribute,
     * which is empty when absent.
     */
    private static class LtiIcon {
        public String path;
        public String style;

        public String toString() {
            return "Path: '" + path + "', Style: '" + style + "'";
        }
    }

    /**
     * Accepts an icon element only when its platform attribute is absent or equals "blackboard"
     * ignoring case. Icons aimed at any other platform yield null and are dropped by
     * parseIconList.
     */
    private LtiIcon parseIcon(Element e) {
        if (e == null || !"icon".equals(e.getNodeName())) {
            return null;
        }
        String platform = e.getAttribute("platform");
        if (StringUtil.isEmpty(platform) || platform.equalsIgnoreCase("blackboard")) {
            LtiIcon icon = new LtiIcon();
            // The path comes from the localization key attribute if present, else from the first
            // child's text; trimming removes whitespace left by indented XML.
            icon.path = getLocalizedElementText(e, null);
            if (icon.path != null) {
                icon.path = icon.path.trim();
            }
            icon.style = e.getAttribute("style");
            return icon;
        }
        return null;
    }

    /**
     * Scans direct element children of the icons element in order; a missing element gives an
     * empty list.
     */
    private List<LtiIcon> parseIconList(Element iconList) {
        List<LtiIcon> ltiIcons = new ArrayList<LtiIcon>();
        if (iconList == null) {
            return ltiIcons;
        }
        NodeList icons = iconList.getChildNodes();
        for (int i = 0; i < icons.getLength(); ++i) {
            Node n = icons.item(i);
            if (n instanceof Element) {
                LtiIcon icon = parseIcon((Element) n);
                if (icon != null) {
                    ltiIcons.add(icon);
                }
            }
        }
        return ltiIcons;
    }

    /**
     * Read Content Handler Definitions from DOM
     */
    private void readContentHandlerDefs(LtiParseContext parseContext, Element handlersElement, ProxyToolDef proxyDef,
                                        Vector<ValidationWarning> warnings) {
        // no handlers
        if (handlersElement == null) {
            // A handler set without a handlers element adds no content handlers and no warnings.
            return;
        }

        // initialize
        NodeList handlerList = handlersElement.getElementsByTagName(
                LTIMapping.getMappedTerm(parseContext.termMapping, "content-handler"));

        // for each handler
        for (int i = 0; i < handlerList.getLength(); i++) {
            // Per-handler values start null and are filled only from actions and icons this
            // handler declares, so nothing carries over from the previous iteration.
            String actionCreate = null;
            String actionModify = null;
            String actionRemove = null;
            String actionView = null;
            String actionViewAttempt = null;
            String iconList = null;
            String iconToolbar = null;
            String actionContentCopied = null;
            String actionContentExported = null;
            String actionContentImported = null;
            String actionContentDeleted = null;
            // Copying is allowed unless the profile explicitly says false.
            boolean canCopy = true;
            //List of warnings: will use to decide which handlers will be later installed and which should be skipped
            List<ValidationWarning> chWarnings = new ArrayList<ValidationWarning>();

            // getElementsByTagName matched content-handler elements at any depth below
            // handlersElement, not only direct children, and DOM returns only elements for it, so
            // this cast holds for every item.
            Element handlerElem = (Element) handlerList.item(i);
            String handlerName = getLocalizedElementText(handlerElem, "name");
            // The handle is later used by addContentHandlers to detect clashes with handlers
            // already installed.
            String handlerHandle = XmlUtil.getValueElementValue(handlerElem, "handle");

            Element actionsElem = XmlUtil.getFirstNamedElement(handlerElem,
                    LTIMapping.getMappedTerm(parseContext.termMapping, "http-actions"));
            // Content-handler actions are translated with the content type map, not the system or
            // menu-link one.
            List<LtiAction> actions = parseActionList(parseContext, parseContext.contentNewToOldTypeMap, actionsElem);
            // Each recognized type stores its full path; if a type appears twice, the later action
            // wins. Unrecognized types are logged and otherwise ignored, without adding a warning.
            for (LtiAction action : actions) {
                if (action.type.equals("create")) {
                    actionCreate = action.getFullPath();
                } else if (action.type.equals("modify")) {
                    actionModify = action.getFullPath();
                } else if (action.type.equals("remove")) {
                    actionRemove = action.getFullPath();
                } else if (action.type.equals("view")) {
                    actionView = action.getFullPath();
                } else if (action.type.equals("viewattempt")) {
                    actionViewAttempt = action.getFullPath();
                } else if (action.type.equals("content-copied")) {
                    actionContentCopied = action.getFullPath();
                } else if (action.type.equals("content-exported")) {
                    actionContentExported = action.getFullPath();
                } else if (action.type.equals("content-imported")) {
                    actionContentImported = action.getFullPath();
                } else if (action.type.equals("content-deleted")) {
                    actionContentDeleted = action.getFullPath();
                } else {
                    LOG.logError("Unsupported content-handler action " + action);
                }
            }

            // get the types
            Element typesElem = XmlUtil.getFirstNamedElement(handlerElem, "types");
            // Invalid type entries add warnings to chWarnings, and that list later decides whether
            // this handler is kept.
            List<ContentHandlerType> handlerTypes = readContentHandlerTypes(typesElem, chWarnings);

            Element iconsElem = XmlUtil.getFirstNamedElement(handlerElem, "icons");
            // The last icon without a style becomes the default, and the last "listitem" and
            // "toolbar" icons fill their slots. Either slot left empty falls back to the default.
            // For example, one unstyled icon plus one "toolbar" icon gives the toolbar slot its
            // own path and the list slot the unstyled path.
            List<LtiIcon> icons = parseIconList(iconsElem);
            if (icons != null) {
                String defaultIcon = null;
                for (LtiIcon icon : icons) {
                    if (StringUtil.isEmpty(icon.style)) {
                        defaultIcon = icon.path;
                    } else if (icon.style.equals("listitem")) {
                        iconList = icon.path;
                    } else if (icon.style.equals("toolbar")) {
                        iconToolbar = icon.path;
                    }
                }
                if (StringUtil.isEmpty(iconList)) {
                    iconList = defaultIcon;
                }
                if (StringUtil.isEmpty(iconToolbar)) {
                    iconToolbar = defaultIcon;
                }
            }

            // determine if can copy
            String strCanCopy = getRawValue(XmlUtil.getFirstNamedElement(handlerElem, "can-copy"), null);
            // A missing can-copy element reads as null, and values such as "TRUE" or "yes" still
            // allow copying; only "false", in any letter case, disables it.
            canCopy = !"false".equalsIgnoreCase(strCanCopy);

            // create new content handler
            ContentHandler contentHandler = new ContentHandler();
            contentHandler.setName(handlerName);
            contentHandler.setHandle(handlerHandle);
            // Handlers built here start unavailable.
            contentHandler.setAvailable(false);
            contentHandler.canCopy(canCopy);

            // Each raw path goes through ProxyToolUtil.getNavigationUri with the definition, an
            // entry name and this handler. The final argument is false for these six calls, whose
            // results are stored on the handler below.
            String cookedCreate = ProxyToolUtil.getInstance().getNavigationUri(proxyDef, "create", actionCreate, null, contentHandler, false);
            String cookedModify = ProxyToolUtil.getInstance().getNavigationUri(proxyDef, "modify", actionModify, null, contentHandler, false);
            String cookedRemove = ProxyToolUtil.getInstance().getNavigationUri(proxyDef, "remove", actionRemove, null, contentHandler, false);
            String cookedIconList = ProxyToolUtil.getInstance().getNavigationUri(proxyDef, "icon-iconList", iconList, null, contentHandler, false);
            String cookedIconToolbar = ProxyToolUtil.getInstance().getNavigationUri(proxyDef, "icon-iconToolbar", iconToolbar, null, contentHandler, false);
            String cookedView = ProxyToolUtil.getInstance().getNavigationUri(proxyDef, "view", actionView, null, contentHandler, false);

            // Cooked paths based on these actions are currently unused - intentionally not saving them anywhere yet.
            ProxyToolUtil.getInstance().getNavigationUri(proxyDef, "viewattempt", actionViewAttempt, null, contentHandler, true);
            ProxyToolUtil.getInstance().getNavigationUri(proxyDef, "content-copied", actionContentCopied, null, contentHandler, true);
            ProxyToolUtil.getInstance().getNavigationUri(proxyDef, "content-exported", actionContentExported, null, contentHandler, true);
            ProxyToolUtil.getInstance().getNavigationUri(proxyDef, "content-imported", actionContentImported, null, contentHandler, true);
            ProxyToolUtil.getInstance().getNavigationUri(proxyDef, "content-deleted", actionContentDeleted, null, contentHandler, true);

            // populate handler
            contentHandler.setHttpActionCreate(PackageInstaller.formatContentHref(cookedCreate));
            contentHandler.setHttpActionModify(PackageInstaller.formatContentHref(cookedModify));
            contentHandler.setHttpActionRemove(PackageInstaller.formatContentHref(cookedRemove));
            contentHandler.setHttpActionView(PackageInstaller.formatContentHref(cookedView));
            contentHandler.setIconList(cookedIconList);
            contentHandler.setIconToolbar(cookedIconToolbar);
            contentHandler.setTypes(handlerTypes);

            // Validation warnings are merged with the type warnings. The handler is added to the
            // definition only when the combined list is empty. Otherwise its warnings go to the
            // caller's list and the handler is dropped, while later handlers are still processed.
            contentHandler.validate();
            chWarnings.addAll(contentHandler.getValidationWarnings());

            if (chWarnings.isEmpty()) {
                proxyDef.addContentHandler(contentHandler);
            } else {
                warnings.addAll(chWarnings);
            }
        }
    }


    /**
     * Read Content Handler types from DOM
     */
    private List<ContentHandlerType> readContentHandlerTypes(Element typesElem, List<ValidationWarning> chWarnings) {
        // fill this list
        List<ContentHandlerType> result = new ArrayList<ContentHandlerType>();

        // parse XML
        if (typesElem != null) {
            // Matches type elements at any depth under typesElem. Each needs an action-type value
            // naming a ContentHandlerType.ActionType constant, and may give a create-text value
            // naming a CreateText constant.
            NodeList typeList = typesElem.getElementsByTagName("type");

            // for each type
            for (int i = 0; i < typeList.getLength(); i++) {
                Element typeElem = (Element) typeList.item(i);
                ContentHandlerType.ActionType actionType = null;
                ContentHandlerType.CreateText createText = null;
                
                String handlerAction =
                        XmlUtil.getValueElementValue(
                                typeElem,
                                "action-type"
                        );
                String handlerCreateText =
                        XmlUtil.getValueElementValue(
                                typeElem,
                                "create-text"
                        );
                // A missing create-text is treated as CreateText.none rather than as an error.
                if (StringUtil.isEmpty(handlerCreateText)) {
                    handlerCreateText = ContentHandlerType.CreateText.none.name();
                }
                try {
                    // Enum valueOf throws IllegalArgumentException for an unknown name and
                    // NullPointerException for a null one, so both a wrong and a missing
                    // action-type end in this catch.
                    actionType = ContentHandlerType.ActionType.valueOf(handlerAction);
                } catch (Exception e) {
                    //Invalid value for this field: record a warning; the current type is skipped.
                    BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("plugin");
                    // Warning texts come from the "plugin" resource bundle, with the offending
                    // value as the message argument.
                    chWarnings.add(new ValidationWarning(
                            bundle.getString("content.warning.handle"),
                            bundle.getString("content.warning.type.action", new String[]{handlerAction})));
                }
                try {
                    createText = ContentHandlerType.CreateText.valueOf(handlerCreateText);
                } catch (Exception e) {
                    //Invalid value for this field: record a warning; the current type is skipped.
                    BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("plugin");
                    chWarnings.add(new ValidationWarning(
                            bundle.getString("content.warning.handle"),
                            bundle.getString("content.warning.type.createText", new String[]{handlerCreateText})));
                }

                // Type instance is created and added to the result list only if both fields are valid.
                if ((actionType != null) && (createText != null)) {
                    result.add(new ContentHandlerType(actionType, createText));
                }

            }
        }

        // we should have at least one type
        if (result.isEmpty()) {
            // When no type survived, including when there is no types element, a default more/add
            // type is supplied so the handler always has at least one type. This does not clear
            // warnings already recorded, so a handler whose only type was invalid is still
            // rejected by readContentHandlerDefs.
            result.add(
                    new ContentHandlerType(ContentHandlerType.ActionType.more, ContentHandlerType.CreateText.add)
            );
        }

        // done
        return result;
    }

    /**
     * Maps an LTI category to a link type using only the part before the first dot. For
     * "communication.forum", "communication" is looked up in LTIMapping.getLtiToBbCategoryMap(); a
     * mapped key returns its value. An unmapped key returns the whole original string
     * "communication.forum", not the prefix, and readMenuLinkDefs then handles it like any other
     * type name. An empty or null category gives "tool".
     */
    private String resolveLinkTypeFromLtiCategory(String ltiCategory) {
        if (StringUtil.isEmpty(ltiCategory)) {
            return "tool";
        }

        String topLevel = ltiCategory;
        if (topLevel.indexOf('.') != -1) {
            String[] parts = ltiCategory.split("\\.");
            topLevel = parts[0];
        }

        String ourCategory = LTIMapping.getLtiToBbCategoryMap().get(topLevel);
        if (ourCategory != null) {
            return ourCategory;
        }

        return ltiCategory;
    }

    /**
     * Read Menu Link Definitions from DOM
     */
    private void readMenuLinkDefs(
            LtiParseContext parseContext,
            NodeList linksList,
            ProxyToolDef proxyDef,
            NavigationApplication app,
            Vector<ValidationWarning> warnings) {

        // no links
        if (linksList == null) {
            return;
        }

        // for each link
        for (int i = 0; i < linksList.getLength(); i++) {
            // Per-link state is reset on each iteration; linkType stays null unless a category
            // sets it.
            String href = null;
            String iconList = null;
            String linkType = null;
            Element linkElem = (Element) linksList.item(i);

            // Among direct element children of the version's category-choice element, one without
            // a platform attribute supplies an LTI category, and one with platform "blackboard"
            // supplies the link type directly. Other platforms are ignored, and when an entry
            // repeats, the last one wins.
            Element categories = XmlUtil.getFirstNamedElement(linkElem, LTIMapping.getMappedTerm(parseContext.termMapping, "category-choice"));
            NodeList allCategories = categories != null ? categories.getChildNodes() : null;
            String ltiCategory = null;
            for (int catIndex = 0; allCategories != null && catIndex < allCategories.getLength(); ++catIndex) {
                Node n = allCategories.item(catIndex);
                if (n instanceof Element) {
                    Element e = (Element) n;
                    String platform = getRawValue(e, "platform");
                    if (StringUtil.isEmpty(platform)) {
                        ltiCategory = getRawValue(e, null);
                    } else if ("blackboard".equals(platform)) {
                        linkType = getRawValue(e, null);
                    }
                }
            }
            // A platform-specific link type takes precedence; the LTI category is consulted only
            // when none was given, and having no categories at all yields "tool".
            if (linkType == null) {
                linkType = resolveLinkTypeFromLtiCategory(ltiCategory);
            }


            Element httpActions = XmlUtil.getFirstNamedElement(
                    linkElem, 
                    LTIMapping.getMappedTerm(parseContext.termMapping, "http-actions"));
            String description = getLocalizedElementText(linkElem, "description");
            String name = getLocalizedElementText(linkElem, "name");

            // Menu-link actions are translated with the menu-link type map.
            List<LtiAction> actions = parseActionList(parseContext, parseContext.menuLinkNewToOldTypeMap, httpActions);
            String unrecognizedAction = null;
            // A "menu-view" action sets href; any other type is logged and its path remembered,
            // the last one winning.
            for (LtiAction action : actions) {
                if (action.type.equals("menu-view")) {
                    href = action.getFullPath();
                } else {
                    unrecognizedAction = action.getFullPath();
                    LOG.logError("Unsupported action type '" + action.type + "' for menu-link '" + name + "'");
                }
            }


            // With no menu-view action, the last unrecognized action's path is used instead. With
            // no actions at all, the link gets a warning and is skipped, and processing continues
            // with the next link.
            if (href == null) {
                href = unrecognizedAction;
            }
            if (href == null) {
                warnings.add(new ValidationWarning("No action found for menu-link '" + name + "'"));
                continue;
            }

            Element iconsElem = XmlUtil.getFirstNamedElement(linkElem, "icons");
            // Same icon rules as for content handlers, but only the list icon is used: the last
            // "listitem" icon, else the last unstyled one. Toolbar icons are ignored here.
            List<LtiIcon> icons = parseIconList(iconsElem);
            if (icons != null) {
                String defaultIcon = null;
                for (LtiIcon icon : icons) {
                    if (StringUtil.isEmpty(icon.style)) {
                        defaultIcon = icon.path;
                    } else if (icon.style.equals("listitem")) {
                        iconList = icon.path;
                    }
                }
                if (StringUtil.isEmpty(iconList)) {
                    iconList = defaultIcon;
                }
            }

            // Each supported link type fixes the navigation family, subgroup, navigation and
            // component type, enable mask and entitlement. course_tool, tool and communication
            // wrap href with formatCourseHref, and group_tool with formatGroupHref; system_tool
            // and user_tool keep href as read. The tool and communication branches set identical
            // values.
            String family, subGroup;
            NavigationType navType;
            ComponentType componentType;
            String entitlementUid;
            Mask mask;
            if ("course_tool".equals(linkType)) {
                family = "0";
                subGroup = NavigationItemSubgroup.CourseCpCourseTools.getSubgroup();
                navType = NavigationType.COURSE;
                componentType = ComponentType.CP_ENTRY;
                entitlementUid = CourseEntitlement.VIEW_COURSE_CONTROL_PANEL.getEntitlementUid();
                mask = new Mask(3);
                href = PackageInstaller.formatCourseHref(href);
            } else if ("system_tool".equals(linkType)) {
                family = "admin_main";
                subGroup = NavigationItemSubgroup.AdminToolsAndUtilities.getSubgroup();
                navType = NavigationType.SYSTEM;
                componentType = ComponentType.ADMIN_ENTRY;
                mask = new Mask(1);
                entitlementUid = "system.admin.VIEW";
            } else if ("user_tool".equals(linkType)) {
                family = "0";
                subGroup = "";
                navType = NavigationType.SYSTEM;
                componentType = ComponentType.SYSTEM_ENTRY;
                mask = new Mask(1);
                entitlementUid = "system.generic.VIEW";
            } else if ("tool".equals(linkType)) {
                family = "course_tools_area";
                subGroup = "";
                navType = NavigationType.COURSE;
                componentType = ComponentType.COURSE_ENTRY;
                href = PackageInstaller.formatCourseHref(href);
                mask = new Mask(3);
                entitlementUid = "course.tools.VIEW";
            } else if ("communication".equals(linkType)) {
                family = "course_tools_area";
                subGroup = "";
                navType = NavigationType.COURSE;
                componentType = ComponentType.COURSE_ENTRY;
                href = PackageInstaller.formatCourseHref(href);
                mask = new Mask(3);
                entitlementUid = "course.tools.VIEW";
            } else if ("group_tool".equals(linkType)) {
                family = "agroup";
                subGroup = "";
                navType = NavigationType.GROUP;
                componentType = ComponentType.CHILD;
                href = PackageInstaller.formatGroupHref(href);
                mask = new Mask(3);
                entitlementUid = "course.VIEW";
            } else {
                // invalid link type
                BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("plugin");
                String errMsg = bundle.getString("navigation.message.invalid", new Object[]{name, linkType});
                String errMsg2 = bundle.getString("navigation.warning.link");
                ValidationWarning warn = new ValidationWarning(errMsg, errMsg2);
                warnings.add(warn);
                return;
            }
            // Handles are numbered from the link's position in the node list, starting at 1: the
            // first menu-link gives application name + "-nav-1". Links skipped earlier still use
            // up their number, so each handle keeps its document position.
            String handle = app.getApplication() + "-nav-" + (i + 1);
            NavigationItem navigationItem = new NavigationItem();
            navigationItem.setInternalHandle(handle);
            navigationItem.setLabel(name);
            navigationItem.setApplication(app.getApplication());
            navigationItem.setFamily(family);
            navigationItem.setSubGroup(subGroup);
            navigationItem.setDescription(description);
            navigationItem.setNavigationType(navType);
            navigationItem.setComponentType(componentType);
            navigationItem.setIsEnabledMask(mask);
            navigationItem.setEntitlementUid(entitlementUid);

            // The "href-" and "icon-" keys use the zero-based index while the handle is one-based.
            // Here the navigation item, not a content handler, is passed to getNavigationUri.
            String cookedHref = ProxyToolUtil.getInstance().getNavigationUri(proxyDef, "href-" + i, href, navigationItem, null, false);
            String cookedSrc = ProxyToolUtil.getInstance().getNavigationUri(proxyDef, "icon-" + i, iconList, navigationItem, null, false);
            navigationItem.setHref(cookedHref);
            navigationItem.setSrc(cookedSrc);            

            // validate reports problems by throwing ValidationException. Its warnings go to the
            // shared list and the item is not added, while the loop moves on to the next link.
            try {
                navigationItem.validate();
                proxyDef.addNavigationLink(navigationItem);
            } catch (ValidationException ve) {
                Vector<ValidationWarning> nlWarnings = ve.getWarnings();
                warnings.addAll(nlWarnings);
            }
        }
    }
    /**
     * Namespace of the localization key attribute read by getLocalizedElementText.
     */
    private static final String LOCALIZATION_NS = "http://www.ims.org/lti/localization";

    /**
     * Get the localized text value of a particular property. If a localization
     * key is present, return that key itself with no further processing.
     * 
     * @return the text of this element, taking into account localization attributes
     */
    private String getLocalizedElementText(Element parentElement, 
            String elementName) {
        // A null elementName means reading the parent element itself, which parseIcon relies on
        // for icon text.
        Element element = elementName == null ? parentElement : 
                XmlUtil.getFirstNamedElement(parentElement, elementName);
        if (element == null) {
            return null;
        }
        
        // getAttributeNS returns an empty string when the attribute is absent, so the empty check
        // falls back to the element's first-child text. A present key is returned unresolved: a
        // name element carrying a key attribute yields the key, not its text.
        String text = element.getAttributeNS(LOCALIZATION_NS, "key");
        if(StringUtil.isEmpty(text)) {
            text = getRawValue(element, null);
        }
        
        return text;
    }

    /**
     * Reads handlers from the links element into the definition, then checks every handler now on
     * the definition against the plug-in manager. A handle that is already installed passes only
     * when the installed handler's proxy tool id equals this definition's pk1. A null or different
     * id adds a validation error, and the handlers stay on the definition either way.
     */
    private void addContentHandlers(LtiParseContext parseContext, ProxyToolDef def, Element allHandlers, Vector<ValidationWarning> warnings) {
        if (allHandlers == null) {
            return;
        }

        readContentHandlerDefs(parseContext, allHandlers, def, warnings);

        PlugInManager pluginMgr = PlugInManagerFactory.getInstance();
        List<ContentHandler> pkgContentHandlers = def.getContentHandlers();
        ContentHandler existingHandler = null;
        String handle = null;
        if (pkgContentHandlers != null) {
            for (ContentHandler prospectiveHandler : pkgContentHandlers) {
                handle = prospectiveHandler.getHandle();

                //
                // If a content handler with the same handle is already installed, make sure
                // it's the current plugin being over-written.
                //
                existingHandler = pluginMgr.getContentHandler(handle);
                if (existingHandler != null) {
                    Id existingPtId = existingHandler.getProxyToolId();
                    if (existingPtId == null || !existingPtId.equals(def.getPk1())) {
                        def.addValidationError("Content handler " + handle +
                                               " is already served by another application");
                    }
                }
            }
        }
    }

    /**
     * Takes the links element. Content handlers are read first, then menu-link elements at any
     * depth under it; without menu links, no navigation application is created or added.
     */
    private void addLinks(LtiParseContext parseContext, ProxyToolDef def, Element allLinks, NavigationApplicationDbLoader appLoader, Vector<ValidationWarning> warnings) {
        if (allLinks == null) {
            return;
        }

        addContentHandlers(parseContext, def, allLinks, warnings);
        NodeList menuLinks = allLinks.getElementsByTagName(LTIMapping.getMappedTerm(parseContext.termMapping, "menu-link"));
        if (menuLinks == null || menuLinks.getLength() <= 0) {
            return;
        }

        // There is apparently a new NavigationApplication for every set of links, with the following
        // very proxy tool specific name.
        NavigationApplication app = null;
        // The application name is built from the vendor and program ids, so parseVendor and
        // parseToolInfo must already have run. An application already stored under that name is
        // reused when the loader returns it, and any exception from the load falls back to a new
        // one.
        String application = ProxyToolUtil.getInstance().buildDefaultProxyToolApplicationName(def.getVendorId(), def.getProgramId());
        try {
            app = appLoader.loadByApplication(application);
        } catch (Exception ignore) {
            app = new NavigationApplication();
        }
        // Name and label are set to the program id even for a loaded application.
        app.setName(def.getProgramId());
        app.setLabel(def.getProgramId());
        app.setApplication(application);

        // Add this application to our Proxy Tool Def object.
        def.addApplication(app);

        // read all the menu link definitions
        readMenuLinkDefs(parseContext, menuLinks, def, app, warnings);

        //Set parameters for the application for which we have navigation items.
        boolean isCourseTool = false;
        boolean isSystemTool = false;
        boolean isGroupTool = false;
        boolean isOrgTool = false;
        // Flags come only from links whose application equals this one. A course-tools subgroup
        // link marks the application as both course and org tool, an admin-tools subgroup link as
        // system tool, and an "agroup" family link as group tool. user_tool, tool and
        // communication links set no flag.
        Iterator<NavigationItem> navlinks = def.getNavigationLinks().iterator();
        if (null != navlinks) {
            while (navlinks.hasNext()) {
                NavigationItem ni = navlinks.next();
                if (!ni.getApplication().equals(app.getApplication())) {
                    continue;
                }
                if (null != ni.getSubGroup()) {
                    if (ni.getSubGroup().equals(NavigationItemSubgroup.CourseCpCourseTools.getSubgroup())) {
                        isCourseTool = true;
                        isOrgTool = true;
                        continue;
                    } else if (ni.getSubGroup().equals(NavigationItemSubgroup.AdminToolsAndUtilities.getSubgroup())) {
                        isSystemTool = true;
                        continue;
                    }
                }
                if (null != ni.getFamily() && ni.getFamily().equals("agroup")) {
                    isGroupTool = true;
                }
            }
            app.setIsCourseTool(isCourseTool);
            app.setIsEnabledMask(new Mask(-1));
            app.setProxyToolId(def.getPk1());
            app.setIsCourseTool(isCourseTool);
            app.setIsGroupTool(isGroupTool);
            app.setIsOrgTool(isOrgTool);
            app.setIsSystemTool(isSystemTool);
        }
    }

    /**
     * A missing vendor element records a validation error instead of throwing, so parsing
     * continues and the definition is returned carrying the error. code and url are read as
     * first-child text of their elements.
     */
    private void parseVendor(ProxyToolDef def, Element el) {
        if (el == null) {
            def.addValidationError("Missing <vendor> element");
            return;
        }
        def.setVendorId(getFirstValue(el, "code", null));
        def.setVendorUrl(getFirstValue(el, "url", null));
    }

    /**
     * Same pattern for tool info. The code becomes the program id, which addLinks combines with
     * the vendor id to name the navigation application.
     */
    private void parseToolInfo(ProxyToolDef def, Element el) {
        if (el == null) {
            def.addValidationError("Missing <tool-info> element");
            return;
        }

        def.setProgramId(getFirstValue(el, "code", null));
        def.setVersion(getFirstValue(el, "version", null));
        def.setDescription(getFirstValue(el, "description", null));
    }

    /**
     * Reads the contact email, the security profile and the base URLs, skipping each optional part
     * that is absent; only a missing tool-instance element adds a validation error.
     */
    private void parseToolInstance(LtiParseContext parseContext, ProxyToolDef def, Element el) {
        if( el == null ) {
            def.addValidationError("Missing <tool-instance> element");
            return;
        }

        Element contact = XmlUtil.getFirstNamedElement(el, "contact");
        if( contact != null ) {
            def.setContactInformation(getFirstValue(contact, "email", null));
        }

        Element securityProfile = XmlUtil.getFirstNamedElement(el, "security-profile");
        if( securityProfile != null ) {
            parseSecurityProfile(def, securityProfile);
        }

        Element baseUrls = XmlUtil.getFirstNamedElement(el, LTIMapping.getMappedTerm(parseContext.termMapping, "base-urls"));
        if( baseUrls != null) {
            // base-url elements are found at any depth under the base-urls element and dispatched
            // on their type attribute. A repeated type overwrites the earlier value, and an
            // unknown type is only logged.
            NodeList nodeList = baseUrls.getElementsByTagName(LTIMapping.getMappedTerm(parseContext.termMapping, "base-url"));
            if( nodeList != null ) {
                for(int i=0; i < nodeList.getLength(); ++i) {
                    Element baseUrl = (Element)nodeList.item(i);
                    String type = baseUrl.getAttribute("type");
                    if( "http".equals(type) ) {
                        def.setBaseUrl(getRawValue(baseUrl, null));
                    } else if( "https".equals(type) ) {
                        def.setSslBaseUrl(getRawValue(baseUrl, null));
                    } else if( "icon-http".equals(type) ) {
                        def.setIconBaseUrl(getRawValue(baseUrl, null));
                    } else if( "icon-https".equals(type) ) {
                        def.setIconSslBaseUrl(getRawValue(baseUrl, null));
                    } else if( "server-to-server".equals(type) ) {
                        def.setServerToServerBaseUrl(getRawValue(baseUrl, null));
                    } else {
                        LOG.logError("Unknown base-url type: '" + type + "' with value '" + getRawValue(baseUrl, null) + "'");
                    }
                }
            }
        }
    }

    /**
     * Each value is the first-child text of the first matching element, or null when XmlUtil finds
     * no such element.
     */
    private void parseSecurityProfile(ProxyToolDef def, Element securityProfile) {
        def.setDigestAlgorithm(getFirstValue(securityProfile, "digest-algorithm", null));
        def.setOutboundMessageSecurity(getFirstValue(securityProfile, "outbound-message-security", null));
        def.setOutboundWebserviceSecurity(getFirstValue(securityProfile, "outbound-webservice-security", null));
    }

    /**
     * Per-parse lookup tables chosen from the LTI version. They stay null for a 2.0-July08 profile
     * or one with no version, and are still passed as they are to LTIMapping.getMappedTerm and the
     * action parsers.
     */
    private static class LtiParseContext {
        public Map<String, String> contentNewToOldTypeMap = null;
        public Map<String, String> systemNewToOldTypeMap = null;
        public Map<String, String> menuLinkNewToOldTypeMap = null;
        public Map<String, String> termMapping = null;
    }

    /**
     * Returns null when the string fails the text screen, when the root element is neither
     * tool-profile nor tool_profile, or when any exception occurs; the exception is logged with
     * the full descriptor. Otherwise the definition is returned even if problems were found, and
     * those appear as its validation errors.
     */
    public ProxyToolDef parseDescription(String desc) {

        ProxyToolDef def = null;

        if (!feelsLikeProxyTool(desc)) {
            return null;
        }

        try {
            // The loader is obtained through the current context's virtual installation; if any
            // step of getting it throws, the catch below returns null.
            VirtualInstallation _vi = ContextManagerFactory.getInstance().getContext().getVirtualInstallation();
            BbPersistenceManager bbpm = BbPersistenceManager.getInstance(_vi);
            NavigationApplicationDbLoader appLoader;
            appLoader = (NavigationApplicationDbLoader) bbpm.getLoader("NavigationApplicationDbLoader");

            InputSource is = new InputSource(new StringReader(desc));
            // Parsing happens only after the text screen, and malformed XML throws into the catch.
            Document doc = NonValidatingDOMParser.doParse(is);
            def = new ProxyToolDef();
            // The raw text is kept on the definition alongside the parsed values.
            def.setRawDescriptor(desc);

            Element rootElem = doc.getDocumentElement();
            if (rootElem == null || rootElem.getNodeName() == null ||
                    (!rootElem.getNodeName().equals("tool-profile") && !rootElem.getNodeName().equals("tool_profile"))) {
                return null;
            }

            // The version may be given as either ltiVersion or lti_version. getRawValue returns an
            // empty string for a missing attribute, hence the isEmpty test before the fallback.
            String ltiVersion = getRawValue(rootElem, "ltiVersion");
            if (StringUtil.isEmpty(ltiVersion)) {
                ltiVersion = getRawValue(rootElem, "lti_version");
            }
            LtiParseContext parseContext = new LtiParseContext();
            // A missing version records 2.0-July08 and leaves the tables null, and an explicit
            // 2.0-July08 also leaves them null. Any other value is recorded as given but parsed
            // with the 2.0-July09 tables, with a logged warning unless it is exactly 2.0-July09.
            if (StringUtil.notEmpty(ltiVersion)) {
                def.setLtiVersion(ltiVersion);
                if (!ltiVersion.equals("2.0-July08")) {
                    if (!ltiVersion.equals("2.0-July09")) {
                        LOG.logWarning("Processing a tool profile of version " + ltiVersion +
                                " which is not explicitly supported - assuming " + "2.0-July09" +
                                " but if these two are incompatible then expect errors.");
                    }
                    parseContext.termMapping = LTIMapping.lookupToolProfileRemapTable("2.0-July09");
                    parseContext.systemNewToOldTypeMap = LTIMapping.lookupNewTo90MesssageTypeTable("2.0-July09", "system");
                    parseContext.contentNewToOldTypeMap = LTIMapping.lookupNewTo90MesssageTypeTable("2.0-July09", "content");
                    parseContext.menuLinkNewToOldTypeMap = LTIMapping.lookupNewTo90MesssageTypeTable("2.0-July09", "menuLink");
                }
            } else {
                def.setLtiVersion("2.0-July08");
            }

            // Order matters here. Vendor and tool info set the vendor and program ids before
            // setValuesFromDb runs and before addLinks builds the application name from them, and
            // the top-level http-actions are read before links.
            Element el = XmlUtil.getFirstNamedElement(rootElem, LTIMapping.getMappedTerm(parseContext.termMapping, "vendor"));
            parseVendor(def, el);
            el = XmlUtil.getFirstNamedElement(rootElem, LTIMapping.getMappedTerm(parseContext.termMapping, "tool-info"));
            parseToolInfo(def, el);
            def.setValuesFromDb();
            el = XmlUtil.getFirstNamedElement(rootElem, LTIMapping.getMappedTerm(parseContext.termMapping, "tool-instance"));
            parseToolInstance(parseContext, def, el);
            def.parseRequiredWebservices(rootElem);
            el = XmlUtil.getFirstNamedElement(rootElem, LTIMapping.getMappedTerm(parseContext.termMapping, "http-actions"));
            addHttpActions(parseContext, def, el);

            // Read in links and menu links.
            Vector<ValidationWarning> warnings = new Vector<ValidationWarning>();
            // The links element is looked up by its literal name, not through the term mapping,
            // whatever the version.
            el = XmlUtil.getFirstNamedElement(rootElem, "links");
            addLinks(parseContext, def, el, appLoader, warnings);
            
            // An optional requested_guid attribute on the root sets the definition's GUID; an
            // absent attribute reads as empty and is ignored.
            String requestedGuid = getRawValue(rootElem, "requested_guid"); 
            if( StringUtil.notEmpty(requestedGuid) ) {
            	def.setOurGuid(requestedGuid);
            }

            // Warnings gathered from content handlers and menu links are added as text validation
            // errors, so they end up in the definition's error list.
            if ((warnings != null) && (warnings.size() > 0)) {
                for (ValidationWarning warn : warnings) {
                    def.addValidationError(warn.toString());
                }
            }

            return def;
        } catch (Exception e) {
            LOG.logError("Failed to install tool from '" + desc + "'", e);
            return null;
        }
    }

    /**
     * Delegates installation of a parsed definition to the proxy tool manager and returns its
     * result unchanged.
     */
    public String installTool(ProxyToolDef def) {
        return ProxyToolManagerFactory.getInstance().installTool(def);
    }
}
