/*
 * Gives every extension request the same KryoPool, created by the holder class on first use of
 * newInstance; the Extension argument is ignored.
 */
package blackboard.platform.serialization;

import blackboard.platform.extension.Extension;
import blackboard.platform.extension.ExtensionFactory;

public class KryoPoolFactory implements ExtensionFactory<KryoPool> {

    public KryoPool newInstance(Extension ext) throws Exception {
        return Holder.INSTANCE;
    }

    private static class Holder {
        public static final KryoPool INSTANCE = new KryoPool();
    }
}
