/*
 * Exercises IPLMDictionary's name lookups against one connected sample database, checking which
 * source answers for each kind of element: database elements report fromFileDico false, .metadata
 * ones true. Some tests add types and programs through MQL to create names defined in both sources
 * and see which source wins. One test sets a system property to change how relation classes are
 * found. A helper turns element lists into name lists, kept in order so comparisons with List.of
 * also check ordering.
 */
package com.lanvebex.iPLMDictionaryUnification;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryClassItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryElementItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryPackageItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.behavior.IPLMDictionaryProgramItf;

import java.util.List;
import java.util.stream.Collectors;

import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.db.Mql;
import matrix.util.MatrixException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** IPLMDictionary: the lookups by name over the database (M1) and the loaded .metadata files. */
class IPLMDictionaryTest {
	private static Context _ctx;
	/**
	 * JUnit creates a new test instance for each test method by default, so every test gets its
	 * own dictionary, while the context is shared.
	 */
	private final IPLMDictionary _dico = new IPLMDictionary();

	@BeforeAll
	static void connect() throws MatrixException {
		Mql.reset();
		_ctx = new Context("");
		_ctx.connect();
	}

	@AfterAll
	static void dropStore() {
		Mql.reset();
	}

	static List<String> names(List<? extends IPLMDictionaryElementItf> elements) {
		return elements.stream().map(IPLMDictionaryElementItf::getName).collect(Collectors.toList());
	}

	@Test
	void describesATypeAndItsPackageFromTheDatabase() throws MatrixException {
		IPLMDictionaryClassItf part = _dico.getClass(_ctx, "DemoSpecPart");
		assertFalse(part.fromFileDico());
		// With false only the type's own attributes come back, in declaration order; true adds the
		// inherited ones, such as DemoPart's and basics like owner.
		assertEquals(List.of("DemoColor", "DemoSerial"), names(part.getAttributes(_ctx, false)));
		assertTrue(names(part.getAttributes(_ctx, true)).containsAll(List.of("owner", "DemoOwnerName", "DemoMaterial", "DemoLength", "DemoColor")));
		assertEquals(List.of("Red", "Blue", "Green"), part.getAttribute(_ctx, "DemoColor").getRange(_ctx).getEqualValues(_ctx));
		assertEquals("DemoPart", part.getParent(_ctx).getName());
		// In the sample data DemoSpecPart is DemoPart's only subtype, so the list has exactly one
		// entry.
		assertEquals(List.of("DemoSpecPart"), names(part.getParent(_ctx).getSubTypes(_ctx, true)));
		assertEquals("DEV", part.getPropertyValue(_ctx, "DMSStatus"));
		assertEquals("DMSPackDefault_01", part.getPackageName(_ctx));

		IPLMDictionaryPackageItf pkg = _dico.getPackage(_ctx, "DMSPackDefault_01");
		assertEquals(List.of("DemoSpecPart"), pkg.getClassNames(_ctx));
		assertEquals(List.of("DemoSpecLink"), pkg.getRelationClassNames(_ctx));
		assertEquals(List.of("DemoSpecExt"), pkg.getInterfaceNames(_ctx));
		assertEquals(List.of("DemoCore"), pkg.getPrerequisites(_ctx));
		// The public API reports this same package as the number 5.
		assertEquals(IPLMDictionaryAccessUtil.IPLMDictionaryPackageType.Specialization, pkg.getPackageType(_ctx));
		assertEquals(List.of("DemoSerial"), _dico.getUniqueKey(_ctx, "DemoSpecKey").getUniqueKeyItems(_ctx));
		assertEquals("DemoModeler", _dico.getPathType(_ctx, "DemoPathType").getPackageName(_ctx));
		assertEquals(List.of("Meter", "Millimeter"), _dico.getDimension(_ctx, "Length").getUnits(_ctx).stream().map(u -> u.getName(_ctx)).collect(Collectors.toList()));
	}

