package com.lanvebex.iPLMDictionaryUnification;

/**
 * Utility class for shared enum accessor functions.
 */
public class IPLMDictionaryAccessUtil 
{
    /**
	 * Enumeration defining all available GUI management flavors, i.e., who can access the attribute.
	 **/
	public enum IPLMDictionaryProtection{
		/**
		 * The int codes are the binary format used by toInt and fromInt. fromInt matches on this
		 * code, not on declaration order, so each code must stay unique and unchanged.
		 */
		UNDEFINED (0), USER (1), FREE (2), EXTERNAL (3), EXTERNALRO (4), INTERNAL (5), INTERNALRO (6), PRIVATE (7), EXTERNALIN (8);

		private int _value;	
		IPLMDictionaryProtection(int val) {_value = val;}


		/**
		 * {@inheritDoc}
		 */
		@Override public String toString() 
		{
			String val = super.toString();
			// These three keep their two trailing capitals. Every other name becomes a capital
			// plus lower case, e.g. PRIVATE gives "Private". fromString upper-cases its input, so
			// both forms map back to the same constant.
			if (val.equals("EXTERNALRO"))
				return "ExternalRO";
			else if (val.equals("INTERNALRO"))
				return "InternalRO";
			else if (val.equals("EXTERNALIN"))
				return "ExternalIN";
			else
				return val.substring(0,1)+val.substring(1).toLowerCase();	
		}

		/**
		 * Converts itself to its binary format. 
		 * Use this method only if you manually need to work with the binary format.
		 * @return The binary format of the enum value. 
		 */
		public int toInt(){return _value;}


		/**
		 * Create an instance of itself from the corresponding string. Note that
		 * the case is ignored. 
		 * If a null String is passed in the null PLMDictionaryProtection is returned.
		*/
		public static IPLMDictionaryProtection fromString(String protection){

			// An unknown name makes valueOf throw IllegalArgumentException. Only a null input
			// returns null.
			if(null != protection)
				return IPLMDictionaryProtection.valueOf(protection.toUpperCase());
			else
				return null;
		}


		/**
		 * Create an instance of itself from the corresponding binary representation. 
		 * Use this method only if you manually need to provide a binary format.
		 * In case of invalid input, null is returned.
		 */
		public static IPLMDictionaryProtection fromInt(int value)
		{
			IPLMDictionaryProtection[] agentElements = IPLMDictionaryAccessUtil.IPLMDictionaryProtection.values();

			// This is a linear scan over all constants. A code with no constant, e.g. 9, falls
			// through to null.
			for (IPLMDictionaryProtection curElement : agentElements){
				if (curElement._value == value)
					return curElement;
			}
			return null;
		}
	}


	/**
	 * For IPLMDictionaryAttribute only: this enumeration lists all types of simple attributes you can find in IPLMDictionaryAttribute
	 */
	public enum IPLMDictionarySimpleType{
		/**
		 * Enumeration not applicable
		 */
		UNDEFINED   (0), 

		/**
		 * Boolean attribute
		 */
		BOOLEAN     (1), 

		/**
		 * Integer attribute
		 */
		INTEGER     (2), 

		/**
		 * Double attribute
		 */
		DOUBLE      (3), 

		/**
		 * String attribute
		 */
		STRING      (4), 

		/**
		 * Binary large object attribute
		 */
		BINARY 	 (5), 

		/**
		 * Enumeration attribute
		 */
		ENUMERATION (8), 

		/**
		 * Date attribute
		 */
		DATE        (9),  

		/**
		 * Character large object attribute
		 */
		CLOB		 (10);


		/**
		 * Codes jump from 5 to 8, so toInt values are not ordinals. Keep them as listed because
		 * they are the native format.
		 */
		private int _value;
		IPLMDictionarySimpleType(int val) {_value = val;}


		/**
		 * {@inheritDoc}
		 */
		@Override public String toString() {

			// For example CLOB gives "Clob". fromString upper-cases it back, so toString output
			// always parses.
			String val = super.toString();
			return val.substring(0,1)+val.substring(1).toLowerCase();
		}

