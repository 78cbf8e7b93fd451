package com.lanvebex.iPLMDictionaryUnification.implementation.files;

import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicEntityItf;
import com.lanvebex.iPLMDictionaryUnification.IPLMDictionaryAccessUtil;
import com.lanvebex.iPLMDictionaryUnification.IPLMDictionaryProperty;
import com.lanvebex.iPLMDictionaryUnification.implementation.m1.IPLMDictionaryStaticMOne;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryAttributeItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryAttributeRangeItf;
import com.lanvebex.iPLMDictionaryUnification.util.IPLMDicoUtils;
import com.lanvebex.plmdictionary.model.PLMDictionaryAttribute;
import com.lanvebex.vplmcoredictionaryinterfaces.IVPLMCoreDictionaryBaseClass;
import com.matrixone.apps.domain.util.EnoviaResourceBundle;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Attribute definition read from a PLMDictionaryAttribute loaded from a dictionary file. Range is
 * always null, the attribute is always local, and fromFileDico is always true.
 */
public class IPLMDictionaryAttributeInitFromMetadata implements IPLMDictionaryAttributeItf {

  /***************************/
  /* Dictionary Attributes   */
  /***************************/
  
  /**
   * Attribute type.
   */
  private IPLMDictionaryAccessUtil.IPLMDictionarySimpleType _type;
  
  /**
   * Meta Attribute definition.
   */
  private PLMDictionaryAttribute _metadataAttribute;
  
  /***************************/
  /* Constructors            */
  /***************************/
  /**
  * IPLMDictionaryAttribute constructor.
  * Define an Attribute in the dictionary
  * @param Attribute Attribute's metadata definition
  */

  public IPLMDictionaryAttributeInitFromMetadata(PLMDictionaryAttribute Attribute)
  {
    _metadataAttribute = Attribute;
    // The type is parsed once here. Later changes to the metadata type are not reflected by
    // getType.
    _type = IPLMDictionaryAccessUtil.IPLMDictionarySimpleType.fromString(Attribute.getAttributeType());
  }

  /***************************/
  /* Properties reading      */
  /***************************/
  /**
   * Get the type.
   * @return Attribute's type
   */
  @Override
  public IPLMDictionaryAccessUtil.IPLMDictionarySimpleType getType(Context ctx) throws MatrixException {return _type;}
  
  /**
   * Get the default value associated to a Attribute. 
   * @return  Default value
   */
  @Override
  public String getDefaultValue(Context ctx) throws MatrixException {
    String defaultValue = _metadataAttribute.getDefaultValue();
    // A null default becomes "", so use hasDefault to tell no default from an empty one.
    return defaultValue == null? "": defaultValue;
  }
  
  /**
   * Check whether a default value is defined.
   * @return  true if a default value is defined
   */
  @Override
  public boolean hasDefault(Context ctx) throws MatrixException {return _metadataAttribute.hasDefault(); }

  
  /**
   * Get the maximum length associated to a Attribute, if defined.
   * @return  attribute maximum length
   */
  @Override
  public int getMaxLength(Context ctx) throws MatrixException { 
    // An empty string yields 0, meaning no maximum length. A non-numeric value throws
    // NumberFormatException.
    return _metadataAttribute.getMaxLength().length() > 0 ?
          new Integer(_metadataAttribute.getMaxLength()).intValue() : 0; 
  }
  
  /**
   * Get PLMImpacting status from meta-data.
   * @param ctx Context
   * @return  true if attribute is PLMImpacting
   */
  @Override
  public boolean isPLMImpacting(Context ctx) throws MatrixException {
    return _metadataAttribute.isPLMImpacting(); 
  }
  

  
  /**
   * Get protection.
   * @param ctx           Context
   * @return  protection
   */
  @Override
  public IPLMDictionaryAccessUtil.IPLMDictionaryProtection getProtection(Context ctx) throws MatrixException {
        return IPLMDictionaryAccessUtil.IPLMDictionaryProtection.fromString(_metadataAttribute.getProtection());
  }
  
  /**
   * Get protection.
   * @param ctx           Context
   * @param masterEntity  Master entity in a master/slave relation, null otherwise
   * @return  protection
   */
  @Override
  public int getProtection2(Context ctx, IPLMDictionaryPublicEntityItf masterEntity) throws MatrixException {
        // Only the metadata protection counts; masterEntity is ignored.
        return getProtection(ctx).toInt();
  }
  
  /**
   * @return  true if the attribute is defined as a basic attribute.
   */
  @Override
  public boolean isBasicAttribute() {
    boolean bResult = false;
    String sAttributeName = getName();
    //Read From Static Definition
    bResult = IPLMDictionaryStaticMOne.getRTBasic(sAttributeName) != null ||
                    IPLMDictionaryStaticMOne.getBTBasic(sAttributeName) != null;
    return bResult;
  }
  
  /**
   * Get property by its full name.
   * @param ctx       Context
   * @param propName  Property name
   * @return  Property value or null if undefined
   */
  @Override
  public String getPropertyValue(Context ctx, String propName) throws MatrixException {
      return _metadataAttribute.getPropertyValue(propName);
  }
  
