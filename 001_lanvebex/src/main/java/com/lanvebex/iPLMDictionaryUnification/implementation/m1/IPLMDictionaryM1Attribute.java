/*
 * Wraps one database attribute type and answers dictionary questions about it from three sources:
 * the AttributeType object itself, MQL "print attribute" queries built on the attribute's full
 * stored name, and named properties read through a properties helper bound to the attribute at
 * construction. A local flag, off by default and switched on by the attribute collection after
 * construction, only changes how the name is reported (getName, getFullName and the translation
 * lookups built on them); every MQL query always uses the full stored name. Most boolean queries
 * treat only the exact answer "FALSE" as false, so any other output, including an empty one, reads
 * as true. An environment switch read once at class load decides whether multi-valuation comes
 * from the kernel flag or from a relationship naming convention.
 */
package com.lanvebex.iPLMDictionaryUnification.implementation.m1;

import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicEntityItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicInterfaceItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicRelationClassItf;
import com.lanvebex.iPLMDictionaryUnification.IPLMDictionaryAccessUtil.IPLMDictionaryCustomerExposition;
import com.lanvebex.iPLMDictionaryUnification.IPLMDictionaryAccessUtil.IPLMDictionaryProtection;
import com.lanvebex.iPLMDictionaryUnification.IPLMDictionaryAccessUtil.IPLMDictionarySimpleType;
import com.lanvebex.iPLMDictionaryUnification.IPLMDictionaryProperty;
import com.lanvebex.iPLMDictionaryUnification.IPLMDictionaryTracer;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryAttributeItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryAttributeRangeItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryMqlCommandItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryTracerItf;
import com.lanvebex.iPLMDictionaryUnification.util.IPLMDicoUtils;
import com.matrixone.apps.domain.util.EnoviaResourceBundle;
import com.matrixone.jsystem.util.Sys;

import java.util.List;

import matrix.db.AttributeType;
import matrix.db.Context;
import matrix.util.MatrixException;

