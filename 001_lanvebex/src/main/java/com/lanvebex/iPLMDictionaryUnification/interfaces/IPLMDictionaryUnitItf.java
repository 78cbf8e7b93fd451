package com.lanvebex.iPLMDictionaryUnification.interfaces;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Unit of a dimension. The offset and multiplier getters return double but declare
 * NumberFormatException, so callers must handle a stored value that is not a number.
 * getMutliplierAsString returns the same factor unparsed. The "Mutliplier" spelling is part of the
 * contract, so implementors and callers must use it exactly.
 */
public interface IPLMDictionaryUnitItf
{
    //-----------------------------------------------------------------------
    /**
     * Returns name
     *
     * @param context User Context
     * @return String name
     */
    //-----------------------------------------------------------------------
    public String getName(Context context);

    //-----------------------------------------------------------------------
    /**
     * Returns label
     *
     * @param context User Context
     * @return String label
     * @throws MatrixException
     */
    //-----------------------------------------------------------------------
    public String getLabel(Context context) throws MatrixException;

    //-----------------------------------------------------------------------
    /**
     * Returns n * u = u' => returns n constant
     *
     * @param context User Context
     * @return double
     */
    //-----------------------------------------------------------------------
    public double getOffset(Context context) throws NumberFormatException, MatrixException;

    //-----------------------------------------------------------------------
    /**
     * Returns n * u = u' => returns u constant
     *
     * @param context User Context
     * @return double
     */
    //-----------------------------------------------------------------------
    public double getMutliplier(Context context) throws NumberFormatException, MatrixException;

    //-----------------------------------------------------------------------
    /**
     * Returns n * u = u' => returns u constant*/
    /**
     * @param context User Context
     * @return String
     */
     //-----------------------------------------------------------------------
    public String getMutliplierAsString(Context context) throws NumberFormatException, MatrixException;
}
