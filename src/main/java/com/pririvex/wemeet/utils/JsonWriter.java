package com.pririvex.wemeet.utils;

import org.json.JSONArray;

/**
 * 逐个写入字符串，生成JSON数组文本
 */
public class JsonWriter {
	private JSONArray array;

	public void writeStartArray() {
		array = new JSONArray();
	}

	public void writeValue(String value) {
		array.put(value);
	}

	public void writeEndArray() {
	}

	@Override
	public String toString() {
		return array.toString();
	}
}
