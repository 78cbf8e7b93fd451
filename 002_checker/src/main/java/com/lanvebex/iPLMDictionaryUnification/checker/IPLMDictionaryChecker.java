/*
 * Runs a fixed set of constraints over the classes, relation classes and interfaces of dictionary
 * packages and reports each failure to an error listener. The public validate first loads one
 * metadata file per requested package. It then runs the general and file constraints on the
 * requested packages, and afterwards runs only the general constraints on every package the
 * dictionary lists. Each level (package list, package, constraint, entity list) records failure in
 * a noError flag instead of returning early, so every failure reaches the listener before false is
 * returned. The constraints are built once in the constructor and reused on every call.
 */
package com.lanvebex.iPLMDictionaryUnification.checker;

import com.lanvebex.iPLMDictionaryUnification.checker.constraints.IPLMDictionaryClassAndRelationNamesConstraint;
import com.lanvebex.iPLMDictionaryUnification.checker.constraints.IPLMDictionaryConstraintItf;
import com.lanvebex.iPLMDictionaryUnification.checker.constraints.IPLMDictionaryCustomerExpositionConstraint;
import com.lanvebex.iPLMDictionaryUnification.checker.constraints.IPLMDictionaryCustomerExtensibleConstraint;
import com.lanvebex.iPLMDictionaryUnification.checker.constraints.IPLMDictionaryPrerequisiteConstraint;
import com.lanvebex.iPLMDictionaryUnification.checker.constraints.IPLMDictionaryUniqueAttributeConstraint;
import com.lanvebex.iPLMDictionaryUnification.checker.constraints.IPLMDictionaryUniqueNameConstraint;
import com.lanvebex.iPLMDictionaryUnification.checker.constraints.IPLMDictionaryUniquePackageConstraint;
import com.lanvebex.iPLMDictionaryUnification.checker.listeners.IPLMDictionaryErrorListenerItf;
import com.lanvebex.iPLMDictionaryUnification.implementation.files.IPLMDictionaryWrapper;
import com.lanvebex.iPLMDictionaryUnification.implementation.m1.IPLMDictionaryM1Dictionary;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryClassItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryInterfaceItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryPackageItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryRelationClassItf;
import com.matrixone.jsystem.util.Sys;

import java.util.ArrayList;
import java.util.List;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Cette classe permet de valider l'ensemble des packages d'un dictionnaire.
 * 
 */
public class IPLMDictionaryChecker {

	/** Contexte utilisateur */
	private Context _context;
	/** Dictionnaire à valider */
	private IPLMDictionaryItf _dictionary;
	/**
	 * Built from _dictionary in the constructor and handed to the unique-name and unique-package
	 * constraints, so both work on the same instance.
	 */
	private IPLMDictionaryM1Dictionary _m1Dictionary;
	/** Liste des contraintes */
	private List<IPLMDictionaryConstraintItf> _constraints;
	/**
	 * File constraints run only on the packages named by the caller, never in the pass over all
	 * packages of the dictionary.
	 */
	private List<IPLMDictionaryConstraintItf> _filesConstraints;

	/**
	 * Constructeur.
	 * 
	 * @param context
	 * @param dictionary
	 */
	public IPLMDictionaryChecker(Context context, IPLMDictionaryItf dictionary) {
		_context = context;
		_dictionary = dictionary;
		// Must be assigned before addConstraints runs, since two file constraints receive it there
		// and would otherwise get null.
		_m1Dictionary = new IPLMDictionaryM1Dictionary(_dictionary);
		_constraints = new ArrayList<>();
		_filesConstraints = new ArrayList<>();
		addConstraints(_context);
	}

	/**
	 * The first group runs in both passes of validate; the second group runs only on the requested
	 * packages.
	 */
	private void addConstraints(Context context) {
		_constraints.add(new IPLMDictionaryCustomerExpositionConstraint(context));
		_constraints.add(new IPLMDictionaryPrerequisiteConstraint(context));
		_constraints.add(new IPLMDictionaryClassAndRelationNamesConstraint(context));

		_filesConstraints.add(new IPLMDictionaryCustomerExtensibleConstraint(context));
		_filesConstraints.add(new IPLMDictionaryUniqueNameConstraint(context, _m1Dictionary));
		_filesConstraints.add(new IPLMDictionaryUniquePackageConstraint(context, _m1Dictionary));
		_filesConstraints.add(new IPLMDictionaryUniqueAttributeConstraint(context));

	}

