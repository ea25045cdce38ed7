package nxm.sys.inc;

import java.io.Serializable;
import java.util.Map;

import nxm.sys.lib.Table;

/**
 * Functional interface for named value retrieval.
 * @param <V>
 */
@FunctionalInterface
public interface KeyValuePair<V> extends Serializable {
  /**
	 * Return the value associated with the lambda expression.
	 * <p>
	 * The name of the argument to the lambda expression is the key name. This allows the formal parameter name to represent the key name as opposed to requiring a
	 * duplication of information.
	 * <p>
	 * @param arg Ignored; its name in the lambda is used as the key.
	 * @return The data value to be assigned.
	 */
	V value(Void arg);

	/**
	 * Return a {@link Map.Entry} mapping.
	 * <p>
	 * This is not intended for use by end-users.
	 * @return A KVP mapping to {@link Map.Entry} support
	 */
	@InternalUseOnly
	default Map.Entry<String, V> toMapEntry() {
		// The result is cached per lambda instance, so value() runs only once for each pair.
		return KeyValuePairSupport.toMapEntry(this);
	}

	/**
	 * Return a {@link MapKBT} (table) mapping.
	 * <p>
	 * This is not intended for use by end-users.
	 * @param kvPairs Zero or more mappings for conversion.
	 * @return A KVP mapping to {@link MapKBT} (table) support
	 */
	@InternalUseOnly
	static MapKBT toMap(KeyValuePair<?>... kvPairs) {
		// Later pairs with the same key replace earlier ones in the map.
		return KeyValuePairSupport.toMap(kvPairs);
	}

	/**
	 * Return a {@link MapKBT} (table) mapping.
	 * <p>
	 * This is not intended for use by end-users.
	 * @param kvPairs Zero or more mappings for conversion.
	 * @return A KVP mapping to {@link MapKBT} (table) support
	 */
	@InternalUseOnly
	static MapKBT toMap(Iterable<KeyValuePair<?>> kvPairs) {
		return KeyValuePairSupport.toMap(kvPairs);
	}

	/**
	 * Return a {@link nxm.sys.lib.Table} mapping.
	 * <p>
	 * This is not intended for use by end-users.
	 * @param kvPairs Zero or more mappings for conversion.
	 * @return A KVP mapping to {@link nxm.sys.lib.Table} support
	 */
	@InternalUseOnly
	static Table toTable(KeyValuePair<?>... kvPairs) {
		// Keys are turned to upper case, so "abc" and "ABC" collide and the last one wins.
		return KeyValuePairSupport.toTable(kvPairs);
	}

	/**
	 * Return a {@link nxm.sys.lib.Table} mapping.
	 * <p>
	 * This is not intended for use by end-users.
	 * @param kvPairs Zero or more mappings for conversion.
	 * @return A KVP mapping to {@link nxm.sys.lib.Table} support
	 */
	@InternalUseOnly
	static Table toTable(Iterable<KeyValuePair<?>> kvPairs) {
		return KeyValuePairSupport.toTable(kvPairs);
	}
}
