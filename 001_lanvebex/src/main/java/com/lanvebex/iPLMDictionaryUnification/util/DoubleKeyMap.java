package com.lanvebex.iPLMDictionaryUnification.util;

import java.util.AbstractCollection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.function.BiFunction;

/**
 * We need a map of pairs of two keys (each represented here by a String).
 * We make it simple: it's just a map of maps. Provide convenience methods
 * to address the two-keys scheme.
 *
 * @param <T> The type of value of this map.
 */
public class DoubleKeyMap<T>
	extends AbstractCollection<Map.Entry<String[], T>> {
	/** The internal representation of the map, a map of maps. */
	Map<String, Map<String, T>> content;

	/**
	 * Instantiate a double key map.
	 */
	public DoubleKeyMap() {
		// Outer keys iterate in first-insertion order. With the default inner maps, pairs come out
		// grouped by outer key, and each group keeps its own insertion order.
		content = new LinkedHashMap<>();
	}

	/**
	 * Create the inner map corresponding to an outer key.
	 *
	 * @param keyOuter - the key to use in the outer map.
	 * @return the newly created map.
	 */
	protected Map<String, T> innerMapImpl(String keyOuter) {
		// Subclasses override this to choose the inner map type. It is called once for each new
		// outer key, through innerMap.
		return new LinkedHashMap<>();
	}

	/**
	 * Return the inner map corresponding to an outer key, creating it if
	 * needed.
	 *
	 * @param keyOuter - the key to use in the outer map.
	 * @return the inner map corresponding to the outer key.
	 */
	public final Map<String, T> innerMap(String keyOuter) {
		// Every accessor goes through here, so even get, contains and remove leave an empty inner
		// map behind for an unknown outer key. Empty inner maps add nothing to size and are
		// skipped by the iterator.
		return this.content.computeIfAbsent(keyOuter, this::innerMapImpl);
	}

	/**
	 * Add an element to the map.
	 *
	 * @param outerKey - the key to use in the outer map
	 * @param innerKey - the key to use in the inner map
	 * @param value - the corresponding value
	 * @return the previous value stored for this keys pair, or null
	 */
	public final T put(String outerKey, String innerKey, T value) {
		return this.innerMap(outerKey).put(innerKey, value);
	}

	/**
	 * Add an element to the map, only if no element where already associated to
	 * the provided keys pair.
	 *
	 * @param outerKey
	 *            - the key to use in the outer map
	 * @param innerKey
	 *            - the key to use in the inner map
	 * @param value
	 *            - the corresponding value
	 * @return the previous value stored for this keys pair, or null
	 */
	public final T putIfAbsent(String outerKey, String innerKey, T value) {
		return this.innerMap(outerKey).putIfAbsent(innerKey, value);
	}

	/**
	 * Add an element to the map, only if no element where already associated to
	 * the provided keys pair, and using a provided builder function.
	 *
	 * @param outerKey
	 *            - the key to use in the outer map
	 * @param innerKey
	 *            - the key to use in the inner map
	 * @param function
	 *            - the mapping function to use to create the value to store, if
	 *            it returns null, nothing is stored.
	 * @return the element stored in the map after execution.
	 */
	public final T computeIfAbsent(String outerKey, String innerKey, BiFunction<String, String, T> function) {
		// The builder receives both keys. If it returns null, nothing is stored, but the inner map
		// for outerKey exists afterwards.
		return this.innerMap(outerKey).computeIfAbsent(innerKey, k -> function.apply(outerKey, k));
	}

	/**
	 * Modify or set the element to the map, using a provided merge function.
	 *
	 * @param outerKey
	 *            - the key to use in the outer map
	 * @param innerKey
	 *            - the key to use in the inner map
	 * @param newValue
	 *            - the corresponding value
	 * @param function
	 *            - the mapping function to use to merge with the old value, if
	 *            it returns null, the element is removed.
	 * @return the element stored in the map after execution.
	 */
	public final T merge(String outerKey, String innerKey, T newValue, BiFunction<? super T, ? super T,? extends T> function) {
		return this.innerMap(outerKey).merge(innerKey, newValue, function);
	}

	/**
	 * Modify or set the element to the map, using a provided remapping function.
	 *
	 * @param outerKey
	 *            - the key to use in the outer map
	 * @param innerKey
	 *            - the key to use in the inner map
	 * @param function
	 *            - the mapping function to use to compute the new value, if
	 *            it returns null, the element is removed.
	 * @return the element stored in the map after execution.
	 */
	public final T compute(String outerKey, String innerKey, BiFunction<String, ? super T, ? extends T> function) {
		// Unlike computeIfAbsent, the function receives only the inner key, not the outer one.
		return this.innerMap(outerKey).compute(innerKey, function);
	}

	/**
	 * Retrieve the element associated to the keys pair.
	 *
	 * @param keyOuter - the key to use in the outer map
	 * @param keyInner - the key to use in the inner map
	 * @return the corresponding value, or null
	 */
	public final T get(String keyOuter, String keyInner) {
		return this.innerMap(keyOuter).get(keyInner);
	}

	/**
	 * Retrieve the element associated to the keys pair, using a default value
	 *
	 * @param keyOuter - the key to use in the outer map
	 * @param keyInner - the key to use in the inner map
	 * @param defValue - the value to return if no element is registered
	 * @return the corresponding value, or the default value
	 */
	public final T getOrDefault(String keyOuter, String keyInner, T defValue) {
		return this.innerMap(keyOuter).getOrDefault(keyInner, defValue);
	}

	/**
	 * Remove the element associated to the keys pair.
	 *
	 * @param keyOuter - the key to use in the outer map
	 * @param keyInner - the key to use in the inner map
	 * @return the corresponding value, or null
	 */
	public final T remove(String keyOuter, String keyInner) {
		return this.innerMap(keyOuter).remove(keyInner);
	}

	/**
	 * Check if an element is registered with the keys pair.
	 *
	 * @param keyOuter - the key to use in the outer map
	 * @param keyInner - the key to use in the inner map
	 * @return <code>true</code>, if and only if an element is registered for the keys pair
	 */
	public final boolean contains(String keyOuter, String keyInner) {
		return this.innerMap(keyOuter).containsKey(keyInner);
	}

	@Override
	public final int size() {
		// Sums the inner sizes on every call, so the cost grows with the number of outer keys,
		// empty ones included.
		return this.content.values().stream().mapToInt(Map::size).sum();
	}

	@Override
	public Iterator<Map.Entry<String[], T>> iterator() {
		// No remove is overridden, so removing through this iterator throws
		// UnsupportedOperationException, and so do the inherited remove(Object) and clear on a
		// non-empty map.
		return new Iterator<Map.Entry<String[], T>>() {
			Map.Entry<String, Map<String, T>> outerNext = null;
			Iterator<Map.Entry<String, Map<String, T>>> outerIt = DoubleKeyMap.this.content.entrySet().iterator();
			Iterator<Map.Entry<String, T>> innerIt = Collections.emptyIterator();
			Map.Entry<String[], T> entry = null;

			// Advances the outer iterator past empty inner maps until one has entries or the outer
			// keys run out. outerNext then holds the outer key of the current inner iterator.
			final Iterator<Map.Entry<String, T>> innerIt() {
				while (!this.innerIt.hasNext() && this.outerIt.hasNext()) {
					this.outerNext = this.outerIt.next();
					this.innerIt = this.outerNext.getValue().entrySet().iterator();
				}
				return this.innerIt;
			}

			@Override
			public Map.Entry<String[], T> next() {
				if (!this.hasNext()) {
					throw new NoSuchElementException();
				}
				// The entry buffered by hasNext is returned and then cleared, so the next hasNext
				// call builds a fresh one.
				try {
					return this.entry;
				} finally {
					this.entry = null;
				}
			}

			@Override
			public boolean hasNext() {
				// Builds at most one entry ahead. Repeated hasNext calls reuse it without
				// advancing.
				while (this.entry == null && this.innerIt().hasNext()) {
					this.entry = new Map.Entry<String[], T>() {
						// Field initializers run in order: innerIt() must advance first so that
						// outerNext below already refers to this entry's outer key.
						Map.Entry<String, T> innerNext = innerIt().next();
						// A new array per entry, outer key then inner key. Changing it does not
						// rekey the map.
						String[] key = { outerNext.getKey(), innerNext.getKey() };

						@Override
						public String[] getKey() {
							return this.key;
						}

						@Override
						public T getValue() {
							return this.innerNext.getValue();
						}

						@Override
						public T setValue(T value) {
							// Writes through to the inner map's entry.
							return this.innerNext.setValue(value);
						}
					};
				}
				return this.entry != null;
			}
		};
	}
}
