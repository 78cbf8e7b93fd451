/*
 * Reads an attribute's range from the dictionary and translates its values for display. Range
 * entries come from an MQL print of the attribute's range, dumped with a bar separator and
 * tokenized, then filtered by their leading operator. Display strings come from the resource
 * bundle, keyed by attribute name, value and language. When the returned string still holds the
 * untranslated key prefix, the raw value is used instead. The translating overloads use the given
 * language only when langFlag is true, and otherwise the context's language.
 */
package com.lanvebex.iPLMDictionaryUnification.implementation.m1;

import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryAttributeRangeItf;
import com.lanvebex.iPLMDictionaryUnification.util.IPLMDicoUtils;
import com.matrixone.apps.domain.util.EnoviaResourceBundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import matrix.db.AttributeType;
import matrix.db.Context;
import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * IPLMDictionaryM1Range defines the implementations using M1 dictionary for all
 * ranges.
 */
public class IPLMDictionaryM1Range implements IPLMDictionaryAttributeRangeItf {

	/**
	 * Attribute whose name drives every query and translation; set once in the constructor.
	 */
	private AttributeType _dbAttribute;
	/**
	 * Command builder shared by both range queries; each query appends its text to it before
	 * running tokenizedMql.
	 */
	private IPLMDictionaryMqlCommand _command;

	/**
	 * Instantiates a new IPLMDictionaryM1Range based on objects.
	 *
	 * @param initialResult is the attribute type used to fill this object
	 * @param context       User's context to connect PLM
	 */
	protected IPLMDictionaryM1Range(AttributeType initialResult, Context context) throws MatrixException {
		this._dbAttribute = initialResult;
		this._command = new IPLMDictionaryMqlCommand();
	}

	@Override
	public List<String> getEqualValues(Context context) throws MatrixException {

		List<String> fullvalues = new ArrayList<>();

		this._command.append("print attribute '").append(this._dbAttribute.getName()).append("' select range dump |;");

		List<String> myresult = this._command.tokenizedMql(context);
		for (String string : myresult) {
			// Keeps only tokens that start with "="; substring(2) drops the first two characters,
			// so a token "= Red" yields "Red".
			if (string.indexOf("=") == 0) {
				fullvalues.add(string.substring(2));

			}
		}
		return fullvalues;
	}

	@Override
	public int getGreaterEqualValue(Context context) throws MatrixException {
		return 0;
	}

	@Override
	public int getGreaterValue(Context context) throws MatrixException {
		return 0;
	}

	@Override
	public int getLessEqualValue(Context context) throws MatrixException {
		return 0;
	}

	@Override
	public int getLessValue(Context context) throws MatrixException {
		return 0;
	}

	@Override
	public List<String> getNotEqualValues(Context context) throws MatrixException {
		List<String> fullvalues = new ArrayList<>();

		this._command.append("print attribute '").append(this._dbAttribute.getName()).append("' select range dump |;");

		List<String> myresult = this._command.tokenizedMql(context);
		for (String string : myresult) {
			// Keeps only tokens starting with "!="; substring(2) strips exactly that operator, so
			// "!=Red" yields "Red".
			if (string.indexOf("!=") == 0) {
				fullvalues.add(string.substring(2));

			}
		}
		return fullvalues;
	}

	@Override
	public List<String> getNLSValues(Context context, List<String> list) throws MatrixException {
		// Delegates with an empty language and langFlag false, so the context's language is used.
		return this.getNLSValues(context, list, "", false);
	}

	@Override
	public String getNLSValue(Context context, String value) throws MatrixException {
		return this.getNLSValue(context, value, "", false);
	}

	@Override
	public String getNLSValue(Context context, String string, String lang, boolean langFlag) throws MatrixException {
		String nlsValue = "";

		String attrName = this._dbAttribute.getName();
		// When langFlag is false the lang argument is ignored and replaced by the context's
		// language.
		if (langFlag == false) {
			lang = IPLMDicoUtils.getLanguageFromContext(context);
		}
		nlsValue = EnoviaResourceBundle.getRangeI18NString(context, attrName, string, lang);
		// A result still containing the bundle key prefix means no translation was found, so the
		// raw value is returned.
		if (nlsValue.contains("emxFramework.Range.")) {
			nlsValue = string;
		}
		return nlsValue;
	}

	@Override
	public List<String> getNLSValues(Context context, List<String> list, String lang, boolean langFlag)
			throws MatrixException {

		// With a null or empty list, translates every equal value of the attribute's range
		// instead.
		if (list == null || list.isEmpty()) {
			return this.getNLSValues(context, lang, langFlag);
		}

		List<String> stringList = new ArrayList<>();

		String attrName = this._dbAttribute.getName();
		if (langFlag == false) {
			lang = IPLMDicoUtils.getLanguageFromContext(context);
		}
		StringList rangeList = new StringList();
		rangeList.addAll(list);
		// The whole list is translated by the bundle in one call, with no fallback to raw values
		// here.
		stringList = EnoviaResourceBundle.getAttrRangeI18NStringList(context, attrName, rangeList, lang);
		return stringList;
	}

	@Override
	public List<String> getNLSValues(Context context, String lang, boolean langFlag) throws MatrixException {
		// Runs the range query and translates each equal value in order; untranslated ones keep
		// their raw text, so the result has one entry per equal value.
		List<String> eqValues = this.getEqualValues(context);

		List<String> nlsValues = new ArrayList<>();

		String attrName = this._dbAttribute.getName();
		for (String eqVal : eqValues) {
			String nlsValue = "";

			if (langFlag == false) {
				lang = IPLMDicoUtils.getLanguageFromContext(context);
			}
			nlsValue = EnoviaResourceBundle.getRangeI18NString(context, attrName, eqVal, lang);
			if (nlsValue.startsWith("emxFramework.Range.")) {
				nlsValue = eqVal;
			}
			nlsValues.add(nlsValue);
		}
		return nlsValues;
	}

	@Override
	public HashMap<String, String> getAllNLSValues(Context context, String lang, boolean langFlag)
			throws MatrixException {
		List<String> eqValues = this.getEqualValues(context);

		HashMap<String, String> vals = new HashMap<>();

		String attrName = this._dbAttribute.getName();
		for (String eqVal : eqValues) {
			String nlsValue = "";

			if (langFlag == false) {
				lang = IPLMDicoUtils.getLanguageFromContext(context);
			}
			nlsValue = EnoviaResourceBundle.getRangeI18NString(context, attrName, eqVal, lang);
			if (nlsValue.startsWith("emxFramework.Range.")) {
				nlsValue = eqVal;
			}
			// Maps each raw value to its display text; duplicate range values end up under a
			// single key.
			vals.put(eqVal, nlsValue);
		}
		return vals;
	}

}
