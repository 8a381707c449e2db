/*
 * Holds string tables keyed by CacheKind, as arrays of strings and as maps from string to index,
 * plus primary and secondary name maps in both directions. No field is initialized here, so each
 * must be set through its setter before its getter returns anything but null.
 */
package unnamed;

import java.util.Map;

public final class NameTables {

	private Map<CacheKind,String[]> stringsByKey;
	
	private Map<Integer,String> primaryNames;
	
	private Map<Integer,String> secondaryNames;
	
	/** Maps strings to indices per kind of string */
	private Map<CacheKind, Map<String, Integer>> indexByKey;
	

	private Map<String,Integer> primaryIndex;
	
	private Map<String,Integer> secondaryIndex;

	
	public final void setIndexByKey(Map<CacheKind, Map<String, Integer>> indexByKey) {
		this.indexByKey = indexByKey;
	}


	public final Map<String, Integer> getPrimaryIndex() {
		return primaryIndex;
	}


	public final void setPrimaryIndex(Map<String, Integer> primaryIndex) {
		this.primaryIndex = primaryIndex;
	}


	public final Map<String, Integer> getSecondaryIndex() {
		return secondaryIndex;
	}


	public final void setSecondaryIndex(Map<String, Integer> secondaryIndex) {
		this.secondaryIndex = secondaryIndex;
	}


	public final Map<CacheKind, String[]> getStringsByKey() {
		return stringsByKey;
	}


	public final void setStringsByKey(Map<CacheKind, String[]> stringsByKey) {
		this.stringsByKey = stringsByKey;
	}


	public final Map<Integer, String> getPrimaryNames() {
		return primaryNames;
	}


	public final void setPrimaryNames(Map<Integer, String> primaryNames) {
		this.primaryNames = primaryNames;
	}


	public final Map<Integer, String> getSecondaryNames() {
		return secondaryNames;
	}


	public final void setSecondaryNames(Map<Integer, String> secondaryNames) {
		this.secondaryNames = secondaryNames;
	}

	/**
	 * Looks up the map for kind, then the key in it; a missing key gives null, while a kind with
	 * no map, or indexByKey still unset, throws NullPointerException.
	 */
	public final Integer getIndex(CacheKind kind, String key) {
		return indexByKey.get(kind).get(key);
	}
}