	/**
	 * Test de validation de contraintes sur la liste de packages.
	 * 
	 * @param errorListener
	 * @param packageNames
	 * @return true si pas d'erreur
	 * @throws MatrixException
	 */
	public boolean validate(IPLMDictionaryErrorListenerItf errorListener, List<String> packageNames)
			throws MatrixException {
		// Metadata is loaded before any check; an empty list loads nothing, the first pass checks
		// nothing and only the pass over all packages runs.
		load(packageNames);
		boolean noError = true;
		// General constraints come first, so for each package their messages reach the listener
		// before those of the file constraints.
		List<IPLMDictionaryConstraintItf> constraints = new ArrayList<>();
		constraints.addAll(_constraints);
		constraints.addAll(_filesConstraints);
		if (!validate(errorListener, packageNames, constraints)) {
			noError = false;
		}
		// Requested packages are part of the full package list, so their general constraints run
		// again here and the same failure can be reported twice.
		if (!validate(errorListener, _dictionary.getAllPackageName(_context), _constraints)) {
			noError = false;
		}
		return noError;
	}

	private void load(List<String> packageNames) {
		IPLMDictionaryWrapper wrapper = new IPLMDictionaryWrapper();
		for (String packageName : packageNames) {
			// The path joins the CATDictionaryPath variable, "//metadata//", the package name and
			// ".metadata"; for package Foo the file is Foo.metadata under that metadata folder.
			wrapper.loadMetadataFile(Sys.getEnv("CATDictionaryPath") + "//metadata//" + packageName + ".metadata");
		}
	}

	/**
	 * Each name is resolved through the dictionary and checked in turn; one failing package makes
	 * the result false without stopping the loop.
	 */
	private boolean validate(IPLMDictionaryErrorListenerItf errorListener, List<String> packageNames,
			List<IPLMDictionaryConstraintItf> constraints) throws MatrixException {
		boolean noError = true;
		for (String packageName : packageNames) {
			IPLMDictionaryPackageItf pck = _dictionary.getPackage(_context, packageName);
			if (!validate(errorListener, constraints, pck)) {
				noError = false;
			}
		}

		return noError;
	}

	private boolean validate(IPLMDictionaryErrorListenerItf errorListener, List<IPLMDictionaryConstraintItf> constraints,
			IPLMDictionaryPackageItf pck) throws MatrixException {
		// The three entity lists are read once per package and reused for every constraint instead
		// of being fetched per constraint.
		List<IPLMDictionaryClassItf> classes = pck.getClasses(_context);
		List<IPLMDictionaryRelationClassItf> relations = pck.getRelationClasses(_context);
		List<IPLMDictionaryInterfaceItf> interfaces = pck.getInterfaces(_context);
		boolean noError = true;
		// The outer loop is over constraints; with two constraints and three classes, a
		// constraint's class overload is called six times in all.
		for (IPLMDictionaryConstraintItf constraint : constraints) {
			if (!checkClasses(errorListener, constraint, pck, classes)) {
				noError = false;
			}
			if (!checkRelations(errorListener, constraint, pck, relations)) {
				noError = false;
			}
			if (!checkInterfaces(errorListener, constraint, pck, interfaces)) {
				noError = false;
			}
		}
		return noError;
	}

	/**
	 * Every interface is checked with the one constraint even after a failure, so each failing
	 * interface gets its own message.
	 */
	private boolean checkInterfaces(IPLMDictionaryErrorListenerItf errorListener, IPLMDictionaryConstraintItf constraint,
			IPLMDictionaryPackageItf pck, List<IPLMDictionaryInterfaceItf> interfaces) throws MatrixException {
		boolean noError = true;
		for (IPLMDictionaryInterfaceItf objItf : interfaces) {
			if (!constraint.validate(errorListener, pck, objItf)) {
				noError = false;
			}
		}
		return noError;
	}

	/**
	 * Same pattern as checkInterfaces, applied to relation classes.
	 */
	private boolean checkRelations(IPLMDictionaryErrorListenerItf errorListener, IPLMDictionaryConstraintItf constraint,
			IPLMDictionaryPackageItf pck, List<IPLMDictionaryRelationClassItf> relations) throws MatrixException {
		boolean noError = true;
		for (IPLMDictionaryRelationClassItf objItf : relations) {
			if (!constraint.validate(errorListener, pck, objItf)) {
				noError = false;
			}
		}
		return noError;
	}

	/**
	 * Same pattern as checkInterfaces, applied to classes.
	 */
	private boolean checkClasses(IPLMDictionaryErrorListenerItf errorListener, IPLMDictionaryConstraintItf constraint,
			IPLMDictionaryPackageItf pck, List<IPLMDictionaryClassItf> classes) throws MatrixException {
		boolean noError = true;
		for (IPLMDictionaryClassItf objItf : classes) {
			if (!constraint.validate(errorListener, pck, objItf)) {
				noError = false;
			}
		}
		return noError;
	}

}
