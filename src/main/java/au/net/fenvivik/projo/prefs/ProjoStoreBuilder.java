/*
 * Collects transformers in one list per phase, seeding the DATATYPE phase with the standard path
 * transformer. Modules added through addModule get this builder and may change the lists, for
 * example through replaceTransformer. build flattens the lists into the order the store searches:
 * phases in enum order, and within a phase, insertion order.
 */
package au.net.fenvivik.projo.prefs;

import au.net.fenvivik.projo.prefs.transform.PathToStringTransformer;
import au.net.fenvivik.projo.prefs.transform.PreferenceTransformer;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Builds a {@link ProjoStore}, starting with the standard transformers.
 */
public class ProjoStoreBuilder
{
	/**
	 * EnumMap iterates in the enum's declaration order, which build relies on for phase order.
	 */
	private final Map<StandardTransformPhase, List<PreferenceTransformer<?, ?>>> transformers = new EnumMap<>(StandardTransformPhase.class);
	
	public ProjoStoreBuilder()
	{
		for (StandardTransformPhase phase : StandardTransformPhase.values())
			transformers.put(phase, new ArrayList<>());
		
		transformers.get(StandardTransformPhase.DATATYPE).add(new PathToStringTransformer());
	}
	
	public ProjoStoreBuilder addModule(ProjoBuilderModule module)
	{
		if (module == null)
			throw new NullPointerException("module == null");
		
		// The module works on this same builder, so calls it makes take effect before build.
		module.configure(this);
		return this;
	}
	
	/**
	 * Puts a transformer in place of the phase's transformers of the given class.
	 */
	public ProjoStoreBuilder replaceTransformer(Class<? extends PreferenceTransformer<?, ?>> type,
			PreferenceTransformer<?, ?> transformer, StandardTransformPhase phase)
	{
		if (type == null)
			throw new NullPointerException("type == null");
		if (transformer == null)
			throw new NullPointerException("transformer == null");
		if (phase == null)
			throw new NullPointerException("phase == null");
		
		List<PreferenceTransformer<?, ?>> phaseTransformers = transformers.get(phase);
		// isInstance also removes subclasses of the given class. The new transformer goes last in
		// the phase, and if nothing matched it is simply added.
		phaseTransformers.removeIf(type::isInstance);
		phaseTransformers.add(transformer);
		return this;
	}
	
	public ProjoStore build()
	{
		List<PreferenceTransformer<?, ?>> all = new ArrayList<>();
		for (List<PreferenceTransformer<?, ?>> phaseTransformers : transformers.values())
			all.addAll(phaseTransformers);
		
		return new ProjoStore(all);
	}
}
