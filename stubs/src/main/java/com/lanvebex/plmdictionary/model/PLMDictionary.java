/*
 * Stand-in for the PLM dictionary runtime (com.lanvebex.plmdictionary.model.PLMDictionary): the dictionary of the
 * .metadata packages. At start it loads the classpath resources /vplm/metadata/*.metadata, with the procedure files
 * /vplm/metadata/procedures/<name>.proc that their UseProcedures attribute names; loadPackage adds a package file.
 * It answers the lookups by name over all the loaded packages (the Context does not restrict them), writes packages
 * into the dictionary stream, computes the keys from the loaded text, and keeps the tenants' time stamps in memory.
 */
package com.lanvebex.plmdictionary.model;

import com.lanvebex.plmdictionary.model.behavioral.PLMDictionaryFunction;
import com.lanvebex.plmdictionary.model.behavioral.PLMDictionaryImplementation;
import com.lanvebex.plmdictionary.model.behavioral.PLMDictionaryProcedure;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.Writer;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.Adler32;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import matrix.db.Context;
import matrix.util.MatrixException;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class PLMDictionary {
	private static final String METADATA = "vplm/metadata/";
	private static final String PROCEDURES = METADATA + "procedures/";
	private static PLMDictionary _dictionary;

	private final Map<String, PLMDictionaryModeler> _modelers = new LinkedHashMap<>();
	final Map<String, PLMDictionaryType> _classes = new ConcurrentHashMap<>();
	final Map<String, PLMDictionaryRelationClass> _relations = new ConcurrentHashMap<>();
	final Map<String, PLMDictionaryExtensionType> _extensions = new ConcurrentHashMap<>();
	final Map<String, PLMDictionaryPathType> _pathTypes = new ConcurrentHashMap<>();
	private final Map<String, PLMDictionaryDiscipline> _disciplines = new ConcurrentHashMap<>();
	/** By .proc name: the text, the functions. By name: the procedures and the functions. */
	private final Map<String, String> _procedureTexts = new ConcurrentHashMap<>();
	private final Map<String, List<PLMDictionaryFunction>> _functionsOfFile = new ConcurrentHashMap<>();
	private final Map<String, PLMDictionaryProcedure> _procedures = new ConcurrentHashMap<>();
	private final Map<String, PLMDictionaryFunction> _functions = new ConcurrentHashMap<>();
	/** By tenant ID: the dynamic dictionary time stamp and the admin changes last seen. */
	private final Map<String, String> _timeStamps = new ConcurrentHashMap<>();
	private final Map<String, String> _adminChanges = new ConcurrentHashMap<>();

	public static synchronized PLMDictionary getDictionary() {
		if (_dictionary == null) {
			PLMDictionary dictionary = new PLMDictionary();
			try {
				for (URL url : resources(METADATA, ".metadata"))
					dictionary.load(read(url), null, true);
			} catch (IOException e) {
				throw new IllegalStateException("Cannot load the PLM dictionary resources", e);
			}
			_dictionary = dictionary;
		}
		return _dictionary;
	}

	/** The classpath resources folder/*suffix (from folders and jars), by name, the first of a name only. */
	private static List<URL> resources(String folder, String suffix) throws IOException {
		ClassLoader loader = PLMDictionary.class.getClassLoader();
		Set<String> names = new TreeSet<>();
		for (URL url : Collections.list(loader.getResources(folder))) {
			if (url.getProtocol().equals("jar")) {
				JarURLConnection connection = (JarURLConnection) url.openConnection();
				connection.setUseCaches(false);
				try (JarFile jar = connection.getJarFile()) {
					for (JarEntry entry : Collections.list(jar.entries()))
						if (entry.getName().startsWith(folder) && entry.getName().indexOf('/', folder.length()) < 0)
							names.add(entry.getName().substring(folder.length()));
				}
			} else {
				try {
					String[] files = new File(url.toURI()).list();
					if (files != null)
						names.addAll(List.of(files));
				} catch (URISyntaxException | IllegalArgumentException e) {
					throw new IOException(e);
				}
			}
		}
		List<URL> urls = new ArrayList<>();
		for (String name : names)
			if (name.endsWith(suffix))
				urls.add(loader.getResource(folder + name));
		return urls;
	}

	private static String read(URL url) throws IOException {
		try (InputStream in = url.openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	public static String fastFileToString(URL url) throws IOException {
		return read(url);
	}

	private static Element parse(String text) throws IOException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			builder.setErrorHandler(new DefaultHandler());
			return builder.parse(new InputSource(new StringReader(text))).getDocumentElement();
		} catch (ParserConfigurationException | SAXException e) {
			throw new IOException(e);
		}
	}

	/** Loads the package file; replace: a package of the same name already loaded is replaced (else it is an error). */
	public void loadPackage(String path, boolean replace) throws IOException {
		File file = new File(path);
		load(Files.readString(file.toPath()), file.getAbsoluteFile().getParentFile(), replace);
	}

	/** folder: where a package file was read (its procedures are looked for in folder/procedures first), null for a resource. */
	private synchronized void load(String text, File folder, boolean replace) throws IOException {
		Element xml = parse(text);
		if (!xml.getNodeName().equals("Package") || xml.getAttribute("Name").isEmpty())
			throw new IOException("Not a metadata package: <" + xml.getNodeName() + " Name=\"" + xml.getAttribute("Name") + "\">");
		PLMDictionaryModeler modeler = new PLMDictionaryModeler(text, xml, folder == null);
		PLMDictionaryModeler old = _modelers.get(modeler.getName());
		if (old != null) {
			if (!replace)
				throw new IOException("Package " + modeler.getName() + " is already loaded");
			for (Map<String, ? extends PLMDictionaryItem> items : List.of(_classes, _relations, _extensions, _pathTypes, _disciplines))
				items.values().removeIf(item -> item._modeler == old);
		}
		_modelers.put(modeler.getName(), modeler);
		for (PLMDictionaryType type : modeler._types)
			_classes.put(type.getName(), type);
		for (PLMDictionaryRelationClass relation : modeler._relations)
			_relations.put(relation.getName(), relation);
		for (PLMDictionaryExtensionType extension : modeler._extensions)
			_extensions.put(extension.getName(), extension);
		for (PLMDictionaryPathType pathType : modeler._pathTypes)
			_pathTypes.put(pathType.getName(), pathType);
		for (PLMDictionaryDiscipline discipline : modeler._disciplines)
			_disciplines.put(discipline.getName(), discipline);
		for (String procedures : modeler.getUseProcedures())
			loadProcedures(procedures, folder);
	}

	/** The .proc file beside the package file (folder/procedures) or else in the resources; none is not an error. */
	private void loadProcedures(String name, File folder) throws IOException {
		File file = folder == null ? null : new File(new File(folder, "procedures"), name + ".proc");
		URL url = file != null && file.isFile() ? file.toURI().toURL() : PLMDictionary.class.getClassLoader().getResource(PROCEDURES + name + ".proc");
		if (url == null || file == null && _procedureTexts.containsKey(name))
			return;
		String text = read(url);
		Element xml = parse(text);
		List<PLMDictionaryFunction> functions = new ArrayList<>();
		for (Element procedure : PLMDictionaryItem.children(xml, "Procedure"))
			_procedures.put(procedure.getAttribute("Name"), new PLMDictionaryProcedure(procedure));
		for (Element function : PLMDictionaryItem.children(xml, "Function")) {
			functions.add(new PLMDictionaryFunction(function));
			_functions.put(function.getAttribute("Name"), functions.get(functions.size() - 1));
		}
		_functionsOfFile.put(name, functions);
		_procedureTexts.put(name, text);
	}

	List<PLMDictionaryFunction> functionsOf(PLMDictionaryModeler modeler) {
		List<PLMDictionaryFunction> functions = new ArrayList<>();
		for (String procedures : modeler.getUseProcedures())
			functions.addAll(_functionsOfFile.getOrDefault(procedures, List.of()));
		return functions;
	}

	/** The procedure whose implementation is the file (or whose name is the file's name, with or without extension). */
	PLMDictionaryProcedure procedureOfFile(String fileLocation) {
		for (PLMDictionaryProcedure procedure : _procedures.values()) {
			if (fileLocation.equals(procedure.getName()) || fileLocation.startsWith(procedure.getName() + "."))
				return procedure;
			for (PLMDictionaryImplementation implementation : procedure.getImplementationsImpl())
				if (fileLocation.equals(implementation.getFileLocation()))
					return procedure;
		}
		return null;
	}

	private static <T> T get(Map<String, T> items, String name) {
		return name == null ? null : items.get(name);
	}

	/** The item, if packageName is null or names its package. */
	private static <T extends PLMDictionaryItem> T in(String packageName, T item) {
		return item == null || packageName == null || packageName.equals(item._modeler.getName()) ? item : null;
	}

	/** A class, or else a package path type. */
	public PLMDictionaryType getTypeImpl(String name) {
		PLMDictionaryType type = get(_classes, name);
		return type != null ? type : get(_pathTypes, name);
	}

	public PLMDictionaryType getTypeImpl(Context context, String packageName, String name) {
		return in(packageName, getTypeImpl(name));
	}

	public PLMDictionaryRelationClass getRelationTypeImpl(String name) {
		return get(_relations, name);
	}

	public PLMDictionaryRelationClass getRelationTypeImpl(Context context, String packageName, String name) {
		return in(packageName, getRelationTypeImpl(name));
	}

	public PLMDictionaryExtensionType getExtensionTypeImpl(String name) {
		return get(_extensions, name);
	}

	public PLMDictionaryExtensionType getExtensionTypeImpl(Context context, String packageName, String name) {
		return in(packageName, getExtensionTypeImpl(name));
	}

	public synchronized PLMDictionaryModeler getModelerImpl(String name) {
		return get(_modelers, name);
	}

	public PLMDictionaryModeler getModelerImpl(Context context, String name) {
		return getModelerImpl(name);
	}

	public PLMDictionaryProcedure getProcedureImpl(String name) {
		return get(_procedures, name);
	}

	public PLMDictionaryProcedure getProcedureImpl(Context context, String name) {
		return getProcedureImpl(name);
	}

	public PLMDictionaryFunction getFunctionImpl(String name) {
		return get(_functions, name);
	}

	public PLMDictionaryFunction getFunctionImpl(Context context, String name) {
		return getFunctionImpl(name);
	}

	public PLMDictionaryDiscipline getDisciplineImpl(String name) {
		return get(_disciplines, name);
	}

	public PLMDictionaryDiscipline getDisciplineImpl(Context context, String name) {
		return getDisciplineImpl(name);
	}

	/** The classes of all the loaded packages. */
	public Collection<PLMDictionaryType> getAllTypes() {
		return new ArrayList<>(_classes.values());
	}

	/**
	 * Writes the packages, each after the loaded packages it uses (UseNames), except the ignored ones, with the
	 * <ProcedurePackage> of their .proc files; returns their names. An empty list stands for all the loaded packages
	 * but the ER ones (Architecture All or Native), which the streamifiers write themselves.
	 */
	public Collection<String> buildDictionaryStream(List<String> packages, List<String> ignored, Writer out, Context context) throws IOException {
		List<PLMDictionaryModeler> modelers = new ArrayList<>();
		synchronized (this) {
			Set<String> visited = new HashSet<>();
			if (packages == null || packages.isEmpty()) {
				packages = new ArrayList<>();
				for (PLMDictionaryModeler modeler : _modelers.values())
					if (!List.of("All", "Native").contains(String.valueOf(modeler.getArchitecture(context))))
						packages.add(modeler.getName());
			}
			for (String name : packages)
				withPrerequisites(name, visited, modelers);
		}
		Collection<String> written = new LinkedHashSet<>();
		for (PLMDictionaryModeler modeler : modelers)
			if (ignored == null || !ignored.contains(modeler.getName())) {
				modeler.dumpAsXML(out, false);
				out.write("\n");
				for (String procedures : modeler.getUseProcedures()) {
					String text = _procedureTexts.get(procedures);
					if (text != null)
						out.write(text.substring(text.indexOf("<ProcedurePackage")) + "\n");
				}
				written.add(modeler.getName());
			}
		return written;
	}

	private void withPrerequisites(String name, Set<String> visited, List<PLMDictionaryModeler> modelers) {
		PLMDictionaryModeler modeler = _modelers.get(name);
		if (modeler != null && visited.add(name)) {
			for (String prerequisite : modeler.getUseModelerNames())
				withPrerequisites(prerequisite, visited, modelers);
			modelers.add(modeler);
		}
	}

	/** Adler32 of the loaded package and procedure texts (resourcesOnly: those of the installed resources only). */
	private synchronized long checksum(boolean resourcesOnly) {
		Adler32 checksum = new Adler32();
		for (PLMDictionaryModeler modeler : _modelers.values())
			if (!resourcesOnly || modeler._fromResources)
				checksum.update(modeler._text.getBytes(StandardCharsets.UTF_8));
		for (String procedures : new TreeSet<>(_procedureTexts.keySet()))
			checksum.update(_procedureTexts.get(procedures).getBytes(StandardCharsets.UTF_8));
		return checksum.getValue();
	}

	/** The key of the installed dictionary (the packages of the resources). */
	public String getAdminKey() {
		return Long.toString(checksum(true));
	}

	/** The key of all the loaded packages. */
	public long getMetadataKey(Context context) {
		return checksum(false);
	}

	/** The loaded packages with property IRPCCusto true, as written in the stream. */
	public byte[] getIRPCCustoStream(Context context) {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		for (PLMDictionaryModeler modeler : modelers())
			if (Boolean.parseBoolean(modeler.getPropertyValue("IRPCCusto")) || "Yes".equals(modeler.getPropertyValue("IRPCCusto")))
				stream.writeBytes(modeler._text.substring(modeler._text.indexOf("<Package")).getBytes(StandardCharsets.UTF_8));
		return stream.toByteArray();
	}

	private synchronized List<PLMDictionaryModeler> modelers() {
		return new ArrayList<>(_modelers.values());
	}

	/** Names are the ones of the files, as they are. */
	public boolean isNoNameMappingMode() {
		return true;
	}

	/** The tenant's entry of this dictionary's in-memory tenant state: its ID. */
	public String getDictionaryTenant(String tenantId) {
		return tenantId == null || tenantId.isEmpty() ? PLMDictionaryManager.MAIN_TENANT : tenantId;
	}

	/** The tenant's time stamp in the store; when it differs from the one last seen, the tenant listeners are told. */
	public String getDynamicDictionaryTimeStamp(Context context) throws MatrixException {
		String tenant = PLMDictionaryManager.getContextTenantID(context);
		String timeStamp = PLMDictionaryManager.getDynamicDictionaryTimeStamp(context);
		String seen = _timeStamps.put(tenant, timeStamp);
		if (seen != null && !seen.equals(timeStamp))
			tenantUpdated(context, tenant, 0, timeStamp);
		return timeStamp;
	}

	/** The admin changes last seen for the tenant (read from the store the first time). */
	String getAdminChanges(Context context, String tenant) throws MatrixException {
		String adminChanges = _adminChanges.get(tenant);
		if (adminChanges == null) {
			adminChanges = PLMDictionaryManager.getVersionAdminChanges(context, "");
			_adminChanges.put(tenant, adminChanges);
		}
		return adminChanges;
	}

	/** Records the tenant's new time stamp and admin changes, and tells the listeners (key "<tenant>_<event>"). */
	void tenantUpdated(Context context, String tenant, int event, String timeStamp) throws MatrixException {
		String adminChanges = PLMDictionaryManager.getVersionAdminChanges(context, "");
		_timeStamps.put(tenant, timeStamp);
		_adminChanges.put(tenant, adminChanges);
		Map<String, String> timeStamps = new HashMap<>();
		Map<String, String> changes = new HashMap<>();
		timeStamps.put(tenant + "_" + event, timeStamp);
		changes.put(tenant + "_" + event, adminChanges);
		PLMDictionaryTenantUpdater.fire(new PLMDictionaryTenantUpdateEvent(timeStamps, changes));
	}
}
