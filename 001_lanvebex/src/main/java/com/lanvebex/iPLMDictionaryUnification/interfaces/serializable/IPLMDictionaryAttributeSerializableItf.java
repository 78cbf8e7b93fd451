package com.lanvebex.iPLMDictionaryUnification.interfaces.serializable;

import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicAttributeItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicItf;
import com.lanvebex.iPLMDictionaryUnification.IPLMDictionaryAccessUtil;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryAttributeRangeItf;

import java.util.List;

import matrix.db.Context;
import matrix.util.MatrixException;

public interface IPLMDictionaryAttributeSerializableItf extends IPLMDictionaryElementSerializableItf
{
    //-----------------------------------------------------------
    /**
     * Returns attribute type
     *
     * @param context User Context
     * @return IPLMDictionarySimpleType attribute type
     * @throws MatrixException
     */
    //-----------------------------------------------------------
    public IPLMDictionaryAccessUtil.IPLMDictionarySimpleType getType(Context context) throws MatrixException;

    //-----------------------------------------------------------
    /**
     * Returns attribute name
     *
     * @return String attribute name
     */
    //-----------------------------------------------------------
    @Override
    public String getName();

    //-----------------------------------------------------------
    /**
     * Returns attribute default value
     *
     * @param context User Context
     * @return String attribute default value
     * @throws MatrixException
     */
    //-----------------------------------------------------------
    public String getDefaultValue(Context context) throws MatrixException;

    //-----------------------------------------------------------
    /**
     * Says if attribute has a default value
     *
     * @param context User Context
     * @return boolean true if attribute has default value, else false
     * @throws MatrixException
     */
    //-----------------------------------------------------------
    public boolean hasDefault(Context context) throws MatrixException;

    //-----------------------------------------------------------
    /**
     * Returns attribute magnitude name
     *
     * @param context User Context
     * @return String attribute magnitude name
     * @throws MatrixException
     */
    //-----------------------------------------------------------
    public String getMagnitude(Context context) throws MatrixException;

    //-----------------------------------------------------------
    /**
     * Returns attribute length
     *
     * @param context User Context
     * @return int attribute length
     * @throws MatrixException
     */
    //-----------------------------------------------------------
    public int getMaxLength(Context context) throws MatrixException;

    //-----------------------------------------------------------
    /**
     * Says if attribute is PLM-impacting
     *
     * @param context User Context
     * @return boolean true if attribute is PLM-impacting, else false
     * @throws MatrixException
     */
    //-----------------------------------------------------------
    public boolean isPLMImpacting(Context context) throws MatrixException;

    //-----------------------------------------------------------
    /**
     * Returns attribute protection
     *
     * @param context User Context
     * @return IPLMDictionaryProtection
     * @throws MatrixException
     */
    //-----------------------------------------------------------
    public IPLMDictionaryAccessUtil.IPLMDictionaryProtection getProtection(Context context) throws MatrixException;

    //-----------------------------------------------------------
    /**
     * Says if setting on cloning
     *
     * @param context User Context
     * @return boolean true if attribute reset on cloning, else false
     * @throws MatrixException
     */
    //-----------------------------------------------------------
    public boolean isResetOnCloning(Context context) throws MatrixException;

    //-----------------------------------------------------------
    /**
     * Says if attribute is multi-line
     *
     * @param context User Context
     * @return boolean true if attribute is multi-line, else false
     * @throws MatrixException
     */
    //-----------------------------------------------------------
    public boolean isMultiline(Context context) throws MatrixException;

    //-----------------------------------------------------------
    /**
     * Says if attribute is reset on revision
     *
     * @param context User Context
     * @return boolean true if attribute if reset on revision, else false
     * @throws MatrixException
     */
    //-----------------------------------------------------------
    public boolean isResetOnRevision(Context context) throws MatrixException;

    //-----------------------------------------------------------
    /**
     * Says if attribute is exposed to customer
     *
     * @param context User Context
     * @return boolean true if attribute is exposed to customer, else false
     * @throws MatrixException
     */
    //-----------------------------------------------------------
    public boolean hasCustomerExposition(Context context) throws MatrixException;

    //-----------------------------------------------------------
    /**
     * Returns customer exposition
     *
     * @param context User Context
     * @return IPLMDictionaryCustomerExposition
     * @throws MatrixException
     */
    //-----------------------------------------------------------
    public IPLMDictionaryAccessUtil.IPLMDictionaryCustomerExposition getCustomerExposition(Context context) throws MatrixException;

    //-----------------------------------------------------------
    /**
     * Says if attribute is multi-valuated
     *
     * @param context User Context
     * @return boolean true if attribute is multi-valuated, else false
     * @throws MatrixException
     */
    //-----------------------------------------------------------
    public boolean isMultiValuated(Context context) throws MatrixException;

    //-----------------------------------------------------------
    /**
     * Says if attribute has a range defined
     *
     * @param context User Context
     * @return boolean true if attribute has range defined, else false
     * @throws MatrixException
     */
    //-----------------------------------------------------------
    public boolean hasRangeDefined(Context context) throws MatrixException;

    //-----------------------------------------------------------
    /**
     * Returns range
     *
     * @param context User Context
     * @return IPLMDictionaryAttributeRangeItf
     * @throws MatrixException
     */
    //-----------------------------------------------------------
    public IPLMDictionaryAttributeRangeItf getRange(Context context) throws MatrixException;

    //-----------------------------------------------------------
    /**
     * Returns list of authorized values
     *
     * @param context User Context
     * @return List<String> authorized values
     * @throws MatrixException
     */
    //-----------------------------------------------------------
    public List<String> getAuthorizedValues(Context context) throws MatrixException;

    //-----------------------------------------------------------
    /**
     * Says if attribute is a basic attribute : not frozen, not server
     *
     * @return boolean true if attribute is basic attribute, else false
     */
    //-----------------------------------------------------------
    public boolean isBasicAttribute();

    //-----------------------------------------------------------
    /**
     * Sets definition on onBuildDefinitionStream flag
     *
     * @param onBuildDefinitionStream boolean
     */
    //-----------------------------------------------------------
    public void setOnBuildDefinitionStream(boolean onBuildDefinitionStream);

    //-----------------------------------------------------------
    /**
     * Returns IPLM attribute of given IPLMDictionary items
     *
     * @param context User Context
     * @param iplmPublic IPLMDictionaryPublicItf
     * @return IPLMDictionaryPublicAttributeItf
     */
    //-----------------------------------------------------------
    public IPLMDictionaryPublicAttributeItf getIPLMAttribute(Context context, IPLMDictionaryPublicItf iplmPublic) throws Exception;
}
