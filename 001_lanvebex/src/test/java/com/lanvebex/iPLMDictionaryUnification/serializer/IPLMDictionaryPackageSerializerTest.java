/*
 * Checks that package XML written by the dictionary reads back into a separately loaded
 * PLMDictionary with the same parents and attributes. One test dumps two database packages with
 * dumpAsXML. The other builds a client package from dynamic proxies and writes it through the
 * public serializer. Both tests hand their files to loadBack and compare the result through
 * reflective calls, because the reloaded objects belong to another class loader. The static
 * Context is connected once before all tests, and each test writes its files into its own
 * temporary directory.
 */
package com.lanvebex.iPLMDictionaryUnification.serializer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicAttributeItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicFactory;
import com.lanvebex.iPLMDictionaryPublicItf.serializeItf.IPLMDictionaryPublicAttributeSerializableItf;
import com.lanvebex.iPLMDictionaryPublicItf.serializeItf.IPLMDictionaryPublicClassSerializableItf;
import com.lanvebex.iPLMDictionaryPublicItf.serializeItf.IPLMDictionaryPublicI18NSerializableItf;
import com.lanvebex.iPLMDictionaryPublicItf.serializeItf.IPLMDictionaryPublicPackageSerializableItf;
import com.lanvebex.iPLMDictionaryUnification.IPLMDictionary;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryAttributeItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryEntityItf;
import com.lanvebex.iPLMDictionaryUnification.publicImplement.IPLMPublicDictionaryImpl;
import com.lanvebex.plmdictionary.model.PLMDictionary;

import java.io.Writer;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import matrix.db.Context;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The package XML written from a database package (dumpAsXML) and from a client package (Public serialize), loaded back. */
class IPLMDictionaryPackageSerializerTest {
	/**
	 * Connected once in connect and shared by every test and by ownAttributeNames, so it must be
	 * connected before any test method runs.
	 */
	private static Context _ctx;
	@TempDir
	Path _dir;

	@BeforeAll
	static void connect() throws Exception {
		_ctx = new Context("");
		_ctx.connect();
	}

	/** The XML files loaded by a PLM dictionary of a class loader of its own: what they add stays out of the shared one. */
	static Object loadBack(Path... files) throws Exception {
		// The class-path entry holding the PLMDictionary class, so that the new loader can define
		// that class again from the same place.
		URL stubs = PLMDictionary.class.getProtectionDomain().getCodeSource().getLocation();
		// The parent is the platform loader, not the application loader, so PLMDictionary is
		// defined anew here instead of being delegated, and its statics are separate from the
		// test's own copy.
		ClassLoader loader = new URLClassLoader(new URL[] { stubs }, ClassLoader.getPlatformClassLoader());
		// getDictionary is a static method, so it is invoked with a null target; the result's
		// class comes from the other loader, and casting it to the compiled PLMDictionary type
		// would throw ClassCastException.
		Object dictionary = loader.loadClass(PLMDictionary.class.getName()).getMethod("getDictionary").invoke(null);
		// The files are loaded one by one in the order given, each with the second argument true.
		for (Path file : files)
			call(dictionary, "loadPackage", file.toString(), true);
		return dictionary;
	}

	/**
	 * Picks the first public method with the given name and number of arguments, whatever its
	 * parameter types, so overloads of equal arity depend on the order getMethods returns them;
	 * invoke unboxes a Boolean argument for a boolean parameter.
	 */
	static Object call(Object target, String method, Object... args) throws Exception {
		for (Method m : target.getClass().getMethods())
			if (m.getName().equals(method) && m.getParameterCount() == args.length)
				return m.invoke(target, args);
		// Reached only when no method matched; the message is the method name.
		throw new NoSuchMethodException(method);
	}

	/**
	 * Maps a type with no super type to null, so the result compares directly with the database
	 * parent name, which is also null-mapped.
	 */
	static String superName(Object item) throws Exception {
		Object superType = call(item, "getSuperTypeImpl");
		return superType == null ? null : (String) call(superType, "getName");
	}

	/**
	 * Keeps the order getAttributes returns; with inherited true the list also holds the
	 * attributes reached through the super types, as the client test expects.
	 */
	static List<String> attributeNames(Object item, boolean inherited) throws Exception {
		List<String> names = new ArrayList<>();
		for (Object attribute : (List<?>) call(item, "getAttributes", inherited))
			names.add((String) call(attribute, "getName"));
		return names;
	}

	/**
	 * Database-side counterpart of attributeNames: only the entity's own attributes, dropping
	 * those isBasicAttribute reports, because the reloaded lists are compared without them.
	 */
	static List<String> ownAttributeNames(IPLMDictionaryEntityItf entity) throws Exception {
		List<String> names = new ArrayList<>();
		for (IPLMDictionaryAttributeItf attribute : entity.getAttributes(_ctx, false))
			if (!attribute.isBasicAttribute())
				names.add(attribute.getName());
		return names;
	}