		/**
		 * Convert value into native value
		 * @return Native value
		 */
		public int toInt(){return _value;}


		/**
		 * Converts a String into the corresponding enum value. 
		 * PlmDictionary specific identifiers can also be used like Real which is mapped into IPLMDictionarySimpleType.DOUBLE.
		 * Note that case is ignored.
		 * In case of invalid input, UNDEFINED is returned; a null String returns null.
		 */
		public static IPLMDictionarySimpleType fromString(String value)
		{
			if(null != value){
				String val = value.toUpperCase(); 

				// Dictionary aliases are checked before valueOf: "Real" maps to DOUBLE and
				// "Timestamp" maps to DATE, in any case.
				if(val.equals("REAL")){
					return IPLMDictionarySimpleType.DOUBLE;
				}
				else if(val.equals("TIMESTAMP")){
					return IPLMDictionarySimpleType.DATE;
				}
				else{
					// Unlike the other fromString methods here, an unknown name does not throw. It
					// falls back to UNDEFINED.
					try{
						IPLMDictionarySimpleType returnType = IPLMDictionarySimpleType.valueOf(val);
						return returnType;
					}
					catch(Exception ex){
						// unknown name: falls back to UNDEFINED below
					}
				}
			}
			else{
				return null;
			}

			return IPLMDictionarySimpleType.UNDEFINED;
		}
	}

	/**
	 * The CoreType allows dynamic APIs a generic access to Core instances.
	 */
	public enum IPLMDictionaryCoreType{
		PLMConnection (1), PLMPort (2), PLMCoreReference (3),  PLMCoreRepReference (4), PLMCoreInstance (5), PLMCoreRepInstance (6), CBPType (7);

		private int _value;	
		IPLMDictionaryCoreType(int val) {_value = val;}

		/**
		 * {@inheritDoc}
		 */
		@Override public String toString()
		{
			// Constant names are already mixed case, and every current constant has its own branch
			// returning its unchanged name. The final fallback only applies to constants added
			// without a branch.
			String val = super.toString();
			if (val.equals("PLMConnection"))
				return "PLMConnection";
			else if (val.equals("PLMPort"))
				return "PLMPort";
			else if (val.equals("PLMCoreReference"))
				return "PLMCoreReference";
			else if (val.equals("PLMCoreRepReference"))
				return "PLMCoreRepReference";
			else if (val.equals("PLMCoreInstance"))
				return "PLMCoreInstance";
			else if (val.equals("PLMCoreRepInstance"))
				return "PLMCoreRepInstance";
			else if (val.equals("CBPType"))
				return "CBPType";
			else
				return val.substring(0,1)+val.substring(1).toLowerCase();	
		}

		/**
		 * Native value
		 * @return Native value
		 */
		public int toInt(){return _value;}


		/**
		 * Get CoreType from String
		 * @param type String type
		 * @return Enum corresponding to the given string, or null if the string is null
		 */
		public static IPLMDictionaryCoreType fromString(String type)
		{
			// No case folding is done here. The input must match the constant exactly, e.g.
			// "PLMPort", or valueOf throws IllegalArgumentException.
			if(null != type)
				return IPLMDictionaryCoreType.valueOf(type);
			else
				return null;
		}


	}


	/**
	 * Tells where a certain element is exposed to customer defined extensions.
	 */
	public enum IPLMDictionaryCustomerExposition{

		/**
		 * Exposition not defined
		*/
		UNDEFINED        (0),

		/**
		 * Exposed to programmers
		 */
		PROGRAMMER       (1),

		/**
		 * Not exposed
		 */
		NONE             (2),

		/**
		 * Corresponds to a PROGRAMMERONLY tag 
		 */
		PROGRAMMERONLY   (3);  

		private int _value;	
		IPLMDictionaryCustomerExposition(int val) {_value = val;}


		/**
		 * Convert value into native value
		 * @return Native value
		 */
		public int toInt(){return _value;}


