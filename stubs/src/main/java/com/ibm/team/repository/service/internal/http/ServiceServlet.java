// Stand-in for the team server platform: a plain, in-memory replacement of the host type that the reports service calls.
package com.ibm.team.repository.service.internal.http;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.LicenseNotGrantedException;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.transport.ITeamContentService;
import com.ibm.team.repository.common.transport.ITeamRestService;
import com.ibm.team.repository.common.transport.TeamContent;
import com.ibm.team.repository.common.transport.services.TeamServiceRegistry;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.TeamRawService;

/**
 * Serves /service/&lt;interface name&gt;/&lt;rest&gt; from the service registered for that interface: raw
 * services get perform_GET/perform_POST with uri = &lt;rest&gt;, content services answer GET with get(&lt;rest&gt;),
 * REST services run get&lt;Rest&gt;/post&lt;Rest&gt; with a Params object filled from the request parameters.
 */
public class ServiceServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		handle(req, resp, false);
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		handle(req, resp, true);
	}

	private void handle(HttpServletRequest req, HttpServletResponse resp, boolean post) throws IOException {
		String path = req.getPathInfo() == null ? "" : req.getPathInfo().substring(1); //$NON-NLS-1$
		int slash = path.indexOf('/');
		String apiName = slash < 0 ? path : path.substring(0, slash);
		String rest = slash < 0 ? "" : path.substring(slash + 1); //$NON-NLS-1$
		try {
			String user = basicUser(req);
			if (user != null)
				AbstractService.login(user);
			Class<?> api = apiClass(apiName);
			Object service = api == null ? null : TeamServiceRegistry.INSTANCE.getService(api);
			if (service == null) {
				error(resp, HttpServletResponse.SC_NOT_FOUND, "NotFound", "No service " + apiName); //$NON-NLS-1$ //$NON-NLS-2$
			} else if (service instanceof TeamRawService) {
				if (post)
					((TeamRawService) service).perform_POST(rest, req, resp);
				else
					((TeamRawService) service).perform_GET(rest, req, resp);
			} else if (service instanceof ITeamContentService) {
				if (post)
					error(resp, HttpServletResponse.SC_METHOD_NOT_ALLOWED, "MethodNotAllowed", "POST " + apiName); //$NON-NLS-1$ //$NON-NLS-2$
				else
					content((ITeamContentService) service, rest, resp);
			} else if (ITeamRestService.class.isAssignableFrom(api)) {
				rest(api, service, (post ? "post" : "get") + upperFirst(rest), req, resp); //$NON-NLS-1$ //$NON-NLS-2$
			} else {
				error(resp, HttpServletResponse.SC_NOT_FOUND, "NotFound", "Not a REST service: " + apiName); //$NON-NLS-1$ //$NON-NLS-2$
			}
		} catch (Throwable e) {
			Throwable t = e instanceof InvocationTargetException ? e.getCause() : e;
			int status = status(t);
			if (status == HttpServletResponse.SC_INTERNAL_SERVER_ERROR)
				log("Service call failed: " + path, t); //$NON-NLS-1$
			if (!resp.isCommitted())
				error(resp, status, t.getClass().getSimpleName(), t.getMessage());
		} finally {
			AbstractService.logout();
		}
	}

	private static String basicUser(HttpServletRequest req) {
		String auth = req.getHeader("Authorization"); //$NON-NLS-1$
		if (auth == null || !auth.regionMatches(true, 0, "Basic ", 0, 6)) //$NON-NLS-1$
			return null;
		String pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
		String user = pair.indexOf(':') < 0 ? pair : pair.substring(0, pair.indexOf(':'));
		return user.isEmpty() ? null : user;
	}

	/** The interface by name, from the context class loader, else from the loader of this class. */
	private static Class<?> apiClass(String name) {
		for (ClassLoader loader : new ClassLoader[] { Thread.currentThread().getContextClassLoader(),
				ServiceServlet.class.getClassLoader() }) {
			try {
				if (loader != null)
					return Class.forName(name, true, loader);
			} catch (ClassNotFoundException | LinkageError e) {
				// try the next loader
			}
		}
		return null;
	}

	private static String upperFirst(String name) {
		return name.isEmpty() ? name : Character.toUpperCase(name.charAt(0)) + name.substring(1);
	}

	private static int status(Throwable t) {
		if (t instanceof ItemNotFoundException || t instanceof FileNotFoundException)
			return HttpServletResponse.SC_NOT_FOUND;
		if (t instanceof PermissionDeniedException || t instanceof LicenseNotGrantedException)
			return HttpServletResponse.SC_FORBIDDEN;
		if (t instanceof IllegalArgumentException)
			return HttpServletResponse.SC_BAD_REQUEST;
		return HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
	}

	private static void content(ITeamContentService service, String uri, HttpServletResponse resp) throws Exception {
		TeamContent content = service.get(uri);
		if (content == null) {
			error(resp, HttpServletResponse.SC_NOT_FOUND, "NotFound", uri); //$NON-NLS-1$
			return;
		}
		String type = content.getContentType();
		resp.setContentType(type != null ? type : "application/octet-stream"); //$NON-NLS-1$
		try (InputStream in = content.getInputStream()) {
			OutputStream out = resp.getOutputStream();
			if (in != null)
				in.transferTo(out);
		}
	}

	private static void rest(Class<?> api, Object service, String name, HttpServletRequest req, HttpServletResponse resp)
			throws Exception {
		Method method = find(api.getMethods(), name, null);
		if (method == null)
			method = find(service.getClass().getMethods(), name, service.getClass());
		if (method == null) {
			error(resp, HttpServletResponse.SC_NOT_FOUND, "NotFound", "No method " + name + " in " + api.getName()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			return;
		}
		Object[] args = new Object[method.getParameterCount()];
		if (args.length == 1)
			args[0] = params(method.getParameterTypes()[0], req);
		method.trySetAccessible();
		Object result = method.invoke(service, args);
		resp.setStatus(HttpServletResponse.SC_OK);
		if (method.getReturnType() == void.class)
			return;
		resp.setContentType("application/json; charset=UTF-8"); //$NON-NLS-1$
		resp.getOutputStream().write(Json.write(result).getBytes(StandardCharsets.UTF_8));
	}

	/** The public get/post method with that name and at most one parameter (declared in owner, when given). */
	private static Method find(Method[] methods, String name, Class<?> owner) {
		for (Method m : methods) {
			if (m.getName().equals(name) && m.getParameterCount() <= 1 && !Modifier.isStatic(m.getModifiers())
					&& (owner == null || m.getDeclaringClass() == owner))
				return m;
		}
		return null;
	}

	private static Object params(Class<?> type, HttpServletRequest req) throws Exception {
		java.lang.reflect.Constructor<?> ctor = type.getDeclaredConstructor();
		ctor.trySetAccessible();
		Object params = ctor.newInstance();
		for (Field f : type.getFields()) {
			String[] values = req.getParameterValues(f.getName());
			Class<?> t = f.getType();
			if (values == null && t == String[].class)
				values = new String[0]; // a list parameter that is not sent is empty
			if (values == null || (values.length == 0 && t != String[].class) || Modifier.isStatic(f.getModifiers())
					|| Modifier.isFinal(f.getModifiers()))
				continue;
			String v = values.length == 0 ? null : values[0];
			if (t == String[].class)
				f.set(params, values);
			else if (t == String.class)
				f.set(params, v);
			else if (t == int.class || t == Integer.class)
				f.set(params, Integer.valueOf(v.trim()));
			else if (t == long.class || t == Long.class)
				f.set(params, Long.valueOf(v.trim()));
			else if (t == boolean.class || t == Boolean.class)
				f.set(params, Boolean.valueOf(v.trim()));
			else if (t == double.class || t == Double.class)
				f.set(params, Double.valueOf(v.trim()));
			else
				throw new IllegalArgumentException("Unsupported parameter type of " + f.getName()); //$NON-NLS-1$
		}
		return params;
	}

	private static void error(HttpServletResponse resp, int status, String error, String message) throws IOException {
		resp.reset();
		resp.setStatus(status);
		resp.setContentType("application/json; charset=UTF-8"); //$NON-NLS-1$
		Map<String, String> body = new LinkedHashMap<>();
		body.put("error", error); //$NON-NLS-1$
		body.put("message", message); //$NON-NLS-1$
		resp.getOutputStream().write(Json.write(body).getBytes(StandardCharsets.UTF_8));
	}
}
