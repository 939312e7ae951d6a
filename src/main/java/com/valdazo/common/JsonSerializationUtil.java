/*
 * toJSON and parseObject both work from fields(), so writing and reading cover the same set of
 * fields.
 */
package com.valdazo.common;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Maps the instance fields of a plain object (String, int, long, boolean, double) to a JSON
 * object and back. Fields are written in name order, so equal objects give equal text.
 */
public class JsonSerializationUtil {

	public static String toJSON(Object obj) {
		JSONObject json = new JSONObject();
		try {
			for (Field f : fields(obj.getClass())) {
				Object value = f.get(obj);
				// A null field is written as JSONObject.NULL, so its key is still present.
				json.put(f.getName(), value == null ? JSONObject.NULL : value);
			}
		} catch (IllegalAccessException | JSONException e) {
			throw new IllegalStateException(e);
		}
		return json.toString();
	}

	public static <T> T parseObject(String text, Class<T> cls) throws JSONException {
		JSONObject json = new JSONObject(text);
		try {
			// cls needs an accessible no-argument constructor; failures come back as
			// JSONException.
			T obj = cls.newInstance();
			for (Field f : fields(cls)) {
				String name = f.getName();
				Class<?> type = f.getType();
				// A missing key leaves the field at its constructor value; fields of any type
				// other than the five handled here are skipped, though toJSON writes them.
				if (!json.has(name)) {
					continue;
				} else if (type == int.class) {
					f.setInt(obj, json.getInt(name));
				} else if (type == long.class) {
					f.setLong(obj, json.getLong(name));
				} else if (type == boolean.class) {
					f.setBoolean(obj, json.getBoolean(name));
				} else if (type == double.class) {
					f.setDouble(obj, json.getDouble(name));
				} else if (type == String.class) {
					// A JSON null becomes a null String: {"name":null} sets name to null, not to
					// the text "null".
					f.set(obj, json.isNull(name) ? null : json.getString(name));
				}
			}
			return obj;
		} catch (IllegalAccessException | InstantiationException e) {
			throw new JSONException(e.toString());
		}
	}

	private static List<Field> fields(Class<?> cls) {
		List<Field> list = new ArrayList<Field>();
		// getDeclaredFields covers this class only, not its superclasses.
		for (Field f : cls.getDeclaredFields()) {
			int mod = f.getModifiers();
			// Static, transient and synthetic fields are left out.
			if (!Modifier.isStatic(mod) && !Modifier.isTransient(mod) && !f.isSynthetic()) {
				f.setAccessible(true);
				list.add(f);
			}
		}
		Collections.sort(list, new Comparator<Field>() {
			@Override
			public int compare(Field a, Field b) {
				return a.getName().compareTo(b.getName());
			}
		});
		return list;
	}
}
