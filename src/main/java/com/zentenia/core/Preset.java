/*
 * Holds an ordered filter array and writes it as {"filters": [...]}, one object per Filter.toJSON;
 * the default empty array writes an empty list.
 */
package com.zentenia.core;

import org.json.JSONArray;
import org.json.JSONObject;

/** The filters that ImageProcessing applies to a picture, in order. */
public class Preset {

	private Filter[] filters = new Filter[0];

	public void setFilters(Filter[] filters) {
		this.filters = filters;
	}

	JSONObject toJSON() throws Exception {
		JSONArray array = new JSONArray();
		for (Filter filter : filters) {
			array.put(filter.toJSON());
		}
		return new JSONObject().put("filters", array);
	}
}
