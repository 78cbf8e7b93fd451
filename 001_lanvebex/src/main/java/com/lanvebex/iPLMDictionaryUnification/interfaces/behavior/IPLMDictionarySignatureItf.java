package com.lanvebex.iPLMDictionaryUnification.interfaces.behavior;

import java.util.List;

/**
 * Signature as two separate parameter lists, inputs and outputs. Neither list needs a Context.
 */
public interface IPLMDictionarySignatureItf
{
    //-----------------------------------------------------------
    /**
     * Returns signature inputs
     *
     * @return List of inputs
     */
    //-----------------------------------------------------------
    public List<IPLMDictionaryParameterItf> getInputs();

    //-----------------------------------------------------------
    /**
     * Returns signature outputs
     *
     * @return List of outputs
     */
    //-----------------------------------------------------------
    public List<IPLMDictionaryParameterItf> getOutputs();

}