  /**
   * Get all properties.
   * @param ctx       Context
   * @return  Properties
   */
  @Override
  public List<IPLMDictionaryProperty> getProperties(Context ctx) throws MatrixException {
    List<IPLMDictionaryProperty> listOfProperties = new ArrayList<IPLMDictionaryProperty>();
    for (String propName : _metadataAttribute.getPropertiesNames()) {
        listOfProperties.add(new IPLMDictionaryProperty(propName, _metadataAttribute.getPropertyValue(propName)));
    }
    return listOfProperties;
  }
  
  /**
   * Reset on cloning flag? To be duplicated when cloning its owner entity object.
   * @param ctx       Context
   * @return  true when an attribute is reset on cloning
   */
  @Override
  public boolean isResetOnCloning(Context ctx) throws MatrixException {return _metadataAttribute.isResetOnCloning(); }
  
  /**
   * Reset on revision flag? To be duplicated when revisionning its owner entity object.
   * @param ctx       Context
   * @return  true when an attribute is reset on revision
   */
  @Override
  public boolean isResetOnRevision(Context ctx) throws MatrixException { return _metadataAttribute.isResetOnNewVersion();}
  
  /**
   * Customer exposed flag?
   * @param ctx       Context
   * @return  true when an attribute is flagged as Customer Exposed
   */
  @Override
  public boolean hasCustomerExposition(Context ctx) throws MatrixException {
    // Any value other than exactly "None" counts as exposed; the comparison is case-sensitive.
    return (_metadataAttribute.getCustomerExposition().compareTo("None") != 0);
  }

  /**
   * Is this attribute a collection ?
   * @param ctx       Context
   * @return true if this attribute holds a multi-value collection.
   * @throws MatrixException
   */
  @Override
  public boolean isMultiValuated(Context ctx) throws MatrixException {
    return _metadataAttribute.isMultiValuated(); 
    }
  
  /**
   * @return true if attribute is local to a family.
   * @throws MatrixException
   */
  @Override
  public boolean isLocalAttribute(Context ctx) throws MatrixException {
    return true;
  }

  /**
   * @return Object holding range information.
   */
  @Override
  public IPLMDictionaryAttributeRangeItf getRange(Context ctx) throws MatrixException {
    // Returns null even when hasRangeDefined is true. Range values are available through
    // getAuthorizedValues.
    return null;
  }
  
  /**
   * 
   * @return true if attribute has a Range of values
   */
  @Override
  public boolean hasRangeDefined(Context ctx) throws MatrixException {
    return _metadataAttribute.hasRangeDefined();
  }
  
  /**
   * Get the exposure attribute on the attribute.
   * @param context matrix context.
   * @return The exposure status (#IPLMDictionaryCustomerExposition).
   * @throws MatrixException
   */
  @Override
  public IPLMDictionaryAccessUtil.IPLMDictionaryCustomerExposition getCustomerExposition(Context context) throws MatrixException {
    return IPLMDictionaryAccessUtil.IPLMDictionaryCustomerExposition.fromString(_metadataAttribute.getCustomerExposition());
  }
  
  /**
   * Return a list of attribute authorized values, if specified. 
   * @return authorized values
   */
  @Override
  public List<String> getAuthorizedValues(Context ctx) throws MatrixException {
    return _metadataAttribute.getAuthorizedValues();
  }
  
  /**
   * Return the name of attribute.
   */
  @Override
  public String getName() {
     return _metadataAttribute.getName();
  }
  
  /**
   * Get enumeration full name if it exists.
   * @param ctx Context
   * @return enumeration full name if enumeration is defined for an attribute.
   * @throws MatrixException
   */
  @Override
  public String getEnumName(Context ctx) throws MatrixException {
    // The enum implementation is consulted only for ENUMERATION; every other type yields null.
    return getType(ctx).equals(IPLMDictionaryAccessUtil.IPLMDictionarySimpleType.ENUMERATION) ? _metadataAttribute.getEnumImpl().getName() : null;
  }
  
  @Override
  public boolean fromFileDico() {
    return true;
  }

  @Override
  public String getDimension(Context ctx) throws MatrixException {
    return _metadataAttribute.getMagnitude();
  }
  
  @Override
  public String getPreferredUnit(Context ctx) throws MatrixException {
    String sPrefUnit = _metadataAttribute.getPreferredUnit(ctx);
    if (sPrefUnit == null) {
    sPrefUnit = "";    
    }
    return sPrefUnit; 
  }
  
  @Override
  public String getFullName(Context ctx) {
    return getFullName(ctx, true);
  }

  private String getFullName(Context ctx, boolean bUseBasic) {
    String sFullName = "?";
      if (bUseBasic && isBasicAttribute()) {
        sFullName = getName();
      }
      else {
        // Drops everything up to the first dot, e.g. "Pkg.Attr" gives "Attr". With no dot, indexOf
        // returns -1, so the whole name is kept.
        sFullName = _metadataAttribute.getFullName().substring(_metadataAttribute.getFullName().indexOf(".") + 1);
      }
    return sFullName;
  }
  