	@Test
	void metadataFirstForTypesDatabaseFirstForPackagesAndPrograms() throws MatrixException {
		// Creates a database type with the same name as a metadata type, and a database program
		// with a file_location property.
		for (String cmd : List.of("add type Drawing derived DemoReference;",
				"add program Document_ExportDesign ekl property file_location value DbExport.plmql;"))
			assertTrue(new MQLCommand().executeCommand(_ctx, cmd), cmd);

		IPLMDictionaryClassItf drawing = _dico.getClass(_ctx, "Drawing");
		assertTrue(drawing.fromFileDico());
		// By default the metadata definition wins, with parent Document; passing true on the next
		// line reads the database parent DemoReference.
		assertEquals("Document", drawing.getParent(_ctx).getName());
		assertEquals("DemoReference", _dico.getClass(_ctx, "Drawing", true).getParent(_ctx).getName());

		// Packages go the other way: getPackage answers from the database. For getPackageForJson,
		// false gives the file package and true the database one.
		assertFalse(_dico.getPackage(_ctx, "Document").fromFileDico());
		assertTrue(_dico.getPackageForJson(_ctx, "Document", false).fromFileDico());
		assertFalse(_dico.getPackageForJson(_ctx, "Document", true).fromFileDico());

		// The database program's file_location is returned; Document_PageCount, not added here,
		// comes back with the file name <name>.CATRule.
		assertEquals("DbExport.plmql", _dico.getProgram(_ctx, "Document_ExportDesign").getFileLocation(_ctx));
		IPLMDictionaryProgramItf function = _dico.getProgram(_ctx, "Document_PageCount");
		assertEquals("Document_PageCount.CATRule", function.getFileLocation(_ctx));
	}

	@Test
	void relationClassesFromMetadataOnlyWithoutInstanceTypeMapping() throws MatrixException {
		// Without the property the metadata relation class PLMCoreInstance is not found.
		assertNull(_dico.getRelationClass(_ctx, "PLMCoreInstance"));
		System.setProperty("UNICORN_NOINSTANCETYPEMAPPING", "1");
		try {
			assertTrue(_dico.getRelationClass(_ctx, "PLMCoreInstance").fromFileDico());
			// Even with the property set, passing true gives null, so only the metadata lookup
			// finds it.
			assertNull(_dico.getRelationClass(_ctx, "PLMCoreInstance", true));
		} finally {
			System.clearProperty("UNICORN_NOINSTANCETYPEMAPPING");
		}
		// A database relation class is found from the database, after the property has been
		// cleared.
		assertFalse(_dico.getRelationClass(_ctx, "DemoSpecLink").fromFileDico());
	}

	@Test
	void basicAttributesAtTheRootsAndInInheritedLists() throws MatrixException {
		List<String> classBasics = names(_dico.getClassBasicAttributes());
		// The basic attributes count among the root PLMEntity's own attributes.
		assertTrue(names(_dico.getClass(_ctx, "PLMEntity").getAttributes(_ctx, false)).containsAll(classBasics));
		assertFalse(names(_dico.getClass(_ctx, "Drawing").getAttributes(_ctx, true)).contains("owner"));
		// DemoSpecPart's own list has no basics, but its inherited list has all of them.
		assertFalse(names(_dico.getClass(_ctx, "DemoSpecPart").getAttributes(_ctx, false)).contains("owner"));
		assertTrue(names(_dico.getClass(_ctx, "DemoSpecPart").getAttributes(_ctx, true)).containsAll(classBasics));
		assertTrue(names(_dico.getRelationClass(_ctx, "DemoSpecLink").getAttributes(_ctx, true)).containsAll(names(_dico.getRelationClassBasicAttributes())));
		assertTrue(_dico.getClassBasicAttribute("owner").isBasicAttribute());
		// A name that is not a relation basic attribute gives null rather than an exception.
		assertNull(_dico.getRelationClassBasicAttribute("DemoQuantity"));
	}

	@Test
	void aNameFoundNowhereGivesNull() throws MatrixException {
		// Each lookup kind returns null for an unknown name; the non-null DrawingApproval check
		// shows that getInterface does find existing names.
		assertNull(_dico.getClass(_ctx, "Nowhere"));
		assertNull(_dico.getInterface(_ctx, "Nowhere"));
		assertNull(_dico.getRelationClass(_ctx, "Nowhere"));
		assertNull(_dico.getPathType(_ctx, "Nowhere"));
		assertNull(_dico.getPackage(_ctx, "Nowhere"));
		assertNull(_dico.getPackageForJson(_ctx, "Nowhere", false));
		assertNull(_dico.getProgram(_ctx, "Nowhere"));
		assertNotNull(_dico.getInterface(_ctx, "DrawingApproval"));
	}
}
