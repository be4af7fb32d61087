package au.net.fenvivik.projo.prefs;

/**
 * Adds its configuration to a store builder, see {@link ProjoStoreBuilder#addModule(ProjoBuilderModule)}.
 */
public interface ProjoBuilderModule
{
	void configure(ProjoStoreBuilder builder);
}
