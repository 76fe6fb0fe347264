// Stand-in for the orchestration server's inventory: hosts the plug-ins that the data file names
// (through the plug-in host stand-in) and answers the client's inventory calls from them. The
// plug-ins' descriptors are missing, so the data file declares per plug-in what they would: the
// relation of its roots, the relations that list each type's children, and how its objects'
// classes give a type, an id and a name (format in server-data.properties).
package ch.dunes.vso.server;

import java.io.File;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ch.dunes.model.sdk.FinderResult;
import ch.dunes.model.sdk.ModuleInfo;
import ch.dunes.model.sdk.SDKFinderException;
import ch.dunes.model.type.NotFoundObject;
import ch.dunes.model.type.TypeConverter;
import ch.dunes.model.type.TypeResolver;
import ch.dunes.vso.host.PluginHost;
import ch.dunes.vso.sdk.api.HasChildrenResult;
import ch.dunes.vso.sdk.api.IPluginFactory;
import ch.dunes.vso.sdk.api.IPluginNotificationHandler;
import ch.dunes.vso.sdk.helper.SDKHelper;

class ServerInventory {
	private static final Pattern GETTER = Pattern.compile("\\{(\\w+)\\}");

	private final Properties data;
	private final Map<String, PluginHost> hosts = new TreeMap<>();
	private final Map<String, ModuleInfo> modules = new TreeMap<>();
	/** One factory per plug-in and user ("<module>|<user>"), as a login gets on the server. */
	private final Map<String, IPluginFactory> factories = new ConcurrentHashMap<>();

	ServerInventory(Properties data) throws Exception {
		this.data = data;
		if (data.getProperty("plugins.config.dir") != null) {
			System.setProperty(SDKHelper.CONFIG_DIR_PROPERTY, data.getProperty("plugins.config.dir"));
		}
		for (String key : new TreeSet<>(data.stringPropertyNames())) {
			String name = key.substring(Math.min(7, key.length()));
			if (key.startsWith("plugin.") && !name.contains(".")) {
				String[] f = data.getProperty(key).split("\\|");
				hosts.put(name, new PluginHost(f[0], name, new File(f[1])));
				ModuleInfo info = new ModuleInfo(name, f.length > 2 ? f[2] : name, data.getProperty(key + ".root") != null);
				String prefix = key + ".image.";
				for (String imageKey : data.stringPropertyNames()) {
					if (imageKey.startsWith(prefix)) {
						try (InputStream in = ServerInventory.class.getResourceAsStream(data.getProperty(imageKey))) {
							if (in != null) {
								info.putImage(imageKey.substring(prefix.length()), in.readAllBytes());
							}
						}
					}
				}
				modules.put(name, info);
			}
		}
	}

	ModuleInfo[] getAllModuleInfo() {
		return modules.values().toArray(new ModuleInfo[0]);
	}

	ModuleInfo getModuleInfo(String module) {
		return modules.get(module);
	}

	/** A failure of a plug-in as the client gets it: the message and, as details, the stack trace. */
	static SDKFinderException failure(String message, Throwable e) {
		StringWriter trace = new StringWriter();
		e.printStackTrace(new PrintWriter(trace));
		return new SDKFinderException(message + ": " + e, trace.toString());
	}

