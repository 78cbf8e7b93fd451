/*
 * Tests the public dictionary API obtained from IPLMDictionaryPublicFactory over one connected
 * sample database, casting to the implementation classes to reach methods the interfaces do not
 * expose. It covers type descriptions with NLS labels and attribute ranges, and the hiding of
 * types without CustomerExposition outside specialization packages. It also covers package
 * classification, the fallbacks of the policy, vault and extension computations when no rule is
 * deployed, and null answers for a missing dimension or volatile interface.
 */
package com.lanvebex.iPLMDictionaryUnification.publicImplement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicAttributeItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicClassItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicEntityItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicFactory;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicInterfaceItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicPackageItf;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.db.Mql;
import matrix.util.MatrixException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** IPLMPublicDictionaryImpl: the Public API over the sample schema and metadata. */
class IPLMPublicDictionaryImplTest {
	private static Context _ctx;
	/**
	 * The cast gives access to methods such as getPackageForJson, isERPackage and
	 * computeExtensionsToApply.
	 */
	private final IPLMPublicDictionaryImpl _dico = (IPLMPublicDictionaryImpl) new IPLMDictionaryPublicFactory().getDictionary();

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

	static List<String> names(List<IPLMDictionaryPublicAttributeItf> attributes) {
		return attributes.stream().map(IPLMDictionaryPublicAttributeItf::getName).collect(Collectors.toList());
	}

	@Test
	void describesATypeWithItsLabelsAndRanges() throws MatrixException {
		IPLMDictionaryPublicItf dico = new IPLMDictionaryPublicFactory().getDictionary();
		IPLMDictionaryPublicClassItf part = dico.getClass(_ctx, "DemoSpecPart");
		assertEquals(List.of("DemoColor", "DemoSerial"), names(part.getAttributes(_ctx, false)));
		assertEquals("DemoPart", part.getParent(_ctx).getName());
		// The default NLS value is the label; for "fr" with true, the name DemoSpecPart comes back
		// instead.
		assertEquals("Specialized part", ((IPLMDictionaryPublicEntityImpl) part).getNLSValue(_ctx));
		assertEquals("DemoSpecPart", ((IPLMDictionaryPublicEntityImpl) part).getNLSValue(_ctx, "fr", true));

		// Index 0 relies on the own-attribute order DemoColor, DemoSerial shown above.
		IPLMDictionaryPublicAttributeItf color = part.getAttributes(_ctx, false).get(0);
		assertEquals("DemoSpecPart.DemoColor", color.getFullName(_ctx));
		assertEquals(List.of("Red", "Blue", "Green"), color.getRange(_ctx).getEqualValues(_ctx));
		assertEquals("Red", ((IPLMDictionaryPublicAttributeRangeImpl) color.getRange(_ctx)).getNLSValue(_ctx, "en", "Red", true));
		assertEquals(List.of("Red"), ((IPLMDictionaryPublicAttributeRangeImpl) color.getRange(_ctx)).getNLSValues(_ctx, List.of("Red"), "en", true));
		// DemoSerial has no range, so getRange gives null.
		assertNull(part.getAttributes(_ctx, false).get(1).getRange(_ctx));

		IPLMDictionaryPublicPackageItf pkg = dico.getPackage(_ctx, "DMSPackDefault_01", false);
		// The package type is a number here; the internal API reports this same package as
		// Specialization.
		assertEquals(5, ((IPLMDictionaryPublicPackageImpl) pkg).getPackageType(_ctx));
		assertEquals(List.of("DemoCore"), ((IPLMDictionaryPublicPackageImpl) pkg).getPrerequisites(_ctx));
		assertEquals("PLMCORE", _dico.getPackageForJson(_ctx, "Document", false).getCOREPrerequisite(_ctx));
		assertNull(dico.getClass(_ctx, "Nowhere"));
	}