	@Test
	void databasePackagesLoadBackWithTheirTypesAndAttributes() throws Exception {
		// Dictionary over the connected database: it supplies the packages to dump and every
		// expected value.
		IPLMDictionary dico = new IPLMDictionary();
		List<Path> files = new ArrayList<>();
		for (String name : List.of("DemoCore", "DMSPackDefault_01")) {
			files.add(_dir.resolve(name + ".metadata"));
			// The last path added is the one just resolved, so each package goes into its own
			// .metadata file; try-with-resources closes the writer so that the file is complete
			// before loadBack reads it.
			try (Writer out = Files.newBufferedWriter(files.get(files.size() - 1))) {
				dico.getPackage(_ctx, name).dumpAsXML(_ctx, out);
			}
		}
		// Both files go into one isolated dictionary, so types from either package are looked up
		// on the same object.
		Object loaded = loadBack(files.toArray(new Path[0]));
		for (String name : List.of("DemoReference", "DemoPart", "DemoSpecPart")) {
			IPLMDictionaryEntityItf type = dico.getClass(_ctx, name);
			Object back = call(loaded, "getTypeImpl", name);
			// A type without a parent gives null on both sides; the type name serves as the
			// failure message.
			assertEquals(type.getParent(_ctx) == null ? null : type.getParent(_ctx).getName(), superName(back), name);
			assertEquals(ownAttributeNames(type), attributeNames(back, false), name);
		}
		// Takes the first own attribute of the reloaded DemoSpecPart as DemoColor, so DemoColor
		// must come first in that list.
		Object color = ((List<?>) call(call(loaded, "getTypeImpl", "DemoSpecPart"), "getAttributes", false)).get(0);
		// Sets compare the authorized values regardless of order or repeats.
		assertEquals(new HashSet<>(dico.getClass(_ctx, "DemoSpecPart").getAttribute(_ctx, "DemoColor").getAuthorizedValues(_ctx)), new HashSet<>((List<?>) call(color, "getAuthorizedValues")));

		Object link = call(loaded, "getRelationTypeImpl", "DemoSpecLink");
		assertEquals("DemoInstance", superName(link));
		assertEquals(ownAttributeNames(dico.getRelationClass(_ctx, "DemoSpecLink")), attributeNames(link, false));
		// The first own attribute of the reloaded link must carry the protection "Free".
		assertEquals("Free", call(((List<?>) call(link, "getAttributes", false)).get(0), "getProtection"));
		assertEquals(ownAttributeNames(dico.getInterface(_ctx, "DemoSpecExt")), attributeNames(call(loaded, "getExtensionTypeImpl", "DemoSpecExt"), false));
	}

	/** A client's object of the serializeItf interface: the answers given, else false, 0, an empty list or null. */
	@SuppressWarnings("unchecked")
	static <T> T client(Class<T> itf, Map<String, Object> answers) {
		// Every proxy call goes through this handler, toString, equals and hashCode included; an
		// answer is matched by method name alone, so overloads share it. A primitive return type
		// other than boolean or int gets null, which the proxy turns into a NullPointerException.
		return (T) Proxy.newProxyInstance(itf.getClassLoader(), new Class<?>[] { itf }, (proxy, method, args) -> {
			Class<?> type = method.getReturnType();
			return answers.containsKey(method.getName()) ? answers.get(method.getName())
					: type == boolean.class ? false : type == int.class ? 0 : type == List.class ? List.of() : null;
		});
	}

	@Test
	void clientPackageSerializesThroughThePublicApi() throws Exception {
		// Returned by the attribute's getIPLMAttribute, so the serializer sees V_ClientRef as a
		// local attribute.
		IPLMDictionaryPublicAttributeItf local = client(IPLMDictionaryPublicAttributeItf.class, Map.of("isLocalAttribute", true));
		IPLMDictionaryPublicAttributeSerializableItf attribute = client(IPLMDictionaryPublicAttributeSerializableItf.class,
				Map.of("getName", "V_ClientRef", "getPrimitive", "String", "getMaxLength", 40, "getIPLMAttribute", local));
		IPLMDictionaryPublicClassSerializableItf parent = client(IPLMDictionaryPublicClassSerializableItf.class, Map.of("getName", "PLMCoreReference"));
		IPLMDictionaryPublicClassSerializableItf type = client(IPLMDictionaryPublicClassSerializableItf.class,
				Map.of("getName", "ClientDoc", "getParent", parent, "getCustomerExposition", 1, "getAttributes", List.of(attribute)));
		// Records each I18N write, in call order, as its kind followed by its key, so the
		// assertion after serialize checks which keys were written and in what sequence.
		List<String> labels = new ArrayList<>();
		IPLMDictionaryPublicI18NSerializableItf i18n = new IPLMDictionaryPublicI18NSerializableItf() {
			public void write(Context context, String kind, String keyPrefix, String name) {
				labels.add(kind + " " + keyPrefix + name);
			}

			public void write(Context context, String kind, String path, String name, String localName) {
				labels.add(kind + " " + path + name);
			}
		};
		IPLMDictionaryPublicPackageSerializableItf pkg = client(IPLMDictionaryPublicPackageSerializableItf.class,
				Map.of("getName", "ClientPkg", "getPackageType", 2, "getPrerequisites", List.of("PLMCORE"), "getClasses", List.of(type), "getI18N", i18n));

		Path file = _dir.resolve("ClientPkg.metadata");
		try (Writer out = Files.newBufferedWriter(file)) {
			((IPLMPublicDictionaryImpl) new IPLMDictionaryPublicFactory().getDictionary()).serialize(_ctx, out, pkg);
		}
		// Each key nests the enclosing items' kind and name, for example the attribute key
		// Package.ClientPkg.Type.ClientDoc.V_ClientRef; the type's parent does not appear in any
		// key.
		assertEquals(List.of("Package ClientPkg", "Type Package.ClientPkg.ClientDoc", "Attribute Package.ClientPkg.Type.ClientDoc.V_ClientRef"), labels);

		Object back = call(loadBack(file), "getTypeImpl", "ClientDoc");
		assertEquals("PLMCoreReference", superName(back));
		// The own attribute V_ClientRef comes first, followed by the attributes that reach
		// ClientDoc through PLMCoreReference.
		assertEquals(List.of("V_ClientRef", "V_isLastVersion", "PLM_ExternalID", "V_description", "V_usage"), attributeNames(back, true));
		// The max length, given as the int 40, reads back as the String "40".
		assertEquals("40", call(((List<?>) call(back, "getAttributes", false)).get(0), "getMaxLength"));
	}
}