	private IPluginFactory factory(String module, String user) throws SDKFinderException {
		PluginHost host = hosts.get(module);
		if (host == null) {
			throw new SDKFinderException("No plug-in " + module, null);
		}
		try {
			return factories.computeIfAbsent(module + "|" + user, k -> {
				try {
					return host.createPluginFactory(user, data.getProperty("user." + user), new IPluginNotificationHandler() {
						// The plug-in's invalidate, delete and update notifications are all
						// dropped here, so nothing is passed on to a client, which sees a change
						// only by asking again.
						public void notifyElementInvalidate(String type, String id) {
						}

						public void notifyElementDeleted(String type, String id) {
						}

						public void notifyElementUpdated(String type, String id) {
						}
					});
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			});
		} catch (RuntimeException e) {
			throw failure("Plug-in " + module + " does not start", e.getCause() != null ? e.getCause() : e);
		}
	}

	/** The plug-in relations that list the children of a type ("plugin.<module>.children.<type>"). */
	private String[] relations(String module, String sdkType) {
		String rel = data.getProperty("plugin." + module + ".children." + sdkType, "").trim();
		return rel.isEmpty() ? new String[0] : rel.split("\\s*,\\s*");
	}

	List<Object> findRelation(String type, String id, String relation, String user) throws SDKFinderException {
		TypeResolver resolver = new TypeResolver(type);
		String module = resolver.getModuleName();
		IPluginFactory factory = factory(module, user);
		List<Object> result = new ArrayList<>();
		try {
			if (id == null && resolver.getSdkType().isEmpty()) {
				add(result, module, factory.findRelation(null, null, data.getProperty("plugin." + module + ".root")));
			} else if ("CHILDREN".equals(relation)) {
				for (String rel : relations(module, resolver.getSdkType())) {
					add(result, module, factory.findRelation(resolver.getSdkType(), id, rel));
				}
			} else {
				add(result, module, factory.findRelation(resolver.getSdkType(), id, relation));
			}
		} catch (RuntimeException e) {
			throw failure("Plug-in " + module + " failed to list " + type, e);
		}
		return result;
	}

	int hasChildrenInRelation(String type, String id, String relation, String user) throws SDKFinderException {
		TypeResolver resolver = new TypeResolver(type);
		IPluginFactory factory = factory(resolver.getModuleName(), user);
		String[] rels = "CHILDREN".equals(relation) ? relations(resolver.getModuleName(), resolver.getSdkType())
				: new String[] { relation };
		try {
			for (String rel : rels) {
				HasChildrenResult has = factory.hasChildrenInRelation(resolver.getSdkType(), id, rel);
				if (has == HasChildrenResult.Yes) {
					return 1;
				}
				// The plug-in does not know: count them.
				List<?> children = has == HasChildrenResult.Unknown ? factory.findRelation(resolver.getSdkType(), id, rel) : null;
				if (children != null && !children.isEmpty()) {
					return children.size();
				}
			}
		} catch (RuntimeException e) {
			throw failure("Plug-in " + resolver.getModuleName() + " failed to look into " + type, e);
		}
		return -1;
	}

	Object findForId(String type, String id, String user) throws SDKFinderException {
		TypeResolver resolver = new TypeResolver(type);
		Object found;
		try {
			found = factory(resolver.getModuleName(), user).find(resolver.getSdkType(), id);
		} catch (RuntimeException e) {
			throw failure("Plug-in " + resolver.getModuleName() + " failed to find " + type + " " + id, e);
		}
		return found == null ? new NotFoundObject(type, id) : convert(resolver.getModuleName(), found);
	}

	/** The plug-in drops its objects (module given) or one object (type and id given). */
	void invalidate(String module, String type, String id, String user) throws SDKFinderException {
		TypeResolver resolver = new TypeResolver(type == null ? module + ":" : type);
		try {
			if (type == null) {
				factory(module, user).invalidateAll();
			} else {
				factory(resolver.getModuleName(), user).invalidate(resolver.getSdkType(), id);
			}
		} catch (RuntimeException e) {
			throw failure("Plug-in " + resolver.getModuleName() + " failed to reload", e);
		}
	}

	private void add(List<Object> result, String module, List<?> objects) {
		if (objects != null) {
			for (Object o : objects) {
				result.add(o == null ? new TypeConverter.NullObject() : convert(module, o));
			}
		}
	}

	/**
	 * The inventory object of a plug-in object, from the first "plugin.<module>.finder.<class>" whose
	 * class the object is an instance of: "<type>|<id>|<name>[|<state>]", each "{getter}" replaced
	 * by what the object's getter gives.
	 */
	private FinderResult convert(String module, Object o) {
		String prefix = "plugin." + module + ".finder.";
		for (String key : new TreeSet<>(data.stringPropertyNames())) {
			if (key.startsWith(prefix) && isInstance(key.substring(prefix.length()), o)) {
				String[] f = data.getProperty(key).split("\\|");
				FinderResult result = new FinderResult(fill(f[0], o), fill(f[1], o), fill(f[2], o));
				if (f.length > 3) {
					result.put("state", fill(f[3], o));
				}
				return result;
			}
		}
		// An object whose class matches no finder key still appears: its type is the module plus
		// the class's simple name, and both its id and its name are its toString text.
		return new FinderResult(module + ":" + o.getClass().getSimpleName(), String.valueOf(o), String.valueOf(o));
	}

	private static boolean isInstance(String className, Object o) {
		try {
			return Class.forName(className, false, o.getClass().getClassLoader()).isInstance(o);
		} catch (ClassNotFoundException e) {
			return false;
		}
	}

	private static String fill(String template, Object o) {
		Matcher m = GETTER.matcher(template);
		StringBuilder sb = new StringBuilder();
		while (m.find()) {
			Object value;
			try {
				value = o.getClass().getMethod(m.group(1)).invoke(o);
			} catch (ReflectiveOperationException e) {
				throw new IllegalArgumentException("No getter " + m.group(1) + " on " + o.getClass().getName(), e);
			}
			m.appendReplacement(sb, Matcher.quoteReplacement(String.valueOf(value)));
		}
		return m.appendTail(sb).toString();
	}
}
