/*
 * Holds the XML fragments shared by the dictionary serializers and maps export method codes to
 * Usage tags. Most attribute constants end with an open quote, so the caller appends the value and
 * the closing quote: _dumpName + "Foo" + "\"" gives Name="Foo". The others are complete
 * attributes, or opening and closing tags that callers write as whole lines.
 */
package com.lanvebex.iPLMDictionaryUnification.serializer;

import java.util.Arrays;
import java.util.List;

public class IPLMDictionarySerializerStatic {

	// Method Traces
	static public final String _MethodSelf = "<Method ImplementationType=\"Self\">";
	/**
	 * _MethodSelf and _MethodNone open a Method element that differs only in ImplementationType;
	 * both are closed by _MethodEnd.
	 */
	static public final String _MethodNone = "<Method ImplementationType=\"None\">";
	static public final String _MethodEnd = "</Method>";

	// Method Exchange Scope Traces
	static public final String _MethodExchangeScopeRealize = "<RealizeMethodType href=\"ExchangeScope.meth#ExchangeScope\"/>";
	/**
	 * The Realize line names the method type, and each Usage line points to one entry in that same
	 * .meth file.
	 */
	static public final String _MethodXPDMUsage = "<Usage href=\"ExchangeScope.meth#XPDM\"/>";

	// Method Export Scope Traces
	static public final String _MethodExportScopeRealize = "<RealizeMethodType href=\"ExportScope.meth#ExportScope\"/>";
	/**
	 * Each export usage matches one code in _supportedExportMethod and is chosen by getUsageTag.
	 */
	static public final String _MethodDesignUsage = "<Usage href=\"ExportScope.meth#Design\"/>";
	static public final String _MethodReviewUsage = "<Usage href=\"ExportScope.meth#Review\"/>";
	static public final String _MethodChannelUsage = "<Usage href=\"ExportScope.meth#Channel\"/>";
	static public final String _MethodTransferSiteOwnershipUsage = "<Usage href=\"ExportScope.meth#TransferSiteOwnership\"/>";
	static public final String _MethodRemoveUsage = "<Usage href=\"ExportScope.meth#Remove\"/>";

	// Method Open Scope Traces
	static public final String _MethodOpenScopeRealize = "<RealizeMethodType href=\"OpenScope.meth#OpenScope\"/>";
	static public final String _MethodOpenUsage = "<Usage href=\"OpenScope.meth#Open\"/>";

	// Method Procedure
	static public final String _MethodProcedureBegan = "<ProcedureForUsage " + " FileLocation=\"";
	/**
	 * Wrapped around a file location: _MethodProcedureBegan + location + _MethodProcedureEnd opens
	 * a ProcedureForUsage element with Language="EKL", closed by _MethodUsageEnd. The
	 * concatenation leaves two spaces before FileLocation.
	 */
	static public final String _MethodProcedureEnd = "\" Language=\"EKL\">";
	static public final String _MethodUsageEnd = "</ProcedureForUsage>";


	/**
	 * These prefixes stop at the opening quote of the value, while the Yes/No and exposition forms
	 * below are whole attributes.
	 */
	static public final String _dumpName = "Name=\"";
	static public final String _dumpUuid = "Uuid=\"";
	static public final String _dumpSuperName = "SuperName=\"";
	static public final String _dumpMagnitude = "Magnitude=\"";
	/**
	 * The same three exposition spellings that the relation class serializer writes directly.
	 */
	static public final String _dumpCustomerExpositionNone = "CustomerExposition=\"None\"";
	static public final String _dumpCustomerExpositionProgrammer = "CustomerExposition=\"Programmer\"";
	static public final String _dumpCustomerExpositionProgrammerOnly = "CustomerExposition=\"ProgrammerOnly\"";
	static public final String _dumpAbstractYes = "Abstract=\"Yes\"";
	static public final String _dumpAbstractNo = "Abstract=\"No\"";

	static public final String _dumpPackageBegan = "<Package";
	static public final String _dumpPackageEnd = "</Package>";
	/**
	 * Three alternative ModelerType values for a Package element; _dumpPackageXsd sets its
	 * namespace.
	 */
	static public final String _dumpPackageTypeSpecialization = "ModelerType=\"Specialization\"";
	static public final String _dumpPackageTypeTop = "ModelerType=\"Top\"";
	static public final String _dumpPackageTypeDeployment = "ModelerType=\"Deployment\"";
	static public final String _dumpPackageXsd = "xmlns=\"PLMDictionaryUnified\"";
	static public final String _dumpPackageUseNames = "UseNames=\"";

