/*
 * Static wrappers over fastjson parsing and serialising that never let a parse exception escape:
 * they print the stack trace and return a fallback. The fallback is null for most parsers but an
 * empty map for parseStringMap, so callers must null-check every result except that one.
 */
package com.brinotor.http.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Json 解析.
 *
 */
public class FastJsonTools {

	/**
	 * Private so the static helpers are never instantiated.
	 */
	private FastJsonTools() {
	}

	/**
	 * json字符串转clazz对象
	 * @param jsonStr
	 *            json字符串
	 * @param clazz
	 *            目标对象的字节码
	 * @return 获得的这个对象
	 */
	public static <T> T parseObject(String jsonStr, Class<T> clazz) {
		T object = null;
		try {
			object = JSON.parseObject(jsonStr, clazz);
		} catch (Exception e) {
			e.printStackTrace();

		}
		return object;
	}

	public static <T> T parseObjectType(String jsonStr, Type type) {
		try {
			return JSON.parseObject(jsonStr, type);
		} catch (Exception e) {
			// Unlike the other parsers, this one also reports through HttpLogger, which writes
			// only while logging is enabled.
			HttpLogger.debugException(e);
			e.printStackTrace();

		}
		return null;
	}

	public static String toJson(Object object) {
		return JSON.toJSONString(object);
	}

	public static <T> ArrayList<T> parseArrayList(String jsonStr, Class<T> clazz) {
		ArrayList<T> arrayList = null;
		try {
			// The cast is checked at run time only against ArrayList; a failure lands in the catch
			// and the method returns null.
			arrayList = (ArrayList<T>) JSON.parseArray(jsonStr, clazz);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return arrayList;
	}

	public static HashMap<String, String> parseStringMap(String str) {
		try {
			// The anonymous TypeReference subclass keeps the generic key and value types, which a
			// plain Class argument would lose.
			return JSON.parseObject(str, new TypeReference<HashMap<String, String>>() {
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Returning an empty map lets callers iterate without a null check.
		return new HashMap<>();
	}

	/**
	 * json字符串转list
	 * @param jsonStr
	 *            json字符串
	 * @param clazz
	 *            目标list中目标对象的类型
	 */
	public static <T> List<T> parseList(String jsonStr, Class<T> clazz) {
		List<T> list = null;
		try {
			list = JSON.parseArray(jsonStr, clazz);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}

	public static List<Map<String, Object>> parseMapList(String jsonStr) {
		try {
			// Parses a JSON array of objects, each into a string-keyed map, using a TypeReference
			// to keep the nested generic type.
			return JSON.parseObject(jsonStr, new TypeReference<List<Map<String, Object>>>() {
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

}
