/*
 * JUnit 5 tests of the Core dictionary implementation over a connected session: lookups of
 * relations, classes, attributes, packages and programs, caching of database elements versus
 * file-dictionary ones, and the fallback results of the policy, extension and vault computations.
 * One static Context is connected once before all tests and shared; each test instance builds its
 * own dictionary from IPLMDictionaryCoreFactory and casts it to IPLMCoreDictionaryImpl.
 */
package com.lanvebex.iPLMDictionary.core.implementation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvebex.iPLMDictionaryCoreItf.IPLMDictionaryCoreAttributeItf;
import com.lanvebex.iPLMDictionaryCoreItf.IPLMDictionaryCoreEntityItf;
import com.lanvebex.iPLMDictionaryCoreItf.IPLMDictionaryCoreFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import matrix.db.Context;
import matrix.util.MatrixException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** IPLMCoreDictionaryImpl: the Core API over the sample schema and metadata. */
class IPLMCoreDictionaryImplTest {
	private static Context _ctx;
	private final IPLMCoreDictionaryImpl _dico = (IPLMCoreDictionaryImpl) new IPLMDictionaryCoreFactory().getDictionary();

	@BeforeAll
	static void connect() throws MatrixException {
		_ctx = new Context("");
		_ctx.connect();
	}

	/**
	 * Maps attributes to their short names in list order, so the assertions also check the order
	 * that getAttributes returns.
	 */
	static List<String> names(List<IPLMDictionaryCoreAttributeItf> attributes) {
		return attributes.stream().map(a -> ((IPLMDictionaryCoreAttributeImpl) a).getName()).collect(Collectors.toList());
	}

	@Test
	void looksUpTypesRelationsPackagesAndPrograms() throws MatrixException {
		// Looked up through a second factory dictionary rather than _dico, so relation lookup is
		// exercised on a fresh instance.
		IPLMDictionaryCoreRelationClassImpl link = (IPLMDictionaryCoreRelationClassImpl) new IPLMDictionaryCoreFactory().getDictionary().getRelationClass(_ctx, "DemoSpecLink");
		assertEquals("Programmer", link.getPropertyValue(_ctx, "CustomerExposition"));
		assertEquals(List.of("DemoSpecPart"), link.getReferencedClassNames(_ctx, 1));

		IPLMDictionaryCoreClassImpl part = (IPLMDictionaryCoreClassImpl) _dico.getClass(_ctx, "DemoSpecPart");
		assertEquals(List.of("DemoColor", "DemoSerial"), names(part.getAttributes(_ctx, false)));
		assertEquals("DemoSpecPart.DemoColor", part.getAttribute(_ctx, "DemoColor").getFullName(_ctx));
		// getAttribute accepts both the short and the owner-qualified name and resolves both to
		// the same full name; DemoMaterial, which has no owning type, gets a full name that starts
		// with the dot.
		assertEquals("DemoSpecPart.DemoColor", part.getAttribute(_ctx, "DemoSpecPart.DemoColor").getFullName(_ctx));
		assertEquals(".DemoMaterial", part.getAttribute(_ctx, "DemoMaterial").getFullName(_ctx));
		assertTrue(((IPLMDictionaryCoreAttributeImpl) part.getAttribute(_ctx, "owner")).isBasicAttribute());
		// An unknown attribute name yields null rather than an exception.
		assertNull(part.getAttribute(_ctx, "Nowhere"));
		assertEquals("DemoPart", part.getParent(_ctx).getName());

		IPLMDictionaryCorePackageImpl pkg = (IPLMDictionaryCorePackageImpl) _dico.getPackage(_ctx, "DMSPackDefault_01");
		assertEquals(5, pkg.getPackageType(_ctx));
		assertEquals(List.of("DemoSpecPart", "DemoSpecLink", "DemoSpecExt"), pkg.getElements(_ctx).stream().map(IPLMDictionaryCoreEntityItf::getName).collect(Collectors.toList()));

		IPLMDictionaryCoreProgramImpl program = (IPLMDictionaryCoreProgramImpl) _dico.getProgram(_ctx, "Document_ExportDesign");
		assertEquals("EKL", program.getLanguage(_ctx));
		IPLMDictionaryCoreSignatureImpl signature = (IPLMDictionaryCoreSignatureImpl) program.getSignature(_ctx);
		IPLMDictionaryCoreParameterImpl in = (IPLMDictionaryCoreParameterImpl) signature.getInputs().get(0);
		IPLMDictionaryCoreParameterImpl out = (IPLMDictionaryCoreParameterImpl) signature.getOutputs().get(0);
		// Joins name, data type and multi-valued flag of the first input so all three are checked
		// in one assertion.
		assertEquals("ListPLMID PLMId true", in.getName() + " " + in.getDataType() + " " + in.isMultiValued());
		assertEquals("PLMRouteSet", out.getName());
		assertNull(_dico.getClass(_ctx, "Nowhere"));
	}

	@Test
	void cachesDatabaseElementsButNotMetadataOnes() throws MatrixException {
		// Elements defined in the database come back as the same instance on repeated lookups;
		// Drawing comes from the file dictionary and is rebuilt on each call.
		assertSame(_dico.getClass(_ctx, "DemoSpecPart"), _dico.getClass(_ctx, "DemoSpecPart"));
		assertSame(_dico.getRelationClass(_ctx, "DemoSpecLink"), _dico.getRelationClass(_ctx, "DemoSpecLink"));
		assertTrue(_dico.getClass(_ctx, "Drawing").fromFileDico());
		assertNotSame(_dico.getClass(_ctx, "Drawing"), _dico.getClass(_ctx, "Drawing"));
		// With the extra argument true, the lookup yields null for Drawing, which the two-argument
		// call finds.
		assertNull(_dico.getClass(_ctx, "Drawing", true));
	}

	@Test
	void computationsFallBackWhenNoRuleIsDeployed() throws MatrixException {
		IPLMDictionaryCoreEntityItf part = (IPLMDictionaryCoreEntityItf) _dico.getClass(_ctx, "DemoPart");
		List<String> others = new ArrayList<>(List.of("kept"));
		// With no rule deployed, the policy computation returns null and leaves the caller's list
		// of other policies as it was.
		assertNull(_dico.computeNewPolicyToUse2(_ctx, part, others, true));
		assertEquals(List.of("kept"), others);
		assertNull(_dico.computeDeploymentExtensionToApply(_ctx, null, part));

		List<String> search = new ArrayList<>(List.of("vplm", "vplm")), creation = new ArrayList<>(List.of("vplm"));
		// The vault lookup returns null but still removes the duplicate from the search list,
		// while the creation list stays as given.
		assertNull(_dico.retrieveVaults(_ctx, part, "Default", search, creation));
		assertEquals(List.of("vplm"), search);
		assertEquals(List.of("vplm"), creation);

		// Minimal entity named PLMBusinessRule with no properties and not from the file
		// dictionary; for it retrieveVaults empties the search list instead of keeping one entry.
		IPLMDictionaryCoreEntityItf dataSetup = new IPLMDictionaryCoreEntityItf() {
			public String getName() { return "PLMBusinessRule"; }
			public String getPropertyValue(Context context, String name) { return null; }
			public boolean fromFileDico() { return false; }
		};
		assertNull(_dico.retrieveVaults(_ctx, dataSetup, "Default", search, creation));
		assertTrue(search.isEmpty());
		assertFalse(_dico.isTypeControlledByTNR(_ctx, "DemoPart"));
	}
}