	static public final String _dumpExtensionBegan = "<Extension";
	static public final String _dumpExtensionEnd = "</Extension>";

	static public final String _dumpCustomerExtensionBegan = "<CustomerExtension";
	static public final String _dumpCustomerExtensionEnd = "</CustomerExtension>";

	static public final String _dumpExtensionScopeNames = "ScopeNames=\"";

	static public final String _dumpPathTypeBegan = "<PathType";
	static public final String _dumpPathTypeEnd = "</PathType>";
	
	static public final String _dumpPathBegan = "<Path";
	static public final String _dumpPathEnd = "</Path>";
	  
	/**
	 * PathType attribute prefixes; the caller supplies the value and the closing quote.
	 */
	static public final String _dumpPathTypeOwnerTypes = "OwnerTypes=\"";
	static public final String _dumpPathTypeTargetNames = "TargetNames=\"";
	static public final String _dumpPathTypeMultiValuated = "MultiValuated=\"";
	static public final String _dumpPathTypeAdaptativeToMinor = "AdaptativeToMinor=\"";
	static public final String _dumpPathTypeRerouteOnEffectivityChange = "RerouteOnEffectivityChange=\"";
	static public final String _dumpPathTypeSynchroSensitivity = "SynchroSensitivity=\"";
	static public final String _dumpPathTypeOrientation = "Orientation=\"";
	static public final String _dumpPathTypeSemantics = "Semantics=\"";
	static public final String _dumpPathTypeProtection = "Protection=\"";

	static public final String _dumpSimpleBegan = "<Simple";
	static public final String _dumpSimpleEnd = "</Simple>";
	static public final String _dumpSimpleType = "Type=\"";

	static public final String _dumpSimpleMaxLengthType = "MaxLength=\"";
	/**
	 * These flags exist in one form only: Yes for ResetOnCloning, ResetOnNewVersion and
	 * MultiValuated, No for HasDefault. PLMImpacting has both forms.
	 */
	static public final String _dumpSimpleResetOnCloningType = "ResetOnCloning=\"Yes\"";
	static public final String _dumpSimpleResetOnNewVersionType = "ResetOnNewVersion=\"Yes\"";

	static public final String _dumpSimpleDefaultValue = "DefaultValue=\"";

	static public final String _dumpSimpleHasDefaultNo = "HasDefault=\"No\"";

	static public final String _dumpSimpleProtection = "Protection=\"";

	static public final String _dumpSimplePLMImpactingYes = "PLMImpacting=\"Yes\"";
	static public final String _dumpSimplePLMImpactingNo = "PLMImpacting=\"No\"";

	static public final String _dumpSimpleMultiValuatedYes = "MultiValuated=\"Yes\"";

	static public final String _dumpSimpleMultiline = "multiline=\"Yes\"";
	
	/**
	 * Fixed-size list from Arrays.asList, so add and remove throw UnsupportedOperationException.
	 * Its five codes are exactly the ones getUsageTag distinguishes.
	 */
	public static final List<String> _supportedExportMethod = Arrays.asList(
			"Design",
			"Review",
			"Channel",
			"TransferSiteOwnership",
			"Remove");
	
	

	/**
	 * Matches exactly and case-sensitively via compareTo. Design, Review, Channel and Remove map
	 * to their own Usage tags. Every other string, including "TransferSiteOwnership" and any
	 * unknown code, returns the TransferSiteOwnership tag. A null code throws
	 * NullPointerException, and the result is never null.
	 */
	public static String getUsageTag(String code) {
		// On détermine le tag à positionner dans la partie <Usage>
		String methodTag = null;
        // Design
        if( code.compareTo("Design") == 0 )
                methodTag = IPLMDictionarySerializerStatic._MethodDesignUsage;
        // Review
        else if( code.compareTo("Review") == 0 )
                methodTag = IPLMDictionarySerializerStatic._MethodReviewUsage;
        // Channel
        else if( code.compareTo("Channel") == 0 )
                methodTag = IPLMDictionarySerializerStatic._MethodChannelUsage;
        // Remove
        else if( code.compareTo("Remove") == 0 )
                methodTag = IPLMDictionarySerializerStatic._MethodRemoveUsage;        
        // TransferSiteOwnership
        else 
                methodTag = IPLMDictionarySerializerStatic._MethodTransferSiteOwnershipUsage;     
        return methodTag;
	}
}
