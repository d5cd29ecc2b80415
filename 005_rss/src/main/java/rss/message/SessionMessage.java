/*
 * Holds one protocol message: a command name plus string parameters, with typed put/get overloads
 * that convert through String.valueOf and RssUtil parsing with a fallback default.
 * getCommandAsString builds the single wire line that SessionLogin writes, escaping tab, newline
 * and carriage return in values so each message stays on one line. addProperties and getProperties
 * pack a whole map into numbered key.N/value.N parameters and unpack it again.
 */
package rss.message;

import com.dalderio.util.RssUtil;
import com.dalderio.util.SanitizeUtils;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

public class SessionMessage {

	String command;
	/**
	 * A Hashtable, so null names are rejected and iteration order, which is also the field order
	 * on the wire, is not the insertion order.
	 */
	Map<String, String> params;

	public SessionMessage(String pCommand) {
		command = pCommand;
		params	= new Hashtable<>();
	}
	
	public boolean put(String pName, int pValue) {
		return put(pName, String.valueOf(pValue));
	}
	
	public boolean put(String pName, long pValue) {
		return put(pName, String.valueOf(pValue));
	}
	
	public boolean put(String pName, boolean pValue) {
		return put(pName, String.valueOf(pValue));
	}
	
	public boolean put(String pName, float pValue) {
		return put(pName, String.valueOf(pValue));
	}
	
	/**
	 * A null value is silently skipped and any earlier value for the name is kept; the result is
	 * always true.
	 */
	public boolean put(String pName, String pValue) {
		if (pValue != null) {
			params.put(pName, pValue);
		}
		return true;
	}
	
	/**
	 * Every key and value must be a String; any other type fails the cast with a
	 * ClassCastException.
	 */
	public boolean put(Properties pProps) {
		if (pProps != null) {
			for (var entry : pProps.entrySet()) {
				this.put((String)entry.getKey(), (String)entry.getValue());
			}
		}
		return true;
	}

	public String get(String pName) {
		return params.get(pName);
	}

	/**
	 * A missing or unparseable parameter yields defVal, as decided by RssUtil.
	 */
	public int get(String pName, int defVal) {
		return RssUtil.str2int(get(pName), defVal);
	}

	public long get(String pName, long defVal) {
		return RssUtil.str2long(get(pName), defVal);
	}

	public boolean get(String pName, boolean defVal) {
		return RssUtil.str2bool(get(pName), defVal);
	}

	public float get(String pName, float defVal) {
		return RssUtil.str2float(get(pName), defVal);
	}

	public String get(String pName, String defVal) {
		String rc = get(pName);
		return (rc != null) ? rc : defVal;
	}

	/**
	 * True only if the name was present.
	 */
	public boolean remove(String pName) {
		return params.remove(pName) != null;
	}

	/**
	 * Returns the live entry set iterator, so removing through it changes this message.
	 */
	public Iterator iterator() {
		return params.entrySet().iterator();
	}

	public Properties toProperties() {
		Properties props = new Properties();
		for (var param : params.entrySet()) {
			props.put(param.getKey(), param.getValue());
		}
		return props;
	}

	public boolean isCommand(String pCommand) {
		return command.equals(pCommand);
	}

	public String getCommand() {
		return command;
	}
	
	public Map<String, String> getParams() {
		return params;
	}

	/*
	 * Copies the map entries into the message's parameters as numbered pairs
	 * (key.0/value.0, key.1/value.1, ...). They must be read back the same way (see #getProperties()).
	 */
	public void addProperties(Map<String, String> properties) {
		// A null value is skipped by put, so that pair's value.N is absent and reads back as null.
		if (properties != null) {
			int i = 0;
			for (var e : properties.entrySet()) {
				put("key." + i, e.getKey());
				put("value." + i, e.getValue());
				i++;
			}
		}
	}
	
	/*
	 * This is the reader counterpart of {@link #addProperties(Map)}.  This returns
	 * parameters that have the key structure key.0, key.1, etc. and their respective values.
	 */
	public Map<String, String> getProperties() {
		Map<String, String> properties = new HashMap<>();
		int i = 0;
		while (true) {
			final String key = get("key." + i);
			final String value = get("value." + i);
			// Reading stops at the first missing or empty key.N, so a gap in the numbering hides
			// all later pairs.
			if (RssUtil.isNotEmptyString(key)) {
				properties.put(key, value);
				i++;
			}
			else {
				break;
			}
		}
		// An empty result gives null instead of an empty map, so callers must check for it.
		return (i != 0) ? properties : null;
	}

	/**
	 * Example: command SET with param a="x\ty" gives "SET\ta=" followed by x, an escaped tab and
	 * y, all on one line.
	 */
	public String getCommandAsString() {
		StringBuilder parambuf = new StringBuilder();
		parambuf.append(command);

		for (var paramEntry : params.entrySet()) {
			String name  = paramEntry.getKey();
			String value = paramEntry.getValue();
			parambuf.append( convertToRssProtocolLine(name, value) );
		}
		return parambuf.toString();
	}

	/**
	 * Returns the message command string sanitized for logging.
	 * 
	 * @return A sanitized string representation of the message suitable for logging
	 */
	@Override
	public String toString() {
		return SanitizeUtils.sanitizeForLogging(getCommandAsString());
	}

	private static StringBuffer convertToRssProtocolLine(String name, String value) {
		// Only values are escaped; a name that holds a tab, '=' or newline would break the line
		// format that SessionLogin.recv parses.
		value = RssUtil.replaceAll(
					RssUtil.replaceAll(
					RssUtil.replaceAll(
				value, "\t", "\\\\\\t"),
							"\n",   "\\\\\\n"),
							"\r",   "\\\\\\r");

		return new StringBuffer().append("\t").append(name).append("=").append(value);
	}
}
