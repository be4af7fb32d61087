/*
 * Adds TrueVFS path handling to a store builder by handing the builder to the transformer's own
 * registration step, and rejects a null builder first.
 */
package au.net.fenvivik.projo.prefs.truevfs;

import au.net.fenvivik.projo.prefs.ProjoBuilderModule;
import au.net.fenvivik.projo.prefs.ProjoStoreBuilder;

public class TrueVfsBuilderModule implements ProjoBuilderModule
{
    @Override
    public void configure(ProjoStoreBuilder builder)
    {
        if (builder == null)
            throw new NullPointerException("builder == null");
        
        TrueVfsPathToStringTransformer.configureBuilder(builder);
    }
}