	@Test
	void unexposedTypesAreHiddenOutsideCustoPackages() throws MatrixException {
		// DemoHidden has no CustomerExposition and sits in DemoCore; DemoShown derives from it
		// with Programmer exposition; DemoSpecHidden goes into the specialization package without
		// the property.
		for (String cmd : List.of("add type DemoHidden derived DemoPart attribute DemoKeywords;",
				"add type DemoShown derived DemoHidden property CustomerExposition value Programmer;",
				"add type DemoSpecHidden derived DemoSpecPart;",
				"modify package DemoCore member type DemoHidden member type DemoShown;",
				"modify package DMSPackDefault_01 member type DemoSpecHidden;"))
			assertTrue(new MQLCommand().executeCommand(_ctx, cmd), cmd);

		// A type without exposition in DemoCore is hidden, while a specialization-package type
		// without it is still returned.
		assertNull(_dico.getClass(_ctx, "DemoHidden"));
		assertNotNull(_dico.getClass(_ctx, "DemoSpecHidden"));
		IPLMDictionaryPublicClassItf shown = _dico.getClass(_ctx, "DemoShown");
		// Because DemoHidden is hidden, DemoShown reports DemoPart as its parent, and
		// DemoKeywords, declared on DemoHidden, appears among DemoShown's own attributes.
		assertEquals("DemoPart", shown.getParent(_ctx).getName());
		assertEquals(List.of("DemoKeywords"), names(shown.getAttributes(_ctx, false)));
	}

	@Test
	void classifiesPackages() throws MatrixException {
		assertTrue(_dico.isERPackage(_ctx, "DemoModeler"));
		// DSDimensions is not an ER package but counts as one for the web check, which Document
		// fails.
		assertFalse(_dico.isERPackage(_ctx, "DSDimensions"));
		assertTrue(_dico.isERPackageWeb(_ctx, "DSDimensions"));
		assertFalse(_dico.isERPackageWeb(_ctx, "Document"));
		// In the sample data each category holds exactly one package.
		assertEquals(List.of("DMSPackDefault_01"), _dico.getSpecializedPackageNames(_ctx));
		assertEquals(List.of("DemoDeploy"), _dico.getDeploymentPackageNames(_ctx));
		assertEquals(List.of("DemoCore"), _dico.getSpecializablePackageNames(_ctx));
	}

	@Test
	void computationsFallBackWhenNoRuleIsDeployed() throws MatrixException {
		IPLMDictionaryPublicClassItf part = _dico.getClass(_ctx, "DemoPart");
		List<String> others = new ArrayList<>(List.of("kept"));
		// With no rule deployed the result is null and the caller's list keeps its content.
		assertNull(_dico.computeNewPolicyToUse2(_ctx, part, others, true));
		List<String> search = new ArrayList<>(), creation = new ArrayList<>();
		// The vault lookup also returns null and leaves the search list empty.
		assertNull(_dico.retrieveVaults(_ctx, part, "Default", search, creation));
		assertEquals(List.of("kept"), others);
		assertEquals(List.of(), search);

		List<String> custo = new ArrayList<>();
		assertNull(_dico.computeDeploymentExtensionToApply(_ctx, null, part, "DemoPolicy", custo));
		// The result is null, but the custo list is filled with DemoAutoExt.
		assertEquals(List.of("DemoAutoExt"), custo);
		List<IPLMDictionaryPublicInterfaceItf> extensions = _dico.computeExtensionsToApply(_ctx, "VPLMCreator", "Demo", "Company", "DemoPolicy", _dico.getClass(_ctx, "DemoSpecPart"));
		assertEquals(List.of("DemoAutoExt"), extensions.stream().map(IPLMDictionaryPublicInterfaceItf::getName).collect(Collectors.toList()));
	}

	@Test
	void answersWhatAnElementLacks() throws MatrixException {
		// Drawing's first own attribute has no dimension, while DemoPart's second one reports
		// Length.
		assertNull(_dico.getClass(_ctx, "Drawing").getAttributes(_ctx, false).get(0).getDimension(_ctx));
		assertEquals("Length", _dico.getClass(_ctx, "DemoPart").getAttributes(_ctx, false).get(1).getDimension(_ctx));
		// DemoSpecExt is not found as a volatile interface, so null comes back.
		assertNull(_dico.getVolatileInterface(_ctx, "DemoSpecExt"));
	}
}
