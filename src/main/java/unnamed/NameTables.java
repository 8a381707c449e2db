package unnamed;

import java.util.HashMap;

/**
 * Holds name and index lookup tables; every map stays null until its setter is called.
 */
public final class NameTables {

	private HashMap<CacheKind,String[]> stringsByKey;
	
	private HashMap<Integer,String> primaryNames;
	
	private HashMap<Integer,String> secondaryNames;
	
	/** Maps strings to indices per kind of string */
	private HashMap<CacheKind, HashMap<String, Integer>> indexByKey;
	

	private HashMap<String,Integer> forwardIndex;
	
	private HashMap<String,Integer> reverseIndex;

	
	/**
	 * Stores the given map itself, so later changes by the caller are seen by getIndex.
	 */
	public final void setIndexByKey(HashMap<CacheKind, HashMap<String, Integer>> indexByKey) {
		this.indexByKey = indexByKey;
	}


	public final HashMap<String, Integer> getForwardIndex() {
		return forwardIndex;
	}


	public final void setForwardIndex(HashMap<String, Integer> forwardIndex) {
		this.forwardIndex = forwardIndex;
	}


	public final HashMap<String, Integer> getReverseIndex() {
		return reverseIndex;
	}


	public final void setReverseIndex(HashMap<String, Integer> reverseIndex) {
		this.reverseIndex = reverseIndex;
	}


	public final HashMap<CacheKind, String[]> getStringsByKey() {
		return stringsByKey;
	}


	public final void setStringsByKey(HashMap<CacheKind, String[]> stringsByKey) {
		this.stringsByKey = stringsByKey;
	}


	public final HashMap<Integer, String> getPrimaryNames() {
		return primaryNames;
	}


	public final void setPrimaryNames(HashMap<Integer, String> primaryNames) {
		this.primaryNames = primaryNames;
	}


	public final HashMap<Integer, String> getSecondaryNames() {
		return secondaryNames;
	}


	public final void setSecondaryNames(HashMap<Integer, String> secondaryNames) {
		this.secondaryNames = secondaryNames;
	}

	/**
	 * Throws NullPointerException if indexByKey is unset or holds no map for kind; returns null
	 * when key is absent for that kind.
	 */
	public final Integer getIndex(CacheKind kind, String key) {
		return indexByKey.get(kind).get(key);
	}
}
