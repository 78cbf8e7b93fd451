/*
 * Provides a fixed signature whose one input is the shared _listPLMId parameter and whose one
 * output is the shared _PLMRouteSet parameter, both from IPLMDictionaryStaticMOne.
 */
package com.lanvebex.iPLMDictionaryUnification.implementation.m1;

import com.lanvebex.iPLMDictionaryUnification.interfaces.behavior.IPLMDictionaryParameterItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.behavior.IPLMDictionarySignatureItf;

import java.util.ArrayList;
import java.util.List;

/**
 * Signature bricolée à la main.
 */
public class IPLMDictionaryFunctionSignature implements IPLMDictionarySignatureItf
    {
    @Override
    public List<IPLMDictionaryParameterItf> getInputs()
        {
        // A new list is built on each call, so a caller who changes it does not affect later
        // results, though the parameter objects in it are shared.
        List<IPLMDictionaryParameterItf> ret = new ArrayList<IPLMDictionaryParameterItf>();
        ret.add(IPLMDictionaryStaticMOne._listPLMId);
        return ret;
        }

    @Override
    public List<IPLMDictionaryParameterItf> getOutputs()
        {
        List<IPLMDictionaryParameterItf> ret = new ArrayList<IPLMDictionaryParameterItf>();
        ret.add(IPLMDictionaryStaticMOne._PLMRouteSet);
        return ret;
        }
    }
