/*
 * Stand-in for the generated CRM client class of the same name (com.sforce.soap.enterprise, generated from one
 * customer's service description, served by no registry). Instead of a remote service it keeps the records in
 * memory, shared by every connection of this process: create, update, query (SELECT fields FROM type
 * [WHERE field = 'value']) and describe work on that store. It offers no sign-in. A field's picklist offers
 * the distinct values that the stored records of its type hold, as the store has no schema administration.
 */
package com.sforce.soap.enterprise;

import com.sforce.soap.enterprise.sobject.Case;
import com.sforce.soap.enterprise.sobject.SObject;
import com.sforce.ws.ConnectionException;
import com.sforce.ws.ConnectorConfig;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EnterpriseConnection {

	private static final Pattern SELECT = Pattern.compile(
			"(?is)\\s*SELECT\\s+.+?\\s+FROM\\s+(\\w+)(?:\\s+WHERE\\s+(\\w+)\\s*=\\s*'((?:[^'\\\\]|\\\\.)*)')?\\s*");

	private static final Map<String, List<SObject>> records = new LinkedHashMap<>();
	private static long lastId;
	private static long lastCaseNumber;

	public EnterpriseConnection(ConnectorConfig config) throws ConnectionException {
	}

	public SaveResult[] create(SObject[] sObjects) throws ConnectionException {
		synchronized (records) {
			SaveResult[] results = new SaveResult[sObjects.length];
			for (int i = 0; i < sObjects.length; i++) {
				SObject stored = copy(sObjects[i], newInstance(sObjects[i].getClass()), false);
				stored.setId(String.format("a%017d", ++lastId));
				if (stored instanceof Case)
					((Case) stored).setCaseNumber(String.format("%08d", ++lastCaseNumber));
				records.computeIfAbsent(stored.getClass().getSimpleName(), k -> new ArrayList<>()).add(stored);
				results[i] = new SaveResult(stored.getId(), true);
			}
			return results;
		}
	}

	/**
	 * Sets the fields that are not null on the stored record of the same Id.
	 */
	public SaveResult[] update(SObject[] sObjects) throws ConnectionException {
		synchronized (records) {
			SaveResult[] results = new SaveResult[sObjects.length];
			for (int i = 0; i < sObjects.length; i++) {
				results[i] = new SaveResult(null, false);
				for (SObject stored : records.getOrDefault(sObjects[i].getClass().getSimpleName(), List.of())) {
					if (stored.getId().equals(sObjects[i].getId())) {
						copy(sObjects[i], stored, true);
						results[i] = new SaveResult(stored.getId(), true);
					}
				}
			}
			return results;
		}
	}

	public QueryResult query(String queryString) throws ConnectionException {
		Matcher m = SELECT.matcher(queryString);
		if (!m.matches())
			throw new ConnectionException("MALFORMED_QUERY: " + queryString);
		synchronized (records) {
			List<SObject> found = new ArrayList<>();
			for (SObject stored : records.getOrDefault(m.group(1), List.of())) {
				if (m.group(2) == null || m.group(3).replaceAll("\\\\(.)", "$1").equals(get(stored, m.group(2))))
					found.add(copy(stored, newInstance(stored.getClass()), false));
			}
			return new QueryResult(found.toArray(new SObject[0]));
		}
	}

	public DescribeSObjectResult describeSObject(String sObjectType) throws ConnectionException {
		Class<?> type;
		try {
			type = Class.forName(SObject.class.getPackageName() + "." + sObjectType);
		} catch (ClassNotFoundException e) {
			throw new ConnectionException("INVALID_TYPE: " + sObjectType);
		}
		synchronized (records) {
			List<Field> fields = new ArrayList<>();
			for (Method getter : type.getMethods()) {
				if (!getter.getName().startsWith("get") || getter.getParameterCount() != 0 || getter.getReturnType() != String.class)
					continue;
				String name = getter.getName().substring(3);
				Set<String> values = new LinkedHashSet<>();
				for (SObject stored : records.getOrDefault(sObjectType, List.of())) {
					Object value = get(stored, name);
					if (value != null)
						values.add((String) value);
				}
				List<PicklistEntry> entries = new ArrayList<>();
				for (String value : values)
					entries.add(new PicklistEntry(value));
				fields.add(new Field(name, entries.toArray(new PicklistEntry[0])));
			}
			return new DescribeSObjectResult(fields.toArray(new Field[0]));
		}
	}

	private static Object get(SObject record, String field) throws ConnectionException {
		try {
			return record.getClass().getMethod("get" + field).invoke(record);
		} catch (ReflectiveOperationException e) {
			throw new ConnectionException("INVALID_FIELD: " + field);
		}
	}

	private static SObject newInstance(Class<? extends SObject> type) throws ConnectionException {
		try {
			return type.getConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new ConnectionException(e.getMessage(), e);
		}
	}

	/**
	 * Copies every field that has a getter and a setter; with skipNulls, only those that are set.
	 */
	private static SObject copy(SObject from, SObject to, boolean skipNulls) throws ConnectionException {
		try {
			for (Method getter : from.getClass().getMethods()) {
				if (!getter.getName().startsWith("get") || getter.getParameterCount() != 0)
					continue;
				Method setter;
				try {
					setter = to.getClass().getMethod("set" + getter.getName().substring(3), getter.getReturnType());
				} catch (NoSuchMethodException e) {
					continue;
				}
				Object value = getter.invoke(from);
				if (value != null || !skipNulls)
					setter.invoke(to, value);
			}
			return to;
		} catch (ReflectiveOperationException e) {
			throw new ConnectionException(e.getMessage(), e);
		}
	}
}
