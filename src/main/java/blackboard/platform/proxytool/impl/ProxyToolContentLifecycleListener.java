/*
 * Before a content item is removed, notifies the proxy tool linked to the item's content handler.
 * The notification carries the tool's external id, which is extracted from the content body text;
 * a missing body is treated as empty text.
 */
package blackboard.platform.proxytool.impl;

import blackboard.base.FormattedText;
import blackboard.data.content.Content;
import blackboard.platform.content.event.AbstractContentLifecycleEventListener;
import blackboard.platform.plugin.ContentHandler;
import blackboard.platform.plugin.PlugInManagerFactory;
import blackboard.platform.proxytool.ContentBodyTextHelper;
import blackboard.platform.proxytool.ProxyToolManagerFactory;
import blackboard.platform.proxytool.ProxyToolUtil;
import blackboard.platform.proxytool.dao.ProxyTool;

/**
 * Send notification to the proxy tool when content is removed.
 */
public class ProxyToolContentLifecycleListener extends AbstractContentLifecycleEventListener {

    @Override
    public void beforeRemove(Content content) {
        ContentHandler cHandler = PlugInManagerFactory.getInstance().getContentHandler(content.getContentHandler());
        // The null check must come first so that getProxyToolId is never called on a missing
        // handler. Items not linked to a proxy tool are skipped.
        if (null == cHandler || !cHandler.getProxyToolId().isSet()) {
            return;
        }

        ProxyTool pt = ProxyToolManagerFactory.getInstance().loadToolById(cHandler.getProxyToolId());
        FormattedText body = content.getBody();
        ContentBodyTextHelper cbth = new ContentBodyTextHelper(body == null ? "" : body.getText());
        ProxyToolUtil.getInstance().sendContentDeleted(
            pt, cHandler.getHandle(), cHandler.getId(), content.getId(), content.getCourseId(), cbth.getExtId());
    }
}
