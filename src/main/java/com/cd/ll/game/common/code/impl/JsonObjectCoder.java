/*
 * Turns JSON object text into plain Java collections by walking it recursively. toMap and toList
 * hand each entry to toValue, which recurses into nested objects and arrays and turns every other
 * value into a string.
 */
package com.cd.ll.game.common.code.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 把 JSON 文本解码为可修改的 Map&lt;String,Object&gt;：对象为 Map，数组为 List，其余值为 String（null 保持 null）。
 */
public class JsonObjectCoder {

	/**
	 * @param fallback 文本不是 JSON 对象时返回的值
	 */
	public Object decode(String json, Object fallback) {
		try {
			return toMap(new JSONObject(json));
		} catch (JSONException e) {
			// A top-level JSON array and malformed text both end here.
			return fallback;
		}
	}

	private Map<String, Object> toMap(JSONObject object) {
		Map<String, Object> map = new HashMap<String, Object>();
		Iterator<String> keys = object.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			map.put(key, toValue(object.opt(key)));
		}
		return map;
	}

	private List<Object> toList(JSONArray array) {
		List<Object> list = new ArrayList<Object>();
		for (int i = 0; i < array.length(); i++) {
			list.add(toValue(array.opt(i)));
		}
		return list;
	}

	private Object toValue(Object value) {
		if (value instanceof JSONObject) {
			return toMap((JSONObject) value);
		} else if (value instanceof JSONArray) {
			return toList((JSONArray) value);
		} else if (value == null || value == JSONObject.NULL) {
			return null;
		}
		// Example: {"status":1,"ok":true,"a":[2,null]} decodes to status "1", ok "true", and a as
		// a list holding "2" and null.
		return value.toString();
	}
}
