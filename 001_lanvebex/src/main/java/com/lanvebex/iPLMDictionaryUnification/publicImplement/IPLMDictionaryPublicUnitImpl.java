package com.lanvebex.iPLMDictionaryUnification.publicImplement;

import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicUnitItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryUnitItf;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * This utility class provides public methods accessing to IPLMDictionaryUnitItf interfaces<br>
 * but only for programmer exposure<br>
 *
 */
public class IPLMDictionaryPublicUnitImpl implements IPLMDictionaryPublicUnitItf {
    
    /**
     * The wrapped dictionary unit. Every method here delegates to it.
     */
    private IPLMDictionaryUnitItf _dicoUnit = null;
    
    /**
     * Protected constructor, so instances are created by code in this package or by subclasses.
     */
    protected IPLMDictionaryPublicUnitImpl(IPLMDictionaryUnitItf aUnit) throws MatrixException
    {
        this._dicoUnit = aUnit;
    }
    /**
     * Get internal name of the unit. If absent no (implicit) name is returned
     *
     * @param context
     * @return the name of the unit
     */
    public String getName(Context context)
    {
        // Null or implicit names are passed through from the wrapped unit unchanged.
        return this._dicoUnit.getName(context);
    }
    /**
     * Get label of the unit selon internatilisation. If absent return unit name
     *
     * @param context
     * @return the label of the unit
     */
    public String getLabel(Context context) throws MatrixException
    {
        return this._dicoUnit.getLabel(context);
    }
    /**
     * Get offset of the unit. If absent no offset is returned
     *
     * @param context
     * @return the value of the offset
     */
    public double getOffset(Context context) throws NumberFormatException, MatrixException
    {
        // NumberFormatException is declared alongside MatrixException, and both reach the caller
        // unchanged from the wrapped unit.
        return this._dicoUnit.getOffset(context);
    }
    /**
     * Get multipler of the unit. if no multiplier is returned unit is neutral
     *
     * @param context
     * @return the value of the multiplier as a double
     */
    public double getMutliplier(Context context) throws NumberFormatException, MatrixException
    {
        // The name getMutliplier is used as it stands in the wrapped interface. The value is
        // returned as a double.
        return this._dicoUnit.getMutliplier(context);
    }
    /**
     * Get multipler of the unit. if no multiplier is returned unit is neutral
     *
     * @param context
     * @return the value of the multiplier as a String
     */
    public String getMutliplierAsString(Context context) throws NumberFormatException, MatrixException
    {
        // The same multiplier, returned as text, for callers that need the stored form rather than
        // a double.
        return this._dicoUnit.getMutliplierAsString(context);
    }
}
