package com.ibm.team.reports.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.ast.IItemQueryModel;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.query.ast.IStringField;
import com.ibm.team.repository.common.query.ast.IUUIDField;

/**
 * Static helpers shared by the reports components.
 */
public class Util {

	private Util() {
	}

	/**
	 * The SHA-1 digest of the UTF-8 bytes of the text, as 40 lower-case hex digits.
	 */
	public static String getHash(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8)); //$NON-NLS-1$
			StringBuilder hash = new StringBuilder(digest.length * 2);
			for (byte b : digest) {
				hash.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
			}
			return hash.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The last segment of each name given as a path: "/Root/Core/Dev" gives "Dev"; a plain name is
	 * kept as it is.
	 */
	public static String[] lastSegments(String[] names) {
		String[] segments = new String[names.length];
		for (int i = 0; i < names.length; i++) {
			segments[i] = names[i].substring(names[i].lastIndexOf('/') + 1);
		}
		return segments;
	}

	public static IPredicate inStringArray(IStringField field, String[] values) {
		return field._in(values);
	}

	public static IPredicate inStringList(IStringField field, List<String> values) {
		return field._in(values.toArray(new String[values.size()]));
	}

	/**
	 * Holds when the item id field equals the id of one of the handles (no handle: matches nothing).
	 * Creates one UUID placeholder per handle and appends the handle's item id to queryArgs, in order.
	 * The field alone decides the match; the model it belongs to is not needed.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static IPredicate inHandleArray(IUUIDField itemIdField, IProcessAreaHandle[] handles, IItemQueryModel model,
			IItemQuery query, List queryArgs) {
		IPredicate predicate = null;
		for (IProcessAreaHandle handle : handles) {
			if (handle == null) {
				continue;
			}
			queryArgs.add(handle.getItemId());
			IPredicate p = itemIdField._eq(query.newUUIDArg());
			predicate = predicate == null ? p : predicate._or(p);
		}
		return predicate != null ? predicate : itemIdField._in(new UUID[0]);
	}

	/**
	 * A report id made from a report name: the letters, digits, '.', '_' and '-' of the trimmed
	 * name ("Open Work Items" gives "OpenWorkItems").
	 */
	public static String nameToId(String name) {
		if (name == null) {
			return null;
		}
		StringBuilder id = new StringBuilder();
		for (char c : name.trim().toCharArray()) {
			if (Character.isLetterOrDigit(c) || c == '.' || c == '_' || c == '-') {
				id.append(c);
			}
		}
		return id.toString();
	}

	/**
	 * The text URL-encoded as UTF-8 (null gives "").
	 */
	public static String utf8Encode(String text) throws UnsupportedEncodingException {
		return text == null ? "" : URLEncoder.encode(text, "UTF-8"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Copies the rest of the input to the output; neither is closed.
	 */
	public static void copy(InputStream input, OutputStream output) throws IOException {
		byte[] buffer = new byte[8192];
		for (int n = input.read(buffer); n != -1; n = input.read(buffer)) {
			output.write(buffer, 0, n);
		}
	}
}
