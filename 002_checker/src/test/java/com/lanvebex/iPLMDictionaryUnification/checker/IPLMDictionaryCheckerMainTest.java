/*
 * Runs IPLMDictionaryCheckerMain.main the way a command line would and captures what it prints,
 * after pointing it at the sample folder through system properties. One test compares the full
 * output for a clean package and for a faulty one. The other removes a required property and
 * expects the run to stop. System.out and system properties are shared by the whole process, so
 * the code restores each of them after changing it.
 */
package com.lanvebex.iPLMDictionaryUnification.checker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import matrix.db.Mql;
import matrix.util.MatrixException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The checker run as its start command runs it, on the sample schema and the packages of sample/metadata. */
class IPLMDictionaryCheckerMainTest {

	@BeforeAll
	static void setUp() {
		// Reset once for the class, so both tests share the same store.
		Mql.reset();
		// Resolved against the working directory, so the run finds the sample folder only when
		// started where that folder lives.
		System.setProperty("CATDictionaryPath", new File("sample").getAbsolutePath());
		System.setProperty("ODTEnoviaServer", "enovia.example.com");
		System.setProperty("ODTEnoviaRootURI", "enovia");
	}

	/**
	 * Swaps System.out for an autoflushing buffer; finally restores it even when main throws, so
	 * later output is not lost.
	 */
	private static String run(String... packages) throws MatrixException {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true));
		try {
			IPLMDictionaryCheckerMain.main(packages);
		} finally {
			System.setOut(out);
		}
		return buffer.toString();
	}

	/** The clean package and the sample database give no line; the faulty package one line per violation. */
	@Test
	void printsOneLinePerViolation() throws MatrixException {
		// The clean package prints nothing but one final line separator.
		assertEquals(System.lineSeparator(), run("DemoValid"));
		// Violation lines end with "\n" on any platform, while the output closes with the platform
		// line separator; the expected string follows the same layout.
		assertEquals(String.join("\n",
				"Customer Exposition Constraint failed DemoFaulty and DemoFaultyHidden",
				"Customer Exposition Constraint failed DemoFaultyExtension and DemoFaultyHidden",
				"Prerequisite Constraint failed in DemoFaulty and Drawing",
				"Prerequisite Constraint failed in DemoFaulty and Document",
				"Constraint 'DemoFaultyReference'.CustomerExtensible == 'PLMCoreReference'.CustomerExtensible failed [No != Yes]",
				"Constraint 'DemoFaultyChild'.CustomerExtensible == 'PLMCoreReference'.CustomerExtensible failed [No != Yes]",
				"Class<'DemoFaulty'.'DemoPart'> has the same name than Class<'DemoCore'.'DemoPart'>",
				"Interface<'DemoFaulty'.'DemoSpecExt'> has the same name than Interface<'DMSPackDefault_01'.'DemoSpecExt'>",
				"Class<'DemoFaulty'/'DemoFaultyReference'> has the same attribute 'V_isLastVersion' than Class<'PLMCORE'/'PLMCoreReference'>",
				"Class<'DemoFaulty'/'DemoFaultyChild'> has the same attribute 'PLM_ExternalID' than Class<'PLMCORE'/'PLMEntity'>")
				+ "\n" + System.lineSeparator(), run("DemoFaulty"));
	}

	@Test
	void missingVariableStopsTheRun() {
		// Skipped when the environment itself defines ODTEnoviaServer, since clearing the property
		// alone would then not trigger the error.
		assumeTrue(System.getenv("ODTEnoviaServer") == null);
		System.clearProperty("ODTEnoviaServer");
		try {
			assertEquals("Unable to get environment variable named: 'ODTEnoviaServer'",
					assertThrows(RuntimeException.class, () -> run("DemoValid")).getMessage());
		} finally {
			// setUp runs only once per class, so the property is put back here for any test that
			// runs after this one.
			System.setProperty("ODTEnoviaServer", "enovia.example.com");
		}
	}
}