public class IPLMDictionaryM1Attribute implements IPLMDictionaryAttributeItf {
	// ------------------------------------------------------------------------------------------------------------
	// private data:
	// ------------
	// ------------------------------------------------------------------------------------------------------------
	private static String _sUseKernelMultivalue	= Sys.getEnv("UseKernelMultivalue");
	/**
	 * True only when UseKernelMultivalue equals "YES" ignoring case; a missing variable or any
	 * other value leaves it false. Both statics are computed once per class load, so changing the
	 * environment later has no effect.
	 */
	private static boolean _bUseKernelMultivalue	= (_sUseKernelMultivalue != null && _sUseKernelMultivalue.compareToIgnoreCase("YES") == 0);
	/**
	 * Set whenever the variable is present at all, whatever its value.
	 */
	private static boolean _DisableSortAuthorizedValues	= Sys.getEnvEx("DisableSortAuthorizedValues") != null;
	private IPLMDictionaryTracerItf _tracer;
	private AttributeType _attribute;
	/**
	 * Bound to the same attribute at construction; every property-based getter in this class goes
	 * through it.
	 */
	private IPLMDictionaryM1Properties _properties;
	/**
	 * When true, getName drops the owner prefix and getFullName reports the stored full name.
	 */
	private boolean _bLocal = false;
	private boolean _onBuildDefinitionStream = false;
	// ------------------------------------------------------------------------------------------------------------
	// Public methods:
	// --------------
	// ------------------------------------------------------------------------------------------------------------
	public IPLMDictionaryM1Attribute(AttributeType i_attribute) throws MatrixException {
		_tracer = new IPLMDictionaryTracer("IPLMDictionaryAccessAttribute");
			// Reads the name eagerly, so a null attribute fails here rather than on first use.
			_tracer
				.trace("Build IPLMDictionaryAttribute from Database declaration : "
					+ i_attribute.getName());
		_attribute = i_attribute;
		_properties = new IPLMDictionaryM1Properties(_attribute, new IPLMDictionaryMqlCommand());
	}
	// ------------------------------------------------------------------------------------------------------------
	@Override
	public IPLMDictionarySimpleType getType(Context iContext) throws MatrixException {
			_tracer.trace(5, "getType : Using ADK ");
		return IPLMDictionarySimpleType.fromString(_attribute.getDataType(iContext));
	}
	// ------------------------------------------------------------------------------------------------------------
	@Override
	public String getDimension(Context iContext) throws MatrixException {
			_tracer.trace(5, "getMaxLength : Using mql");
		IPLMDictionaryMqlCommandItf command = new IPLMDictionaryMqlCommand();
		// Dump separator "|" is requested here, unlike the other queries, which use the default
		// dump output.
		command.append("print attribute '").append(getName(true)).append("' select dimension dump |;");
		String reverseDimension = command.mql(iContext);
		String dimensionValue = "";
		String prefix = "DSDim_";
		// Only a value carrying the prefix is kept: for example an answer of "DSDim_Length" gives
		// "Length", while null, empty or any unprefixed answer gives "".
		if (reverseDimension != null && reverseDimension.startsWith(prefix)) {
			dimensionValue = reverseDimension.substring(prefix.length());
		}

		String dimension = dimensionValue;
		return dimension;
	}
	// ------------------------------------------------------------------------------------------------------------
	@Override
	public String getDefaultValue(Context iContext) throws MatrixException {
			_tracer.trace(5, "getDefaultValue : Using ADK ");
	return _attribute.getDefaultValue(iContext);
	}
	// ------------------------------------------------------------------------------------------------------------
	@Override	
	public boolean hasDefault(Context iContext) throws MatrixException {
		boolean bReturn = true;
			_tracer.trace(5, "hasDefault : Using mql");
		IPLMDictionaryMqlCommandItf command = new IPLMDictionaryMqlCommand();
		command.append("print attribute '").append(getName(true)).append("' select hasdefault dump;");
		// Only the exact answer "FALSE" gives false; empty or any other output keeps the default
		// of true. A null answer would throw here.
		if ((command.mql(iContext)).equals("FALSE")) {
			bReturn = false;	
		}	
		return bReturn;
	}	
	// ------------------------------------------------------------------------------------------------------------
	@Override
	public int getMaxLength(Context iContext) throws MatrixException {
			_tracer.trace(5, "getMaxLength : Using mql");
		IPLMDictionaryMqlCommandItf command = new IPLMDictionaryMqlCommand();
		command.append("print attribute '").append(getName(true)).append("' select maxlength dump;");
		String slength = command.mql(iContext);
		// The answer must be a plain decimal integer; empty or non-numeric output throws
		// NumberFormatException, which is unchecked and not a MatrixException.
		return new Integer(slength).intValue();
	}
	// ------------------------------------------------------------------------------------------------------------
	@Override
	public String getPreferredUnit(Context iContext) throws MatrixException {
			_tracer
				.trace(5, "getPreferredUnit : Using mql and read property ");
		String strPreferredUnit = getPropertyValue(iContext,"ManipulationUnit");
			_tracer.trace(5, "ManipulationUnit=" + strPreferredUnit);
        // A missing ManipulationUnit property is reported as "" rather than null.
        if (strPreferredUnit != null)
			return strPreferredUnit;
		return "";
	}
	// ------------------------------------------------------------------------------------------------------------
	@Override
	public boolean isPLMImpacting(Context iContext) throws MatrixException {
			_tracer
				.trace(5, "isPLMImpacting : Using mql and read property ");
		String strPLMImpacting = getPropertyValue(iContext,"PLMImpacting");
			_tracer.trace(5, "PLMImpacting=" + strPLMImpacting);
		// Only the exact, case-sensitive value "TRUE" counts; a missing property or any other text
		// gives false.
		if ( ( strPLMImpacting != null ) && strPLMImpacting.equals("TRUE") )
			return true;
		return false;
	}
	// ------------------------------------------------------------------------------------------------------------
	@Override
	public IPLMDictionaryProtection getProtection(Context iContext) throws MatrixException {
			_tracer.trace(5, "getProtection : Using mql and read property ");
		IPLMDictionaryProtection protection = IPLMDictionaryProtection.UNDEFINED;
		String strProtection = getPropertyValue(iContext,"Protection");
			_tracer.trace(5, "Protection=" + strProtection);
		// A missing or empty Protection property leaves UNDEFINED; any other text is converted
		// through IPLMDictionaryProtection.fromString.
		if ((strProtection != null) && (!strProtection.isEmpty()) ) {
			protection = IPLMDictionaryProtection.fromString(strProtection);
		}
		return protection;
	}
	// ------------------------------------------------------------------------------------------------------------
	@Override
	public int getProtection2(Context i_context, IPLMDictionaryPublicEntityItf i_entity)  throws MatrixException {
			_tracer.trace(5, "getProtection2 : Using mql and read property ");
		// recuperation de la propriété d'un type de pkg
		// Si > spécialisation --> Free
		// Si > déployment --> Free
		// Sinon > getProtection habituel basé sur property
		
		// recuperation du nom du childs type
		String type = "type";
		// Picks the MQL object keyword from the entity's interface: interfaces and relationship
		// classes are printed with their own keyword, anything else as a type.
		if (i_entity instanceof IPLMDictionaryPublicInterfaceItf)
			type = "interface";
		else if (i_entity instanceof IPLMDictionaryPublicRelationClassItf)
			type = "relationship";
		// Recup du pkg du Child Type
		IPLMDictionaryMqlCommandItf command = new IPLMDictionaryMqlCommand();
		command.append("print ").append(type).append(" '").append(i_entity.getName()).append("' select package dump;");
		String pkgName = command.mql(i_context);
		
		// Verif le type de présence du pkg
		String isPkgSpeOrDeploy = "No";
		// An entity with no package skips the second query and keeps "No", which falls through to
		// the property-based protection.
		if (!pkgName.isEmpty()) {
			// Asks the owning package whether its Specialization or Deployment property is TRUE;
			// the two tests are dumped on one line.
			command.append("print package '").append(pkgName).append("' select property[Specialization]==TRUE property[Deployment]==TRUE dump;");
			isPkgSpeOrDeploy = command.mql(i_context);
		}
		// Return protection en fonction du type de pkg
		int protection = 0;
		// Any "Yes" in the answer, from either test, makes the attribute FREE regardless of its
		// own Protection property.
		if (isPkgSpeOrDeploy.contains("Yes")) {
			 _tracer.trace(5, "getProtection2 : Specialization or Deployment package" );
			 protection = IPLMDictionaryProtection.FREE.toInt();
		} else {
			 // Otherwise the result is the integer form of getProtection, which is UNDEFINED's
			 // integer when the property is missing.
			 protection = getProtection(i_context).toInt();
		}
		return protection;
	}
	// ------------------------------------------------------------------------------------------------------------
	@Override
	public boolean isBasicAttribute() {
		// Attributes built from a database attribute type are never reported as basic.
		return false;
	}
	// ------------------------------------------------------------------------------------------------------------
	@Override
	public String getPropertyValue(Context iContext, String propertyName) throws MatrixException {
			_tracer.trace(5, "getPropertyValue : Using mql");
		// Property lookups are delegated; a missing property comes back as null, which the callers
		// here test for.
		return _properties.getPropertyValue(iContext,propertyName);
	}
	// ------------------------------------------------------------------------------------------------------------
	@Override
	public  List<IPLMDictionaryProperty> getProperties(Context iContext) throws MatrixException {
			_tracer.trace(5, "getProperties : Using mql");
		return _properties.getProperties(iContext);	
	}
	// ------------------------------------------------------------------------------------------------------------
	@Override
	public boolean isResetOnCloning(Context iContext) throws MatrixException {
			_tracer.trace(5,"isResetOnCloning : Using mql");
		IPLMDictionaryMqlCommandItf command = new IPLMDictionaryMqlCommand();
		command.append("print attribute '").append(getName(true)).append("' select resetOnClone dump;");
		String strValue = command.mql(iContext);
			_tracer.trace(5,"isResetOnCloning=" + strValue);
		boolean bReturn = true;
		// Same rule as hasDefault: only "FALSE" gives false, and a null answer would throw.
		if ( strValue.equals("FALSE") )
			bReturn = false;
		return bReturn;
	}
	// ------------------------------------------------------------------------------------------------------------
	@Override
	public boolean isResetOnRevision(Context iContext) throws MatrixException {
			_tracer.trace(5, "isResetOnRevision : Using mql");
		IPLMDictionaryMqlCommandItf command = new IPLMDictionaryMqlCommand();
		command.append("print attribute '").append(getName(true)).append("' select resetOnRevision dump;");
		String strValue = command.mql(iContext);
			_tracer.trace(5, "isResetOnRevision=" + strValue);
		boolean bReturn = true;
		if (strValue.equals("FALSE"))
			bReturn = false;
		return bReturn;
	}
	// ------------------------------------------------------------------------------------------------------------
	@Override
	public boolean hasCustomerExposition(Context iContext) throws MatrixException {
		// Derived from the kernel hidden flag, not from the CustomerExposition property read by
		// getCustomerExposition.
		return !_attribute.isHidden();
	}
	// ------------------------------------------------------------------------------------------------------------
	@Override
	public boolean isMultiValuated(Context iContext) throws MatrixException {
		boolean multiVal = false;
		// With the kernel switch on, the kernel flag alone decides; the naming convention below is
		// not consulted.
		if (_bUseKernelMultivalue) {
			multiVal = _attribute.isMultiVal();
		} else  {
			// Uses the reported name, so a local attribute is tested on its short name after the
			// owner prefix.
			String attributeName = getName();
			String startPrefix = "VPLMatt/";
			// Si l'attribut est du type VPLMatt
			if (attributeName.startsWith(startPrefix)) {
				// Recherche de la relation associée directement
				String relAttributeName = attributeName.replaceFirst(startPrefix, "VPLMrel/");
				IPLMDictionaryMqlCommandItf command = new IPLMDictionaryMqlCommand();
				command.append("list relationship '" + relAttributeName + "';");
				String strValue = command.mql(iContext);
					_tracer.trace(5, "isMultiValuated=" + strValue);
				// A non-empty listing means a relationship with that name exists, which marks the
				// attribute multi-valued; otherwise the kernel flag is the fallback.
				if (strValue != null && !strValue.isEmpty()) {
					multiVal = true;
				} else {
					multiVal = _attribute.isMultiVal();
				}
			} else {
				multiVal = _attribute.isMultiVal();
			}
		}
		return multiVal;
	}
	// ------------------------------------------------------------------------------------------------------------
	private String getName(boolean iBFull) {
		// Only a local attribute asked for its short name is trimmed; full-name requests and
		// non-local attributes get the stored name unchanged.
		if (_bLocal && (!iBFull)) {
			String name = _attribute.getName();
			// Attributs Local eTypeName.XXX = XXX
			if (name.contains(".")) {
				int i = name.indexOf(".");
				// Everything after the first dot is kept, so "Workflow.Frozen" gives "Frozen"; a
				// name starting with a dot (index 0) is left as it is.
				if (i > 0)
				    name = name.substring(i+1);
			}
			return name;
		}
		return _attribute.getName();
	}
	// ------------------------------------------------------------------------------------------------------------
	@Override
	public String getName() {
		return getName(false);
	}
	// ------------------------------------------------------------------------------------------------------------
	@Override
	public boolean isLocalAttribute(Context i_Context) throws MatrixException {
		// Reflects only setLocalAttribute; the context is not consulted.
		return _bLocal;
	}
	// ------------------------------------------------------------------------------------------------------------
	@Override
	public IPLMDictionaryAttributeRangeItf getRange(Context iContext) throws MatrixException {
		// Le range n'est construit que s'il est défini
		if (hasRangeDefined(iContext))
			return new IPLMDictionaryM1Range(_attribute,iContext);
		// No range gives null rather than an empty range object, and getAuthorizedValues passes
		// that null on.
		return null;
	}
	// ------------------------------------------------------------------------------------------------------------
	@Override
	public boolean hasRangeDefined(Context iContext) throws MatrixException {
			_tracer.trace(5, "hasRangeDefined : Using mql");
		IPLMDictionaryMqlCommandItf command = new IPLMDictionaryMqlCommand();
		command.append("print attribute '").append(getName(true)).append("' select range dump;");
		String strValue = command.mql(iContext);
			_tracer.trace(5, "hasRangeDefined=" + strValue);
		// Any non-empty dump counts as a defined range; a null answer would throw here.
		return strValue.length() > 0;
	}
	// ------------------------------------------------------------------------------------------------------------
	@Override
	public IPLMDictionaryCustomerExposition getCustomerExposition(Context iContext) throws MatrixException {
		String strCustomerExposition = getPropertyValue(iContext, "CustomerExposition");
		// The property value is passed as is, so a missing property reaches fromString as null.
		IPLMDictionaryCustomerExposition customerExposition = IPLMDictionaryCustomerExposition.fromString(strCustomerExposition);
		return customerExposition;
	}
	// ------------------------------------------------------------------------------------------------------------
	@Override
	public List<String> getAuthorizedValues(Context iContext) throws MatrixException {
		IPLMDictionaryAttributeRangeItf range = getRange(iContext);
		if (range != null) {
			List<String> authorizedValues = range.getEqualValues(iContext);
			return authorizedValues;
		} else {
			// Null, not an empty list, when the attribute has no range.
			return null;
		}
	}
	// ------------------------------------------------------------------------------------------------------------
	@Override
	public String getEnumName(Context iContext) throws MatrixException {
			return getPropertyValue(iContext, "EnumName");
	}
	// ------------------------------------------------------------------------------------------------------------
	@Override
	public boolean fromFileDico() {
		return false;
	}
	// ------------------------------------------------------------------------------------------------------------
	public void setLocalAttribute(boolean i_bLocal) {
		_bLocal = i_bLocal;
	}
	// ------------------------------------------------------------------------------------------------------------
	@Override
	public String getFullName(Context iContext) {
		// Local attributes report the stored owner-qualified name; other attributes get a leading
		// dot, for example "Frozen" becomes ".Frozen", which the translation methods strip again.
		return (_bLocal) ? getName(true) : "." + getName();
	}
	// ------------------------------------------------------------------------------------------------------------
	@Override
	public String getNLSValue(Context iContext, String iType) throws MatrixException {
		return getNLSValue(iContext, iType,"",false);
	}
	// ------------------------------------------------------------------------------------------------------------
	@Override
	public String getNLSValue(Context iContext, String iType, String iLanguageName, boolean iUseGivenLanguage) throws MatrixException {
		String attributeName = getFullName(iContext);	
		// Removes the dot that getFullName adds to non-local names, so the resource lookup always
		// receives the bare stored name.
		if (attributeName.startsWith(".")) {
			attributeName = attributeName.substring(1, attributeName.length());
		}
		String attributeI18NValue = "";
		// With iUseGivenLanguage false, iLanguageName is ignored and the context language is used;
		// the one-argument overload always takes this path.
		if (iUseGivenLanguage) {
			attributeI18NValue = EnoviaResourceBundle.getAttributeI18NString(iContext, attributeName,iLanguageName);
		} else {
			attributeI18NValue = EnoviaResourceBundle.getAttributeI18NString(iContext,attributeName, IPLMDicoUtils.getLanguageFromContext(iContext));
		}
		String attributePropertyValue = "emxFramework.Attribute.";
		// A result still containing the "emxFramework.Attribute." key prefix is treated as having
		// no translation, and the reported name is shown instead, trimmed after its first dot.
		if (attributeI18NValue.contains(attributePropertyValue)) {
			attributeI18NValue = getName();
			if (attributeI18NValue.contains(".")) {
				attributeI18NValue = attributeI18NValue.substring(attributeI18NValue.indexOf(".") + 1);
			}
		}
		return attributeI18NValue;
	}
	// ------------------------------------------------------------------------------------------------------------
	@Override
	public String getNLSValueForRange(Context iContext, String iType,String iLanguageName) throws MatrixException {
		String attributeName = getFullName(iContext);
		if (attributeName.startsWith(".")) {
			attributeName = attributeName.substring(1, attributeName.length());
		}
		String rangeI18NValue = "";
		// A null or empty language falls back to the context language.
		if (iLanguageName == null || iLanguageName.isEmpty()) {
			rangeI18NValue = EnoviaResourceBundle.getRangeI18NString(iContext, attributeName, iType,IPLMDicoUtils.getLanguageFromContext(iContext));
		} else {
			rangeI18NValue = EnoviaResourceBundle.getRangeI18NString(iContext, attributeName, iType,iLanguageName);
		}
		String rangePropertyValue = "emxFramework.Range.";
		// A result still containing the range key prefix falls back to the raw range value passed
		// in as iType.
		if (rangeI18NValue.contains(rangePropertyValue)) {
			rangeI18NValue = iType;
		}
		return rangeI18NValue;
	}
	// ------------------------------------------------------------------------------------------------------------
	@Override
	public void setOnBuildDefinitionStream(boolean i_onBuild) {
		// Only stored here; no method in this class reads the flag back.
		_onBuildDefinitionStream = i_onBuild;
	}
	// ------------------------------------------------------------------------------------------------------------
	@Override
	public boolean isMultiline(Context iContext) throws MatrixException {
			_tracer.trace(5, "isMultiline : Using mql");
		IPLMDictionaryMqlCommandItf command = new IPLMDictionaryMqlCommand();
		command.append("print attribute '").append(getName(true)).append("' select multiline dump;");
		String strValue = command.mql(iContext);
			_tracer.trace(5, "isMultiline=" + strValue);
		boolean bReturn = true;
		// Same rule as hasDefault: only "FALSE" gives false.
		if (strValue.equals("FALSE"))
			bReturn = false;
		return bReturn;
	}
	// ------------------------------------------------------------------------------------------------------------
	@Override
	public String getOwner(Context iContext) throws MatrixException {
		String owner = null;
		// Always splits the full stored name, so the local flag does not change the result.
		String name = getName(true);
		String regex = "\\.";
		String[] names = name.split(regex);
		// Only a name with exactly one dot yields an owner: "Workflow.Frozen" gives "Workflow",
		// while "Frozen" or "A.B.C" give null.
		if (names.length == 2) {
			owner = names[0];
		}
		return owner;
	}
	// ------------------------------------------------------------------------------------------------------------
	@Override
	public boolean hasMagnitude(Context iContext) throws MatrixException {
			_tracer.trace(5, "hasMagnitude : Using mql");
		IPLMDictionaryMqlCommandItf command = new IPLMDictionaryMqlCommand();
		command.append("print attribute '").append(getName(true)).append("' select dimension dump;");
		String strValue = command.mql(iContext);
			_tracer.trace(5, "hasMagnitude=" + strValue);
		// Any non-empty dimension answer counts as a magnitude; unlike getDimension, the prefix is
		// not checked.
		return strValue.length() > 0;
	}
	// ------------------------------------------------------------------------------------------------------------
	@Override
	public String getUIAccess(Context iContext) throws MatrixException {
		// Null when the property is not set.
		String strUIAccess = getPropertyValue(iContext, "IPML.CustoUserAccess");
		return strUIAccess;
	}
}
