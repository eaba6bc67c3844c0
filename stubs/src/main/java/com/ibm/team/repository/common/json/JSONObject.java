// Stand-in for the team server platform: a plain, in-memory replacement of the host type that the reports service calls.
package com.ibm.team.repository.common.json;

import java.util.LinkedHashMap;
import java.util.Map;

/** A JSON object: its toString() writes it as JSON text. */
public class JSONObject extends LinkedHashMap<String, Object> {
	private static final long serialVersionUID = 1L;

	@Override
	public String toString() {
		StringBuilder json = new StringBuilder();
		write(json, this);
		return json.toString();
	}

	private static void write(StringBuilder json, Object value) {
		if (value instanceof Map) {
			json.append('{');
			String separator = ""; //$NON-NLS-1$
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
				json.append(separator);
				write(json, String.valueOf(entry.getKey()));
				json.append(':');
				write(json, entry.getValue());
				separator = ","; //$NON-NLS-1$
			}
			json.append('}');
		} else if (value == null || value instanceof Boolean || value instanceof Number) {
			json.append(value);
		} else {
			json.append('"');
			for (char c : value.toString().toCharArray()) {
				if (c == '"' || c == '\\')
					json.append('\\').append(c);
				else if (c < 0x20)
					json.append(String.format("\\u%04x", (int) c)); //$NON-NLS-1$
				else
					json.append(c);
			}
			json.append('"');
		}
	}
}
