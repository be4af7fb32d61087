package au.net.fenvivik.projo.prefs;

/**
 * The phases in which a store applies its transformers, in order.
 */
public enum StandardTransformPhase
{
	/**
	 * Turns data types that a node can't hold into ones it can.
	 */
	DATATYPE
}
