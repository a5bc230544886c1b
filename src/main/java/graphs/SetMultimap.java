package graphs;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * A set multimap used as a state graph: each key (a pattern) holds the set of values (targets) it
 * stands for. Equality is by content, so an unchanged graph compares equal to the last one.
 */
@EqualsAndHashCode
@ToString
public class SetMultimap<K, V> {
	private final Map<K, Set<V>> backing;

	public SetMultimap(Map<K, Set<V>> backing) {
		// The map is kept as given, not copied, so changes through either side show in the other.
		this.backing = backing;
	}

	public void put(K key, V value) {
		get(key).add(value);
	}

	public Set<K> keys() {
		return backing.keySet();
	}

	/** The live set of the key, created when missing. */
	public Set<V> get(K key) {
		// Even a read adds an empty set for a missing key. That changes size(), containsKey() and
		// equality with another graph.
		Set<V> values = backing.get(key);
		if (values == null) {
			values = new HashSet<V>();
			backing.put(key, values);
		}
		return values;
	}

	public Collection<V> remove(K key) {
		// Returns null when the key was absent.
		return backing.remove(key);
	}

	public int size() {
		// Counts keys, not values.
		return backing.size();
	}

	public boolean containsKey(K key) {
		return backing.containsKey(key);
	}
}