  /**
   * Get NLS associated to attribute.
   * 
   * @param ctx       Context
   * @param sType     ADictionaryAttribute.NLS_TYPE_*
   * @return the localized label
   */
  @Override
  public String getNLSValue(Context ctx, String sType) throws MatrixException {
    return getNLSValue (ctx, sType, "", false);
  }
  
  @Override
  public String getNLSValue(Context ctx, String sType, String sfamilyForBasic, boolean bUseDefault) throws MatrixException {
    // Uses false so that basic attributes are also looked up by their stripped full name rather
    // than their plain name.
    String sFullName = getFullName(ctx, false);
    String sUnitNLS = "";
    if (bUseDefault) {
      // sfamilyForBasic is passed in the slot that otherwise receives a language.
      sUnitNLS = EnoviaResourceBundle.getAttributeI18NString(ctx, sFullName, sfamilyForBasic);
    }
    else {
       sUnitNLS = EnoviaResourceBundle.getAttributeI18NString(ctx, sFullName, IPLMDicoUtils.getLanguageFromContext(ctx));
    }
      
    //No nls defined, so by convention return name of attribute
    if (sUnitNLS.contains("emxFramework.Attribute.")) {
      sUnitNLS = getName();
      if (sUnitNLS.contains(".")) {
        sUnitNLS = sUnitNLS.substring(sUnitNLS.indexOf(".") + 1);
      }
    }
    return sUnitNLS;
   }
  
  /**
   * Force NLS computation on dico file generation.
   * @param onOff onDictionary import flag.
   */
  @Override
  public void setOnBuildDefinitionStream(boolean onOff) {
    _metadataAttribute.setOnBuildDefinitionStream(onOff);
  }

  /**
   * Get the NLS value for an attribute range value.
   * @param ctx context.
   * @return NLS value.
   */
  @Override
  public String getNLSValueForRange(Context ctx, String firstValue, String locale) throws MatrixException {

    String sFullName = getFullName(ctx);
    // Removes a leading dot, e.g. ".Attr" becomes "Attr", before building resource keys.
    if (sFullName.startsWith(".")) {
      sFullName = sFullName.substring(1, sFullName.length());
    }
    
    String sRangeNLS = "";
    String localeLanguage = locale ;
    // This context locale is used for the x3DSpaceNlsResources lookup below, not the locale
    // argument.
    Locale oLocale = ctx.getLocale();
    // A null or empty locale falls back to the context language.
    if (localeLanguage == null || localeLanguage.isEmpty()) { //if no locale defined avoid to use default locale
      localeLanguage = IPLMDicoUtils.getLanguageFromContext(ctx);
    }
    sRangeNLS = EnoviaResourceBundle.getRangeI18NString(ctx, sFullName, firstValue, localeLanguage);
    // Unresolved key: start from the raw value, then try the authorized-values convention.
    if (sRangeNLS.startsWith("emxFramework.")){
      sRangeNLS = firstValue;
      //try to get it with AuthorizedValues and not NLS Values
      String asAuthorizedValues = getPropertyValue(ctx, "RangeAsEnumAuthorizedValues");
      if (asAuthorizedValues != null && ! asAuthorizedValues.isEmpty() ) {
        String[] aAuthorizedValues = asAuthorizedValues.split(";");
        //By convention look for associated definition NLS Values
        //x3DSpaceNlsResources.Range.AttributeName.key
                                
        int nAuth = 0;
        for (int i= 0; i < aAuthorizedValues.length; i++) {
          if (aAuthorizedValues[i].equals(firstValue)) {
            // The position is 1-based: with "A;B;C" and firstValue "B", the key is
            // x3DSpaceNlsResources.Range.<name>.2.
            nAuth = i+1;
            break;
          }
        }
        if (nAuth > 0) {
          sRangeNLS = EnoviaResourceBundle.getProperty(ctx, "x3DSpaceNlsResources", 
            oLocale, "x3DSpaceNlsResources.Range." + sFullName + "." + Integer.toString(nAuth));
        
        }
      }
      // An echoed key means no translation, so the raw value is returned.
      if (sRangeNLS.startsWith("x3DSpaceNlsResources.")) {
        sRangeNLS = firstValue;
      }
    }

    return sRangeNLS;
  }

  @Override
  public boolean isMultiline(Context ctx) throws MatrixException {
    return _metadataAttribute.isMultiline(ctx);
  }

  @Override
  public String getOwner(Context ctx) throws MatrixException {
    IVPLMCoreDictionaryBaseClass baseClass = null;
    String result = null;
    baseClass = _metadataAttribute.getBaseClass(ctx);
    // Returns null when the metadata has no base class.
    if (baseClass != null) {
      result = baseClass.getName(ctx);
    }
    return result;
  }

  @Override
  public boolean hasMagnitude(Context ctx) throws MatrixException {
    return _metadataAttribute.hasMagnitude();
  }

  @Override
  public String getUIAccess(Context ctx) throws MatrixException {
    return _metadataAttribute.getUIAccess(ctx);
  }
}
