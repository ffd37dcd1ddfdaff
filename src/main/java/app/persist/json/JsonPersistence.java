/*
 * Keeps an object's fields in a JSON text file and reads them back by reflection. save calls
 * toJson to gather the non-static declared fields of the object's class and of up to depth-1
 * superclasses. It writes that JSON as UTF-8 to the path that getFilePath builds. load reads the
 * same path, parses it, and passes it to fillFromJson, which sets each matching field and rebuilds
 * lists, maps, enums and nested objects from their JSON text. The ignored keys, nested field
 * names, type tags and aliases are instance state that load, save or both consult, so they must be
 * registered before either is called.
 */
package app.persist.json;

import am.common.io.file.util.FileBytes;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTTool;
import am.sdk.core.env.settings.IMSdkEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Pattern;

import org.apache.http.util.EncodingUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JsonPersistence {
	
	/**
	 * Tags kept in fieldTypes; fillFromJson compares a field's tag with the long-list and map tags
	 * to choose how that field's list or map text is converted.
	 */
	private static String stringListType = "ArrayList<String>";
	private static String longListType = "ArrayList<Long>";
	
	private static String stringMapType = "HashMap<String, String>";
	private static String longMapType = "HashMap<String, Long>";
	private static String boolMapType = "HashMap<String, Boolean>";
	

	
	/**
	 * Number of class levels, starting at the runtime class, that findField searches and toJson
	 * writes; the constructor sets 1, so only the class's own declared fields take part.
	 */
	private int depth = 0;
	
	private boolean loaded = false;
	
	/**
	 * Names skipped in both directions: JSON keys when loading and field names when saving.
	 */
	private ArrayList ignoredKeys = new ArrayList();
	/**
	 * Field names whose value is a whole object: saved as a nested JSON object, and loaded by
	 * creating a new instance with the no-argument constructor and filling it.
	 */
	private ArrayList nestedFields = new ArrayList();
	
	/**
	 * Field name to type tag; addFieldType never overwrites, so the first tag registered for a
	 * field stays.
	 */
	private HashMap fieldTypes = new HashMap();
	
	/**
	 * Chooses between localFileName/localDirectories and fileName/directories in getFilePath; the
	 * constructor sets it to true.
	 */
	private boolean local = false;
	private String localFileName = "";
	private ArrayList localDirectories = new ArrayList();
	
	private String fileName = "";
	private ArrayList directories = new ArrayList();
	
	/**
	 * JSON key to field name, tried only when no field carries the JSON key's own name.
	 */
	private HashMap aliases = new HashMap();
	
	private void addIgnoredKey(String key) {
		

		this.ignoredKeys.add(key);
	}


	private void addNestedField(String fieldName) {
		this.nestedFields.add(fieldName);
	}

	/**
	 * getFields returns public fields, inherited public ones included; a field whose read throws
	 * is left out of the map after its stack trace is printed.
	 */
	private HashMap getPublicFieldValues() {
		HashMap result = new HashMap();
		Field[] fields = this.getClass().getFields();
		for (Field field : fields) {
			try {
				result.put(field.getName(), field.get(this));
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	
	public JsonPersistence() {
		this.local = true;
		this.depth = 1;
	}
	

	private void addLocalDirectory(String dir) {
		this.localDirectories.add(dir);
	}
	
	private void addDirectory(String dir) {
		this.directories.add(dir);
	}
	
	/**
	 * Cuts the list down to index entries, then appends, so dir lands at position index when the
	 * list was long enough: [a,b,c] with index 1 gives [a,dir], but [a] with index 3 gives
	 * [a,dir].
	 */
	private void setLocalDirectory(String dir, int index) {
		while (this.localDirectories.size() > index) {
			this.localDirectories.remove(this.localDirectories.size() - 1);
		}

		this.localDirectories.add(dir);
	}
	
	private void setDirectory(String dir, int index) {
		while (this.directories.size() > index) {
			this.directories.remove(this.directories.size() - 1);
		}

		this.directories.add(dir);
	}
	
	private static boolean alwaysTrue() {
		return true;
	}
	
	/**
	 * Example: base directory /data/app, directories [u1,cfg], empty fileName, not local, class
	 * Settings gives /data/app/u1/cfg/Settings.txt; a local name gets no .txt suffix. Every call
	 * also passes the parent directory to DTTool.checkCreateDirectory.
	 */
	private String getFilePath() {
		
		String fileName = (this.local ? this.localFileName : this.fileName);
		if(fileName == null || fileName.length() <= 0) {
			fileName = this.getClass().getSimpleName();
		}
		
		if (!this.local && !fileName.endsWith(".txt")) {
			fileName += ".txt";
		}

		
		String parentDirPath = "";
		// The base directory is used only when it is non-empty; otherwise the path starts from the
		// first child directory.
		if(IMSdkEnvironment.getBaseDirectory().length() > 0) {
			parentDirPath = IMSdkEnvironment.getBaseDirectory(); 
		}
						
		


		ArrayList dirs = (this.local ? this.localDirectories : this.directories);
		for (String childDir : (ArrayList<String>) dirs) {
			parentDirPath = new File(parentDirPath, childDir).toString();
		}
			
		DTTool.checkCreateDirectory(parentDirPath); 
		String fullPath = new File(parentDirPath, fileName).toString();
		return fullPath;

	}
		
	/**
	 * A directory at that path counts as no file, since isFile must also hold.
	 */
	private boolean fileExists() {
		String fullPath = this.getFilePath();
		File file = new File(fullPath);
		if (file.exists() && file.isFile()) {
			return true;
		}
		else {
			return false;
		}
	}
	

	/**
	 * Returns false when the file is missing, cannot be opened or read, is empty, or is not a JSON
	 * object; otherwise it returns fillFromJson's result. It is synchronized on this, like save.
	 */
	private synchronized boolean load() {

		if (!this.fileExists()) {
			return false;
		}
		else {
			
			String fullPath = this.getFilePath();
			File file = new File(fullPath);
			FileInputStream is;
			try {
				is = new FileInputStream(file);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				DTLog.w(e.getMessage() + " \n filepath="+fullPath);
				return false;
			}
			
			String jsonString = null;
			try {
				// The buffer is sized from available() and filled by a single read call.
				int length = is.available();
				
				byte bs[] = new byte[length];
				is.read(bs);	
				is.close();
				jsonString = EncodingUtils.getString(bs, "UTF-8");
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}

			if (jsonString == null) {
				return false;
			}
			else if (jsonString.length() == 0) {
				return false;
			}
			JSONObject object;
			try {
				object = new JSONObject(jsonString);
			} catch (JSONException e) {
				e.printStackTrace();

				DTLog.w(e.toString() + " json=" + jsonString);
				return false;
			}
			
			// This instance's ignored keys apply only at the top level; nested objects are filled
			// with none.
			return fillFromJson(this, object, this.ignoredKeys);
		}

	}
	
	/**
	 * Works one JSON key at a time. A key with no matching field, a value that fails conversion,
	 * or a value that ends up null is skipped, and that field keeps its old value.
	 */
	@SuppressWarnings("unchecked")
	private boolean fillFromJson(Object object, JSONObject jsonObject, ArrayList ignoredKeys) {
		if (object == null) {
			object = this;
		}

		Iterator ikeys = jsonObject.keys();

		while (ikeys.hasNext()) {
			String key = (String) ikeys.next();

			if (ignoredKeys == null || !ignoredKeys.contains(key)) {
				Object value = null;

				try {
					value = jsonObject.get(key);
				} catch (JSONException e) {
					e.printStackTrace();

					DTLog.w(e.getMessage() + " \n jsonObject=" + jsonObject + " \n key="+key);
					continue;
				}

				Field field = findField(object, key);
				if(field == null) {
					if(this.aliases.containsKey(key)) {
						String remoteKey = (String) this.aliases.get(key);
						field = this.findField(object, remoteKey);
					}
				}

				if (field != null) {
					String fieldType = null;
					// The tag is looked up by the resolved field's name, so an aliased key uses
					// the tag of the field it maps to.
					if(this.fieldTypes.containsKey(field.getName())) {
						fieldType = (String) this.fieldTypes.get(field.getName());
					}
					
					// Only a field declared exactly as ArrayList gets here. A List or other
					// subtype does not match. The JSON array is turned back into text and split on
					// the commas outside quotes, e.g. ["a,b","c"] becomes "a,b","c" and then the two
					// elements a,b and c.
					if (field.getType().toString().equals("class java.util.ArrayList")) {

						String sval = String.valueOf(value);					
						sval = sval.replaceFirst("\\[", "");
						sval = sval.replaceFirst("\\]", "");
						
						// An empty array such as [] leaves the field unchanged.
						if (sval.trim().length() == 0) {
							DTLog.d("value is null");
							continue;
						}
						else {
							// The lookahead accepts a comma only when an even number of quote
							// characters follow it up to the end of the text.
							String[] svals =  sval.split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)");
							
							// Each element is trimmed and parsed with Long.parseLong; a
							// non-numeric element throws NumberFormatException, which is not
							// caught here and leaves this method.
							if(fieldType!= null && fieldType.equals(longListType)) {
								ArrayList svl = new ArrayList();
								for (int i = 0; i < svals.length; i++) {
									svl.add(Long.parseLong(svals[i].trim()));
								}
								value = svl;
							}
							else {
								ArrayList svl = new ArrayList();
								for (int i = 0; i < svals.length; i++) {
									// Each element loses one surrounding pair of quotes, e.g. "c"
									// in quotes becomes c.
									String st = unquote(svals[i]);
									svl.add(st);

								}
								value = svl;
							}
							
						}
						
					}

					// The map's JSON text, e.g. {"a":true,"b":false}, loses its outer braces and
					// is split on the commas outside quotes into "a":true and "b":false. Each pair
					// is then split on "=" if it has one, otherwise on ":"; a string map's pair only
					// once, on the first "=" or ":", and its value keeps its own "=" and ":".
					if (field.getType().toString().equals("class java.util.HashMap")) {

						String sval = String.valueOf(value);
						
						
						if (sval.trim().length() == 0) {
							DTLog.d("HashMap value is null");
							continue;
						}
						else {
							
							// Braces are stripped only when the text both starts with { and ends
							// with }.
							if ("{".equals(String.valueOf(sval.charAt(0))) && "}".equals(String.valueOf(sval.charAt(sval.length()-1)))) {
								sval = sval.substring(1, sval.length() - 1);
							}
							
							String[] svals = sval.split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)");
							
							// Example: "k":"TRUE" gives k mapped to true, since parseBool removes
							// quotes first; a key with no value maps to false.
							if(fieldType!= null && fieldType.equals(boolMapType)) {
								HashMap svl = new HashMap();
								for (int i = 0; i < svals.length; i++) {
									if (svals[i] == null) {
										continue;
									}

									if (svals[i].trim().length() == 0) {
										continue;
									}

									// A pair that splits into more than two parts matches neither
									// branch and is dropped.
									if (svals[i].trim().contains("=")) {
										String[] kv = svals[i].trim().split("=");
										if(kv.length == 2) {
											svl.put(cleanKey(kv[0].trim()), parseBool(kv[1].trim()));
										}
										else if(kv.length == 1) {
											svl.put(cleanKey(kv[0].trim()), false);
										}
									}
									else if (svals[i].trim().contains(":")) {
										String[] kv = svals[i].trim().split(":");
										if(kv.length == 2) {
											svl.put(cleanKey(kv[0].trim()), parseBool(kv[1].trim()));
										}
										else if(kv.length == 1) {
											svl.put(cleanKey(kv[0].trim()), false);
										}
									}
									else {
										svl.put(cleanKey(svals[i].trim()), false);
									}

								}
								value = svl;
							}
							else if(fieldType!= null && fieldType.equals(longMapType)) {
								HashMap svl = new HashMap();
								for (int i = 0; i < svals.length; i++) {
									if (svals[i] == null) {
										continue;
									}

									if (svals[i].trim().length() == 0) {
										continue;
									}

									if (svals[i].trim().contains("=")) {
										String[] kv = svals[i].trim().split("=");
										if(kv.length == 2) {
											svl.put(cleanKey(kv[0].trim()), parseLongValue(kv[1].trim()));
										}
										else if(kv.length == 1) {
											svl.put(cleanKey(kv[0].trim()), 0L);
										}
									}
									else if (svals[i].trim().contains(":")) {
										String[] kv = svals[i].trim().split(":");
										if(kv.length == 2) {
											svl.put(cleanKey(kv[0].trim()), parseLongValue(kv[1].trim()));
										}
										else if(kv.length == 1) {
											svl.put(cleanKey(kv[0].trim()), 0L);
										}
									}
									else {
										svl.put(cleanKey(svals[i].trim()), 0L);
									}

								}
								value = svl;
							}
							
							else if(fieldType!= null && fieldType.equals(stringMapType)) {
								HashMap svl = new HashMap();
								for (int i = 0; i < svals.length; i++) {
									if (svals[i] == null) {
										continue;
									}

									if (svals[i].trim().length() == 0) {
										continue;
									}

									if (svals[i].trim().contains("=")) {
										String[] kv = svals[i].trim().split("[=:]", 2);
										if(kv.length == 2) {
											svl.put(cleanKey(kv[0].trim()), unquote(kv[1].trim()));
										}
										else if(kv.length == 1) {
											svl.put(cleanKey(kv[0].trim()), "");
										}
									}
									else if (svals[i].trim().contains(":")) {
										String[] kv = svals[i].trim().split(":", 2);
										if(kv.length == 2) {
											svl.put(cleanKey(kv[0].trim()), unquote(kv[1].trim()));
										}
										else if(kv.length == 1) {
											svl.put(cleanKey(kv[0].trim()), "");
										}
									}
									else {
										svl.put(cleanKey(svals[i].trim()), "");
									}

								}
								value = svl;
							}
							else {
								// Values go through cleanKey and stay strings: "n":5 gives n
								// mapped to "5", and a value containing ":" splits into three
								// parts and is dropped.
								HashMap svl = new HashMap();
								for (int i = 0; i < svals.length; i++) {
									if (svals[i] == null) {
										continue;
									}

									if (svals[i].trim().length() == 0) {
										continue;
									}

									if (svals[i].trim().contains("=")) {
										String[] kv = svals[i].trim().split("=");
										if(kv.length == 2) {
											svl.put(cleanKey(kv[0].trim()), cleanKey(kv[1].trim()));
										}
										else if(kv.length == 1) {
											svl.put(cleanKey(kv[0].trim()), "");
										}
									}
									else if (svals[i].trim().contains(":")) {
										String[] kv = svals[i].trim().split(":");
										if(kv.length == 2) {
											svl.put(cleanKey(kv[0].trim()), cleanKey(kv[1].trim()));
										}
										else if(kv.length == 1) {
											svl.put(cleanKey(kv[0].trim()), "");
										}
									}
									else {
										svl.put(cleanKey(svals[i].trim()), "");
									}

								}
								value = svl;
							}
						}
					}

					// Calls the enum's static valueOf(String) by reflection. A non-string JSON
					// value causes an IllegalArgumentException, and an unknown constant name
					// arrives as an InvocationTargetException; in both cases the key is skipped.
					if (field.getType().isEnum() ) {
		
						DTLog.i("field.getGenericType().toString()2=="+field.getGenericType().toString());
						@SuppressWarnings({ "rawtypes" })
						Class c = field.getType();

						Method method = null;

						try {
							method = c.getDeclaredMethod("valueOf", String.class);
						} catch (NoSuchMethodException e) {
							e.printStackTrace();
							DTLog.w("c.getDeclaredMethod error!");
							continue;
						}

						try {
							value = method.invoke(c, value);

						} catch (IllegalArgumentException e) {
							e.printStackTrace();
							DTLog.w("method.invoke error! c=" + c + " value="
									+ value);
							continue;
						} catch (IllegalAccessException e) {
							e.printStackTrace();
							DTLog.w("method.invoke error! c=" + c + " value="
									+ value);
							continue;
						} catch (InvocationTargetException e) {
							e.printStackTrace();
							DTLog.w("method.invoke error! c=" + c + " value="
									+ value);
							continue;
						}

					}

					// The recursive fill uses this instance's depth, aliases, type tags and nested
					// list, matched by field name, but no ignored keys.
					if (this.nestedFields.contains(field.getName())) {
						if (value instanceof JSONObject == false) {
							DTLog.w("value is not JSONObject");
							continue;

						}
						JSONObject json = (JSONObject) value;
						Object fieldObject = null;
						try {
							fieldObject = field.getType().newInstance();
						} catch (InstantiationException e) {
							e.printStackTrace();
							DTLog.w("field.getType().newInstance() error!");
							continue;
						} catch (IllegalAccessException e) {
							e.printStackTrace();
							DTLog.w("field.getType().newInstance() error!");
							continue;
						}
						this.fillFromJson(fieldObject, json, null);
						value = fieldObject;
					}

					// 使私有字段也可被赋值
					field.setAccessible(true);

					// A null value leaves the field unchanged.
					if (value == null) {
						DTLog.d("key:" + key + ", value is null \n" + field.getGenericType().toString() + " \n" + field.getType().toString());
						continue;
					}
					// A value whose type does not fit the field is logged, and the field keeps its
					// old value.
					try {
						field.set(object, value);
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
						DTLog.w(e.toString() + "key:" + key + ", value:" + value + "\nfield.getName():" + field.getName() + "\nfield.getGenericType():" + field.getGenericType().toString() + "\nfield.getType():" + field.getType().toString() + " " + field.getType().isEnum() + "\nfield.getDeclaringClass():"
								+ field.getDeclaringClass().toString() + "\n" + field.getDeclaringClass().isEnum());
					} catch (IllegalAccessException e) {
						e.printStackTrace();
						DTLog.w(e.toString() + "\nkey:" + key + ", value:" + value + "\nfield.getName():" + field.getName() + "\nfield.getGenericType():" + field.getGenericType().toString() + "\nfield.getType():" + field.getType().toString() + " " + field.getType().isEnum() + "\nfield.getDeclaringClass():"
								+ field.getDeclaringClass().toString() + "\n" + field.getDeclaringClass().isEnum());
					}

				}
				else {
					continue;
				}

			}
		}
		// Returns true on every path that reaches the end, whatever keys were skipped.
		return true;
	}

	/**
	 * Fields are gathered from the subclass first, then each superclass, for depth levels. A field
	 * that cannot be read stays null, and org.json's put drops a key whose value is null, so such
	 * fields are absent from the output.
	 */
	private JSONObject toJson(Object object, int depth, ArrayList nestedFields, ArrayList ignoredKeys) {
		if (object == null) {
			object = this;
		}
		
		Class clazz = object.getClass();
		ArrayList fields = new ArrayList();
		for (int pi = 0; pi < depth; pi++) {
			Field[] fieldsTmp = clazz.getDeclaredFields();
			for (Field f : fieldsTmp) {
				// The exact type name is compared, so only fields declared as Runnable itself are
				// left out.
				if (!f.getGenericType().toString().equals("java.lang.Runnable")) {
					fields.add(f);
				}
			}
			clazz = clazz.getSuperclass();
		}

		JSONObject result = new JSONObject();
		for (Object fieldObject : fields) {
			Field field = (Field) fieldObject;

			if (ignoredKeys != null && ignoredKeys.contains(field.getName())) {
				continue;
			}

			if (Modifier.isStatic(field.getModifiers())) {

				continue;
			}
			field.setAccessible(true); // 使可访问

			Object value = null;
			try {
				value = field.get(object);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				DTLog.w("field.get(object) error! field=" + field.getName() + " object=" + object + " field.getGenericType().toString()=" + field.getGenericType().toString());
			} catch (IllegalAccessException e) {
				e.printStackTrace();
				DTLog.w("field.get(object) error! field=" + field.getName() + " object=" + object + " field.getGenericType().toString()=" + field.getGenericType().toString());
			}

			// Only an exact ArrayList<String> or ArrayList<Long> declaration becomes a JSONArray;
			// any other list type is put as it is.
			if(value != null && field.getGenericType().toString().equals("java.util.ArrayList<java.lang.String>")) {
				if (value instanceof ArrayList == false) {
					DTLog.w("!(value instanceof ArrayList)");
					return result;
				}
				else {
					
					ArrayList list = (ArrayList) value;
					JSONArray array = new JSONArray(list);
					value = array;
				}


			}
			
			if(value != null && field.getGenericType().toString().equals("java.util.ArrayList<java.lang.Long>")) {
				if (value instanceof ArrayList == false) {
					DTLog.w("!(value instanceof ArrayList)");
					return result;
				}
				else {
					
					ArrayList list = (ArrayList) value;
					JSONArray array = new JSONArray(list);
					value = array;
				}


			}

			// Any HashMap whose keys are String and whose values are a java.lang type is written
			// as a JSON object.
			if(value != null && field.getGenericType().toString().startsWith("java.util.HashMap<java.lang.String, java.lang.")) {
				if (value instanceof HashMap == false) {
					DTLog.w("!(value instanceof HashMap)");
					return result;
				}
				else {
					
					HashMap map = (HashMap) value;
					JSONObject array = new JSONObject(map);
					value = array;
				}
			}

			// A nested object is written with its own declared fields only, and with no nested or
			// ignored lists. A null one is left out, as toJson would take null for this object.
			if (value != null && nestedFields != null && nestedFields.contains(field.getName())) {
				value = toJson(value, 1, null, null);
			}

			try {
				result.put(field.getName(), value);
			} catch (JSONException e) {
				e.printStackTrace();
				DTLog.w("result.put(field.getName(), value) error! , field.getName()=" + field.getName() + " value=" + value + " field.getGenericType().toString()=" + field.getGenericType().toString());
			}

		}

		return result;
	}

	/**
	 * Only an encoding failure returns false; the write itself goes through FileBytes.writeBytes.
	 * It is synchronized on this, like load, so the two do not interleave.
	 */
	private synchronized boolean save() {

		JSONObject json = this.toJson(null, this.depth, this.nestedFields, this.ignoredKeys);

		// toJson already skips these names, so this loop removes only what toJson let through.
		if (!this.ignoredKeys.isEmpty()) {
			for (String key : (ArrayList<String>)this.ignoredKeys) {
				json.remove(key);
			}
		}

		try {
			byte[] bs = json.toString().getBytes("UTF8");
			FileBytes.writeBytes(bs,this.getFilePath());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			DTLog.w("UnsupportedEncodingException error! jsonObject=" + json.toString() + " path=" + this.getFilePath());
			return false;
		}
		
		return true;
	}

	/**
	 * The result of delete is not checked, and nothing is done when the file is absent.
	 */
	private void deleteFile()
	{
		String fullPath = this.getFilePath();
		File file = new File(fullPath);

		if (file.exists()) {
			file.delete();
		}
	}
	
	/**
	 * Returns null for a null or empty key, or when none of the first depth classes, starting from
	 * the object's runtime class, declares the name. It uses this instance's depth for nested
	 * objects too.
	 */
	private Field findField(Object object, String key) {

		Field field = null;
		if (key == null) {
			DTLog.w("key == null");
			return field;
		}
		else if (key.length() == 0) {
			DTLog.w("key.length() == 0");
			return field;
		}
		
		if (object == null) {
			object = this;
		}
		
		Class clazz = object.getClass();
		for (int i = 0; i < this.depth; i++) {
			try {

				field = clazz.getDeclaredField(key);
				break;
			} catch (NoSuchFieldException ex) {
				clazz = clazz.getSuperclass();
			}
		}

		return field;
	}
	
	/**
	 * A later alias for the same JSON key replaces the earlier one.
	 */
	private void addAlias(String localKey, String remoteKey){
		this.aliases.put(localKey, remoteKey);
	}
	
	/**
	 * The first registration wins: a later call for a field that already has a tag changes
	 * nothing.
	 */
	private void addFieldType(String field, String type) {
		if(!this.fieldTypes.containsKey(field)) {
			this.fieldTypes.put(field, type);
		}
	}
	
	/**
	 * The pattern also matches the empty string: "" and "12" give true, and "-1" gives false.
	 */
	private static boolean isNumeric(String str){ 
		   Pattern pattern = Pattern.compile("[0-9]*"); 
		   return pattern.matcher(str).matches();    
		}
	
	/**
	 * A null or empty array gives false; otherwise each trimmed element must be digits only, and a
	 * blank element still counts as numeric.
	 */
	private static boolean allNumeric(String[] values){
		if (values == null || values.length == 0) {
			return false;
		}
		
		boolean result = false;
		for (int i = 0; i < values.length; i++) {
			   Pattern pattern = Pattern.compile("[0-9]*"); 
			   result = pattern.matcher(values[i].trim()).matches(); 
			   if (!result) {
				return false;
			}
		}
		
		return result; 
	}
	
	/**
	 * Trims the text and removes one pair of quotes only when it both starts and ends with a
	 * quote: " \"ab\" " gives ab, while ab stays ab; null or blank input gives "".
	 */
	private static String unquote(String from) {
		String to;
		if (from == null || from.trim().length() == 0) {
			to = "";
		}
		else {
			to = from;
			to = to.trim();
			if ("\"".equals(String.valueOf(to.charAt(0))) && "\"".equals(String.valueOf(to.charAt(to.length()-1)))) {
				to = to.substring(1, to.length() - 1);
			}
		}

		return to;
	}
	
	/**
	 * Removes every quote and every "=" anywhere in the text, e.g. "\"a=b\"" becomes ab.
	 */
	private static String cleanKey(String from) {
		String tempKey = from.replaceAll("\"", "");
		tempKey = tempKey.replaceAll("=", "");
		return tempKey;
	}
	
	/**
	 * Removes quotes and "=" before parsing: "\"42\"" gives 42 and blank gives 0; "-5" parses,
	 * while "4x" throws NumberFormatException.
	 */
	private static long parseLongValue(String from) {
		long to;

		if (from == null || from.trim().length() == 0) {
			to = 0;
		}
		else {
			String tempValue = from.replaceAll("\"", "");
			tempValue = tempValue.replaceAll("=", "");

			if (tempValue == null || tempValue.trim().length() == 0) {
				to = 0;
			}
			else {
				to = Long.parseLong(tempValue);
			}
		}
		return to;
	}
	
	/**
	 * Only the exact text true or TRUE, once quotes and "=" are removed, gives true; "True" gives
	 * false.
	 */
	private static boolean parseBool(String from) {
		boolean to;
		
		String tempBool = from.replaceAll("\"", "");
		tempBool = tempBool.replaceAll("=", "");
		if (tempBool.equals("true") || tempBool.equals("TRUE")) {
			to = true;
		}
		else {
			to = false;
		}
		return to;
	}

}
