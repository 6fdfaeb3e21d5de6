/*
 * Generic wrapper exposing one list of items of type T.
 */
package com.galtelio.edu.zxapp.model;

import java.util.List;

public class PageResponse<T> {

	private List<T> items;

	public List<T> getItems() {
		return this.items;
	}
}
