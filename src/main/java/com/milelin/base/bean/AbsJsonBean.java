/*
 * Copies an object's fields to and from a JSON object by reflection. jsonColumns gathers the
 * fields marked with JsonColumn from the runtime class and every superclass, caching their names
 * in mJsonCols and any custom keys in mFieldKeyMap; toJson and fromJson both iterate that list.
 * fromJson routes each value by shape: JSON arrays go to setColumnJsonArray, which hands List
 * fields to setListColumn; single values bound for array or List fields become one-element
 * containers; everything else goes through setValueByOject, which falls back to parsing text in
 * setValueByColumn. Field lookups climb the class hierarchy, and most reflection failures are
 * logged or printed and the column skipped rather than thrown.
 */
package com.milelin.base.bean;

import android.util.Log;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbsJsonBean {
	/**
	 * Cached column names, null until jsonColumns first runs and never rebuilt after that.
	 */
	List<String> mJsonCols;
	/**
	 * Field name to JSON key, created lazily by addKeyMap and holding only fields whose JsonColumn
	 * name is non-empty.
	 */
	Map<String, String> mFieldKeyMap;

	public AbsJsonBean() {
		// auto calc mJsonCols for quick
		jsonColumns();
	}

	/**
	 * fromJson calls jsonColumns too, so either path leaves the column cache filled. Subclass
	 * field initializers run after this constructor returns and overwrite any values parsed here.
	 */
	public AbsJsonBean(String jstr) {
		try {			
			JSONObject j = new JSONObject(jstr);
			fromJson(j);
		} catch (JSONException e) {

			// Invalid or empty text only builds the column cache; every field keeps its default.
			jsonColumns();
		}
	}

	/**
	 * Runtime simple class name, so a FaceCatBean instance gives "FaceCatBean".
	 */
	public String tableName() {
		return this.getClass().getSimpleName();
	}

	/**
	 * A later call for the same field replaces the earlier key.
	 */
	public void addKeyMap(String fieldName, String jsonkey) {
		if (null == mFieldKeyMap) {
			mFieldKeyMap = new HashMap<String, String>();
		}
		mFieldKeyMap.put(fieldName, jsonkey);
	}

	public String getJsonKeyFromMap(String fieldName) {
		String val = null;
		if (mFieldKeyMap != null) {
			val = mFieldKeyMap.get(fieldName);
		}
		return val;
	}

	/**
	 * A field "title" declared with JsonColumn(name = "t") maps to "t"; without a name it stays
	 * "title".
	 */
	public String colToJsonKey(String col) {
		String val = getJsonKeyFromMap(col);
		if (null == val) {
			val = col;
		}
		return val;
	}

	/**
	 * Searches from the runtime class upward, so a subclass field hides a superclass field of the
	 * same name; throws once the walk passes Object.
	 */
	public Field rescueGetField(String col) throws NoSuchFieldException {
		Field field = null;

		Class<?> myCls = getClass();
		while (null != myCls) {
			try {
				field = myCls.getDeclaredField(col);
			} catch (NoSuchFieldException e) {

				myCls = myCls.getSuperclass();
				field = null;
				continue;
			}
			break;
		}

		if (null == field) {
			throw new NoSuchFieldException("AbsJsonBean Do not have col "
					+ col);
		}

		return field;
	}

	/**
	 * Same upward search, but reads the value with access checks turned off. Returns null both for
	 * a null value and for a name no class declares.
	 */
	public Object rescueGetFieldValue(String col) throws NoSuchFieldException {
		Object value = null;

		Class<?> myCls = getClass();
		while (null != myCls) {
			try {
				Field field = myCls.getDeclaredField(col);
				if (null == field) {
					continue;
				}
				field.setAccessible(true);
				value = field.get(this);
				return value;
			} catch (NoSuchFieldException e) {
				myCls = myCls.getSuperclass();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				continue;
			} catch (IllegalAccessException e) {
				e.printStackTrace();
				continue;
			}
		}

		return null;
	}

	/**
	 * value must be non-null. An exact class match is stored directly; otherwise its text is
	 * parsed, e.g. JSON Integer 5 for an int field fails the check against int.class and is stored
	 * by parsing "5".
	 */
	public void setValueByOject(String col, Object value)
			throws NoSuchFieldException, IllegalAccessException,
			IllegalArgumentException {
		Field field = rescueGetField(col);
		field.setAccessible(true);

		Class<?> cls = field.getType();
		if (cls == value.getClass()) {
			field.set(this, value);
		} else {
			String v = value.toString();
			setValueByColumn(col, v);
		}
	}

	/**
	 * Derives the element class from the binary array name: "[Ljava.lang.String;" becomes
	 * "java.lang.String", and "[I" becomes "I", which maps to int.class. Every dimension is
	 * stripped, so int[][] also yields int. Returns null when the class cannot be loaded.
	 */
	private Class<?> getArrayObjectClass(Class<?> arrCls) {
		String clsName = arrCls.getName();

		clsName = clsName.replace("[L", "");
		clsName = clsName.replace("[", "");
		clsName = clsName.replace(";", "");

		Class<?> objCls = null;
		if (clsName.equals("Z")) {
			objCls = boolean.class;
		} else if (clsName.equals("B")) {
			objCls = byte.class;
		} else if (clsName.equals("C")) {
			objCls = char.class;
		} else if (clsName.equals("S")) {
			objCls = short.class;
		} else if (clsName.equals("I")) {
			objCls = int.class;
		} else if (clsName.equals("J")) {
			objCls = long.class;
		} else if (clsName.equals("F")) {
			objCls = float.class;
		} else if (clsName.equals("D")) {
			objCls = double.class;
		} else {
			try {
				objCls = Class.forName(clsName);
			} catch (ClassNotFoundException e) {

			}
		}

		return objCls;
	}

	/**
	 * True for List or any subtype such as ArrayList; a missing field prints a trace and gives
	 * false.
	 */
	public boolean isColumnList(String col) {
		try {
			Field field = rescueGetField(col);
			field.setAccessible(true);

			Class<?> arrCls = List.class;
			if (arrCls.isAssignableFrom(field.getType())) {
				return true;
			}

		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		}

		return false;
	}

	public boolean isColumnArray(String col) {
		boolean isArray = false;
		try {
			Field field = rescueGetField(col);
			field.setAccessible(true);

			Class<?> cls = field.getType();
			isArray = cls.isArray();
		} catch (NoSuchFieldException e) {

			e.printStackTrace();
			return false;
		}

		return isArray;
	}

	/**
	 * Replaces the whole field with a new one-element array built from a single JSON value.
	 */
	void setSingleArray(String col, Object item) throws NoSuchFieldException,
			IllegalAccessException, IllegalArgumentException {

		Field field = rescueGetField(col);
		field.setAccessible(true);

		Class<?> arrCls = field.getType();

		Class<?> objCls = getArrayObjectClass(arrCls);
		Object array = Array.newInstance(objCls, 1);

		// For an int[] field with JSON 7, Integer is not int.class, so the element is built as
		// Integer("7") and stored unboxed.
		if (item.getClass() == objCls) {
			Array.set(array, 0, item);
		} else {
			try {
				// A primitive element is built by its wrapper class, the class of the default element.
				Constructor<?> cons = (objCls.isPrimitive() ? Array.get(array, 0).getClass() : objCls)
						.getDeclaredConstructor(String.class);
				cons.setAccessible(true);

				Object obj = cons.newInstance(item.toString());
				Array.set(array, 0, obj);
			} catch (NoSuchMethodException e) {

				err("setSingleArray NoSuchMethodException, col " + col + " :"
						+ e.getMessage());

			} catch (InstantiationException e) {

				err("setSingleArray InstantiationException, col " + col + " :"
						+ e.getMessage());

			} catch (InvocationTargetException e) {

				err("setSingleArray InvocationTargetException, col " + col
						+ " :" + e.getMessage());

			}

		}

		// Assigned even when conversion failed, leaving the default element, such as 0 or null.
		field.set(this, array);
	}

	/**
	 * The array is sized to the JSON length. An element that cannot be converted keeps its
	 * default, so for a String[] field, ["a", 2] stores "a" directly and builds "2" with the
	 * String constructor.
	 */
	private void setColumnJsonArray(String col, JSONArray arr)
			throws NoSuchFieldException, IllegalAccessException,
			IllegalArgumentException, NoSuchMethodException,
			InstantiationException, InvocationTargetException {
		Field field = rescueGetField(col);
		field.setAccessible(true);

		Class<?> arrCls = List.class;
		if (arrCls.isAssignableFrom(field.getType())) {
			setListColumn(col, arr);
			return;
		}

		arrCls = field.getType();
		Class<?> objCls = getArrayObjectClass(arrCls);
		if (null == objCls) {
			throw new IllegalArgumentException(
					"Can not get Array Column Object class");
		}
		Object array = Array.newInstance(objCls, arr.length());
		for (int i = 0; i < arr.length(); ++i) {
			Object item = arr.opt(i);
			if (item.getClass() == objCls) {
				Array.set(array, i, item);
			} else {
				try {
					// As in setSingleArray, a primitive element is built by its wrapper class.
					Constructor<?> cons = (objCls.isPrimitive() ? Array.get(array, i).getClass() : objCls)
							.getDeclaredConstructor(String.class);
					cons.setAccessible(true);

					Object obj = cons.newInstance(item.toString());
					Array.set(array, i, obj);
				} catch (NoSuchMethodException e) {

					err("setColumnJsonArray NoSuchMethodException, col " + col
							+ " :" + e.getMessage());

				} catch (InstantiationException e) {

					err("setColumnJsonArray InstantiationException, col " + col
							+ " :" + e.getMessage());

				} catch (InvocationTargetException e) {

					err("setColumnJsonArray InvocationTargetException, col "
							+ col + " :" + e.getMessage());

				}

			}
		}
		field.set(this, array);
	}

	/**
	 * Unlike arrays, an element that fails conversion is logged and left out, so the list can be
	 * shorter than the JSON array.
	 */
	private void setListColumn(String col, JSONArray arr)
			throws NoSuchFieldException, IllegalAccessException,
			IllegalArgumentException, NoSuchMethodException,
			InstantiationException, InvocationTargetException {
		Field field = rescueGetField(col);
		field.setAccessible(true);

		Type genericType = field.getGenericType();
		Class<?> listCls = field.getType();

		if (null == genericType) {
			throw new IllegalStateException(
					"AbsJsonBean list Column do not declear a type");
		}

		if (!(genericType instanceof ParameterizedType)) {
			throw new IllegalStateException(
					"AbsJsonBean list Column do not declear a type.");
		}

		ParameterizedType paramType = (ParameterizedType) genericType;
		// The declared element type must be a plain class; a wildcard or nested generic such as
		// List<List<String>> fails this cast.
		Class<?> objCls = (Class<?>) paramType.getActualTypeArguments()[0];

		if (null == objCls) {
			throw new IllegalArgumentException(
					"Can not get Array Column Object class");
		}

		// Uses the field's declared type, which therefore needs a no-argument constructor, e.g.
		// ArrayList<Long>. A field declared as the List interface has none, and
		// NoSuchMethodException propagates.
		Constructor<?> cons = listCls.getDeclaredConstructor();
		cons.setAccessible(true);
		List<Object> list = (List<Object>) cons.newInstance();

		for (int i = 0; i < arr.length(); ++i) {
			Object item = arr.opt(i);
			if (item.getClass() == objCls) {
				list.add(item);

			} else {
				try {
					// JSON numbers often arrive as Integer, so a List<Long> field builds Long("3")
					// from the value 3.
					cons = objCls.getDeclaredConstructor(String.class);
					cons.setAccessible(true);

					Object obj = cons.newInstance(item.toString());
					list.add(obj);

				} catch (NoSuchMethodException e) {

					err("setListColumn NoSuchMethodException, col " + col
							+ " :" + e.getMessage());

				} catch (InstantiationException e) {

					err("setListColumn InstantiationException, col " + col
							+ " :" + e.getMessage());

				} catch (InvocationTargetException e) {

					err("setListColumn InvocationTargetException, col " + col
							+ " :" + e.getMessage());

				}

			}
		}
		field.set(this, list);
	}

	/**
	 * Replaces the field with a new one-element list, converting the single value the same way
	 * setListColumn converts each element.
	 */
	void setSingleList(String col, Object item) throws NoSuchFieldException,
			NoSuchMethodException, InstantiationException,
			IllegalAccessException, IllegalArgumentException,
			InvocationTargetException {
		Field field = rescueGetField(col);
		field.setAccessible(true);

		Type genericType = field.getGenericType();
		Class<?> listCls = field.getType();

		if (null == genericType) {
			throw new IllegalStateException(
					"AbsJsonBean list Column do not declear a type");
		}

		if (!(genericType instanceof ParameterizedType)) {
			throw new IllegalStateException(
					"AbsJsonBean list Column do not declear a type.");
		}

		ParameterizedType paramType = (ParameterizedType) genericType;
		Class<?> objCls = (Class<?>) paramType.getActualTypeArguments()[0];

		if (null == objCls) {

			return;
		}

		Constructor<?> cons = listCls.getDeclaredConstructor();
		cons.setAccessible(true);
		List<Object> list = (List<Object>) cons.newInstance();

		if (item.getClass() == objCls) {
			list.add(item);

		} else {
			try {
				cons = objCls.getDeclaredConstructor(String.class);
				cons.setAccessible(true);

				Object obj = cons.newInstance(item.toString());
				list.add(obj);

			} catch (NoSuchMethodException e) {

				err("setListColumn NoSuchMethodException, col " + col + " :"
						+ e.getMessage());

			} catch (InstantiationException e) {

				err("setListColumn InstantiationException, col " + col + " :"
						+ e.getMessage());

			} catch (InvocationTargetException e) {

				err("setListColumn InvocationTargetException, col " + col
						+ " :" + e.getMessage());

			}

		}

		field.set(this, list);

	}

	/**
	 * Converts text to the field's type and stores it; every checked reflection failure is logged
	 * here instead of reaching the caller.
	 */
	public void setValueByColumn(String col, String val)
			throws IllegalArgumentException {
		try {
			Field field = rescueGetField(col);
			Class<?> cls = field.getType();
			field.setAccessible(true);

			if (cls.isArray()) {
				// val must be JSON array text such as "[1,2]"; other text leaves the field
				// untouched without a log.
				try {
					JSONArray arr = new JSONArray(val);
					setColumnJsonArray(col, arr);
				} catch (JSONException e) {
				}
			} else if (int.class == cls || Integer.class == cls) {
				// Text like "1.5" throws NumberFormatException, a subclass of
				// IllegalArgumentException, so it is logged below and the field keeps its value.
				int ival = Integer.parseInt(val);
				field.set(this, ival);
			} else if (long.class == cls || Long.class == cls) {
				long lval = Long.parseLong(val);
				field.set(this, lval);
			} else if (float.class == cls || Float.class == cls) {
				float fval = Float.parseFloat(val);
				field.set(this, fval);
			} else if (short.class == cls || Short.class == cls) {
				short sval = Short.parseShort(val);
				field.set(this, sval);
			} else if (double.class == cls || Double.class == cls) {
				double dval = Double.parseDouble(val);
				field.set(this, dval);
			} else if (byte.class == cls || Byte.class == cls) {
				byte bval = Byte.parseByte(val);
				field.set(this, bval);
			} else if (boolean.class == cls || Boolean.class == cls) {
				// Only "true", in any letter case, gives true; any other text gives false.
				boolean bval = Boolean.parseBoolean(val);
				field.set(this, bval);
			} else if (char.class == cls) {
				// Only the first character is kept; an empty val leaves the field as it is.
				if (val.length() > 0) {
					char cval = val.charAt(0);
					field.set(this, cval);
				}
			} else {

				// Any other type needs a String constructor, e.g. String itself. A List field also
				// lands here and usually fails with NoSuchMethodException.
				Constructor<?> cons = cls.getDeclaredConstructor(String.class);
				cons.setAccessible(true);

				Object obj = cons.newInstance(val);
				field.set(this, obj);
			}

		} catch (NoSuchFieldException e) {

			err("setValueByColumn NoSuchFieldException, col " + col
					+ " not exist!!!");
		} catch (IllegalAccessException e) {

			err("setValueByColumn IllegalAccessException, col " + col + " :"
					+ e.getMessage());
		} catch (IllegalArgumentException e) {

			err("setValueByColumn IllegalArgumentException, col " + col + " :"
					+ e.getMessage());
		} catch (NoSuchMethodException e) {

			err("setValueByColumn NoSuchMethodException, col " + col + " :"
					+ e.getMessage());
		} catch (InstantiationException e) {

			err("setValueByColumn InstantiationException, col " + col + " :"
					+ e.getMessage());
		} catch (InvocationTargetException e) {

			err("setValueByColumn InvocationTargetException, col " + col + " :"
					+ e.getMessage());
		}

	}

	/**
	 * Array.get boxes primitive elements, so int[] {1,2} becomes [1,2].
	 */
	private JSONArray arrayObjectToJson(Object val) {
		int count = Array.getLength(val);

		JSONArray arr = new JSONArray();
		for (int i = 0; i < count; ++i) {
			Object obj = Array.get(val, i);
			arr.put(obj);
		}
		return arr;
	}

	private JSONArray listObjectToJson(Object val) {
		List<Object> list = (List<Object>) val;

		int count = list.size();

		JSONArray arr = new JSONArray();
		for (int i = 0; i < count; ++i) {
			Object obj = list.get(i);
			arr.put(obj);
		}
		return arr;
	}

	/**
	 * A null result means either a null value or a missing field; toJson skips both.
	 */
	public Object getValueByColumn(String col) {
		try {
			Object o = rescueGetFieldValue(col);
			if (null != o) {
				return o;
			}
		} catch (NoSuchFieldException e) {

			err("getValueByColumn NoSuchFieldException, col " + col
					+ " not exist!!!");
		} catch (IllegalArgumentException e) {

			err("getValueByColumn IllegalArgumentException, col " + col + " :"
					+ e.getMessage());

			throw e;
		}

		return null;
	}

	/**
	 * Concatenates arr1 then arr2; lengths 2 and 3 give 5, with arr2 starting at index 2. When one
	 * side is null or empty, the other is returned as is, not copied.
	 */
	public static Field[] mergeField(Field[] arr1, Field[] arr2) {
		Field[] all = null;

		if (null == arr2 || arr2.length == 0) {
			return arr1;
		}

		if (null == arr1 || arr1.length == 0) {
			return arr2;
		}

		all = new Field[arr1.length + arr2.length];
		for (int i = 0; i < arr1.length; ++i) {
			all[i] = arr1[i];
		}
		for (int i = 0; i < arr2.length; ++i) {
			all[arr1.length + i] = arr2[i];
		}

		return all;
	}

	/**
	 * Fields are listed subclass first, then each superclass upward; only JsonColumn fields count.
	 * A name declared at two levels appears twice, and both entries resolve to the subclass field.
	 */
	public List<String> jsonColumns() {
		if (null == mJsonCols) {
			Field[] fields = getClass().getDeclaredFields();
			Class<?> proCls = getClass().getSuperclass();
			while (proCls != null) {
				Field []proFields = proCls.getDeclaredFields();
				fields = mergeField(fields, proFields);
				proCls = proCls.getSuperclass();
			}

			List<String> cols = new ArrayList<String>();
			for (Field field : fields) {

				if (field.isAnnotationPresent(JsonColumn.class)) {
					JsonColumn anno = field.getAnnotation(JsonColumn.class);

					String jsonKey = anno.name();
					// Runs only on the first call, so later key changes must go through addKeyMap.
					if (null != jsonKey && jsonKey.length() > 0) {
						addKeyMap(field.getName(), jsonKey);
					}
					cols.add(field.getName());
				}
			}
			mJsonCols = cols;
		}

		return mJsonCols;
	}

	/**
	 * Null values are left out rather than written as JSON null, while primitive fields always
	 * appear, boxed. Arrays and Lists become JSON arrays under the key from colToJsonKey.
	 */
	public JSONObject toJson() {
		JSONObject obj = new JSONObject();

		List<String> cols = jsonColumns();
		for (int i = 0; i < cols.size(); ++i) {
			String col = cols.get(i);
			Object val = getValueByColumn(col);
			col = colToJsonKey(col);
			if (null == val) {
				continue;
			}

			if (val.getClass().isArray()) {
				JSONArray arr = arrayObjectToJson(val);
				try {
					obj.put(col, arr);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else if (val instanceof List<?>) {
				JSONArray arr = listObjectToJson(val);
				try {
					obj.put(col, arr);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				try {
					obj.put(col, val);
				} catch (JSONException e) {
					// A NaN or infinite double makes put throw, and that column is dropped after
					// printing.
					e.printStackTrace();
				}
			}
		}
		return obj;
	}

	/**
	 * Returns true in every case. A plain value for an array field, such as "x" for a String[]
	 * field, becomes the one-element array ["x"].
	 */
	public boolean fromJson(JSONObject json) {
		List<String> cols = jsonColumns();
		for (int i = 0; i < cols.size(); ++i) {
			String col = cols.get(i);
			String jsonKey = colToJsonKey(col);
			// Keys missing from json or null there are skipped, so those fields keep their current
			// values.
			Object val = json.opt(jsonKey);

			if (null == val || JSONObject.NULL.equals(val)) {
				continue;
			}

			if (val instanceof JSONArray) {
				JSONArray arr = (JSONArray) val;
				try {
					setColumnJsonArray(col, arr);
				} catch (NoSuchFieldException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (NoSuchMethodException e) {
					e.printStackTrace();
				} catch (InstantiationException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				}

			} else if (isColumnArray(col)) {
				try {
					setSingleArray(col, val);
				} catch (NoSuchFieldException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				}

			} else if (isColumnList(col)) {
				try {
					setSingleList(col, val);
				} catch (NoSuchFieldException e) {
					e.printStackTrace();
				} catch (NoSuchMethodException e) {
					e.printStackTrace();
				} catch (InstantiationException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				}

			} else {
				try {
					setValueByOject(col, val);
				} catch (NoSuchFieldException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				}

			}
		}

		return true;
	}

	/**
	 * Logs at error level under the tag "AbsJsonBean".
	 */
	void err(String msg) {
		Log.e("AbsJsonBean", msg);
	}

	/**
	 * Renders the JSON text of toJson, e.g. {"title":"a","resid":3}.
	 */
	@Override
	public String toString() {
		return toJson().toString();
	}
}
