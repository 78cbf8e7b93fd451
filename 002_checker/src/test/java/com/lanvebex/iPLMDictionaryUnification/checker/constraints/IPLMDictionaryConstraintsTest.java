/*
 * Calls single checker constraints directly on a shared Context and IPLMDictionary. setUp
 * validates DemoValid once, and both tests rely on the dictionary state that run leaves behind.
 * The first test adds relationships through MQL and validates with an empty package list. The
 * second builds the two uniqueness constraints over an M1 dictionary and calls validate itself.
 * tearDown resets the store, so the added relationships do not reach other test classes.
 */
package com.lanvebex.iPLMDictionaryUnification.checker.constraints;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvebex.iPLMDictionaryUnification.IPLMDictionary;
import com.lanvebex.iPLMDictionaryUnification.checker.IPLMDictionaryChecker;
import com.lanvebex.iPLMDictionaryUnification.checker.listeners.IPLMDictionaryConsoleView;
import com.lanvebex.iPLMDictionaryUnification.implementation.m1.IPLMDictionaryM1Dictionary;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryClassItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryPackageItf;

import java.io.File;
import java.util.List;

import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.db.Mql;
import matrix.util.MatrixException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The rules the sample run cannot reach: database relations named like classes, names already checked. */
class IPLMDictionaryConstraintsTest {
	private static Context _context;
	/**
	 * Static and shared, so whatever the setUp validation and the first test load stays in place
	 * for later tests.
	 */
	private static IPLMDictionary _dictionary = new IPLMDictionary();

	@BeforeAll
	static void setUp() throws MatrixException {
		Mql.reset();
		System.setProperty("CATDictionaryPath", new File("sample").getAbsolutePath());
		_context = new Context("https://enovia.example.com/enovia");
		_context.setUser("VPLMAdminUser");
		_context.connect();
		// Its result is not checked, and this view is dropped.
		new IPLMDictionaryChecker(_context, _dictionary).validate(new IPLMDictionaryConsoleView(), List.of("DemoValid"));
	}

	@AfterAll
	static void tearDown() {
		Mql.reset();
	}

	/** A database relation named like a class (of the metadata or of the database) needs an OptionalRelationPrefix. */
	@Test
	void relationNamedLikeAClass() throws MatrixException {
		MQLCommand mql = new MQLCommand();
		// Drawing gets no OptionalRelationPrefix while DemoDocument gets one, so only Drawing is
		// reported.
		assertTrue(mql.executeCommand(_context, "add relationship Drawing from type DemoPart to type DemoDocument;"));
		assertTrue(mql.executeCommand(_context, "add relationship DemoDocument from type DemoPart to type DemoDocument"
				+ " property OptionalRelationPrefix value Relation;"));
		// Makes both relationships members of DemoModeler, the package the expected message names.
		assertTrue(mql.executeCommand(_context, "modify package DemoModeler member relationship Drawing member relationship DemoDocument;"));
		IPLMDictionaryConsoleView view = new IPLMDictionaryConsoleView();
		// Even with no packages listed, the database relations are checked; the one violation
		// makes validate return false.
		assertFalse(new IPLMDictionaryChecker(_context, _dictionary).validate(view, List.of()));
		// The view collects reported lines, each ending with "\n", and the text must match
		// character for character.
		assertEquals("Relation Prefix Constraint failed Relation Drawingin package DemoModeler has no OptionalRelationPrefix"
				+ " defined and a Class Exist with the same name.\n", view.toString());
	}

	/** A class name checked once already, and a package the database holds (reported once). */
	@Test
	void namesAlreadyTaken() throws MatrixException {
		IPLMDictionaryM1Dictionary m1 = new IPLMDictionaryM1Dictionary(_dictionary);
		IPLMDictionaryConsoleView view = new IPLMDictionaryConsoleView();
		IPLMDictionaryPackageItf valid = _dictionary.getPackage(_context, "DemoValid");
		IPLMDictionaryPackageItf core = _dictionary.getPackage(_context, "DemoCore");
		// DemoValidReference, as the expected message shows.
		IPLMDictionaryClassItf reference = valid.getClasses(_context).get(0);

		IPLMDictionaryConstraintItf names = new IPLMDictionaryUniqueNameConstraint(_context, m1);
		assertTrue(names.validate(view, valid, reference));
		// The constraint remembers the names it has checked: DemoValidReference, first seen in
		// DemoValid, is reported when the same class is checked again under DemoCore.
		assertFalse(names.validate(view, core, reference));

		IPLMDictionaryConstraintItf packages = new IPLMDictionaryUniquePackageConstraint(_context, m1);
		assertTrue(packages.validate(view, valid, reference));
		// Fails once because the database holds DemoCore; the next call passes, so the package is
		// reported a single time.
		assertFalse(packages.validate(view, core, reference));
		assertTrue(packages.validate(view, core, reference));
		// Both constraints write to the same view, so their lines appear in call order.
		assertEquals("Class<'DemoValid'.'DemoValidReference'> has the same name than Class<'DemoCore'.'DemoValidReference'>\n"
				+ "Package<'DemoCore'> has the same name than Package<'DemoCore'>\n", view.toString());
	}
}
