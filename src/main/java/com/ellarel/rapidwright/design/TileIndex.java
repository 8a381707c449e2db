/*
 * Pairs a tile with an integer index in a mutable holder; equality and hash use both fields, while
 * ordering compares the text form built by toString.
 */
package com.ellarel.rapidwright.design;

import com.ellarel.rapidwright.device.Tile;

public final class TileIndex implements Comparable{

	private Tile tile;
	private int index;
	
	public TileIndex(){
		
	}

	public final Tile getTile() {
		return tile;
	}

	public final void setTile(Tile tile) {
		this.tile = tile;
	}

	public final int getIndex() {
		return index;
	}

	public final void setIndex(int index) {
		this.index = index;
	}

	@Override
	public final int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + index;
		result = prime * result + ((tile == null) ? 0 : tile.hashCode());
		return result;
	}

	@Override
	public final boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		TileIndex other = (TileIndex) obj;
		if (index != other.index)
			return false;
		if (tile == null) {
			if (other.tile != null)
				return false;
		} else if (!tile.equals(other.tile))
			return false;
		return true;
	}
	
	@Override
	public final String toString(){
		return (tile == null ? "null" : tile.getName())+"_"+index;
	}

	@Override
	public final int compareTo(Object o) {
		// Ordering is by string, so for tile T the pair with index 10 ("T_10") sorts before index
		// 9 ("T_9"); a null tile sorts as the text "null", and a non-TileIndex argument throws
		// ClassCastException.
		TileIndex o1 = (TileIndex) o;
		return (this.toString().compareTo(o1.toString()));
	}
}
