/*
 * Pairs a list of values with a list of labels by position and answers lookups in either
 * direction. Subclasses supply both lists, which must have the same length and order.
 */
package com.evnono.model;

import java.util.List;

public abstract class SpinnerData<T, K> {

	public T getValueAt(int i){
		// An index outside 0..size()-1 throws from List.get.
		return getValues().get(i);
	}
	
	public int indexOfValue(T v){
		return getValues().indexOf(v);
	}
	
	public K getLabelOfValue(T v){
		// A value not in the list gives null, e.g. 0 against [1,2]. A value found at index 1
		// returns the label at index 1.
		int index=getValues().indexOf(v);
		return index<0?null:getLabels().get(index);
	}
	
	public int size(){
		return getValues().size();
	}
	
	public abstract List<K> getLabels();

	public abstract List<T> getValues();

}
