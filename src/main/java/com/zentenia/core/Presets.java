/*
 * Bundles presets with a name and description into the JSON text ImageProcessing reads: {"name",
 * "presets": [{"filters": [...]}], "description"}. Reflection failures from the filters come back
 * wrapped in IllegalStateException, so callers handle no checked exception.
 */
package com.zentenia.core;

import org.json.JSONArray;
import org.json.JSONObject;

/** The presets handed to ImageProcessing as JSON; a picture goes through each of them in turn. */
public class Presets {

	private final String name;
	private final Preset[] presets;
	private final String description;

	public Presets(String name, Preset[] presets, String description) {
		this.name = name;
		this.presets = presets;
		this.description = description;
	}

	public String convertToJSON() {
		try {
			JSONArray array = new JSONArray();
			for (Preset preset : presets) {
				array.put(preset.toJSON());
			}
			return new JSONObject().put("name", name).put("presets", array)
					.put("description", description).toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