		/**
		 * Convert String into CustomerExposition value
		 * @param value
		 * @return If value is null, UNDEFINED is returned
		 */
		public static IPLMDictionaryCustomerExposition fromString(String value){

			// Null gives UNDEFINED rather than null. An unknown name still throws
			// IllegalArgumentException.
			if(null != value)
				return IPLMDictionaryCustomerExposition.valueOf(value.toUpperCase());
			else
				return IPLMDictionaryCustomerExposition.UNDEFINED;
		}
	}


	/**
	 * Enumeration with localisation indicator fromrelation SXSRELATION, torelation DXDRELATION
	 */
	public enum IPLMDictionaryClause{
		/**
		 * Here the codes equal the declaration order. fromInt still matches on the code, so
		 * reordering constants keeps binary values stable.
		 */
		FROM    (0), TO    (1), FROMREL    (2), TOREL    (3);


		/**
		 * Get IPLMDictionaryClause corresponding to the given int
		 * @param value Int value
		 * @return Corresponding clause or null if there is no corresponding value
		 */
		public static IPLMDictionaryClause fromInt(int value)
		{
			IPLMDictionaryClause[] agentElements = IPLMDictionaryAccessUtil.IPLMDictionaryClause.values();

			for (IPLMDictionaryClause curElement : agentElements){
				if (curElement._value == value)
					return curElement;
			}
			return null;
		}

		private int _value;
		IPLMDictionaryClause(int val) {_value = val;}

		/**
		 * Get Clause Enum value
		 * @return Clause Enum value
		 */
		public int toInt(){return _value;}
	}


	/**
	 *  Package type of a dictionary package.
	 */
	public enum IPLMDictionaryPackageType
	{
		/**
		 * Names are mixed case and there is no fromString. Conversion is by int code only.
		 */
		Core (0), Abstract (1), Top (2), Custo (3), Resource (4), Specialization (5), Deployment (6);

		/**
		 * Get IPLMDictionaryPackageType corresponding to the given int
		 *
		 * @param value Int value
		 * @return Corresponding package type or null if there is no corresponding value
		 */
		public static IPLMDictionaryPackageType fromInt(int value)
		{
			IPLMDictionaryPackageType[] agentElements = IPLMDictionaryAccessUtil.IPLMDictionaryPackageType.values();

			for (IPLMDictionaryPackageType curElement : agentElements) {
				if (curElement._value == value)
					return curElement;
			}
			return null;
		}


		private int _value;
		IPLMDictionaryPackageType (int val) { _value = val; }

		/**
		 * Get package type Enum value
		 * @return Package type Enum value
		 */
		public int toInt () { return _value; }
	}


	
	
	/**
	 * Enumeration of PLM Operations
	 *
	 */
	public enum IPLMDictionaryOperation
	{
		UNDEFINED (0), NewMajorRevisionAvailability (1), ChangeMaturityAvailability (2), DeleteAvailability (3), LockUnlockAvailability (4),
		TransferOwnershipAvailability (5), DuplicateAvailability (6), EditPropertiesAvailability (7), SaveAsNewAvailability (8), EvolutionAvailability (9),
		NewMinorRevisionAvailability (10), IterationAvailability (11), CarryPointers (12), CarryStreams (13), IsSynchronizable (14), AggregatesComponents (15);

		/**
		 * Convert value into String value
		 *
		 * @return String value
		 */
		public String toString ()
		{
			// This returns the constant name unchanged, so fromString(toString()) always gives
			// back the same constant.
			String value = super.toString ();
			return value;
		}

		/**
		 * Convert value into native value
		 *
		 * @return Native value
		 */
		public int toInt () { return _value; }

		/**
		 * Get IPLMDictionaryOperation from String
		 *
		 * @param operation String type
		 * @return Enum corresponding to the given string, or UNDEFINED if the string is null
		 */
		public static IPLMDictionaryOperation fromString (String operation)
		{
			// The match is case-sensitive and an unknown name throws IllegalArgumentException.
			// Null gives UNDEFINED.
			if (null != operation)
				return IPLMDictionaryOperation.valueOf (operation);
			else
				return UNDEFINED;
		}


		private int _value;
		IPLMDictionaryOperation (int val) { _value = val; }
	}

   
}
