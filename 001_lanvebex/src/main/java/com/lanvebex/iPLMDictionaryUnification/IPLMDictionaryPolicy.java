/*
 * Wraps one named MatrixOne policy as a dictionary element. Description and sequence reads go
 * straight to a matrix.db.Policy built from the name. Property reads are delegated to an
 * IPLMDictionaryM1Properties helper, which receives this object and a new
 * IPLMDictionaryMqlCommand. Every read takes its Context as an argument, so an instance holds no
 * session and can serve several callers.
 */
package com.lanvebex.iPLMDictionaryUnification;

import com.lanvebex.iPLMDictionaryUnification.implementation.m1.IPLMDictionaryM1Properties;
import com.lanvebex.iPLMDictionaryUnification.implementation.m1.IPLMDictionaryMqlCommand;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryElementItf;

import java.util.List;

import matrix.db.Context;
import matrix.db.Policy;
import matrix.util.MatrixException;

public class IPLMDictionaryPolicy implements IPLMDictionaryElementItf
{
        /**
         * The name is also kept in _name, so getName can answer without a Context.
         */
        private Policy                        _policy;
        private IPLMDictionaryM1Properties    _properties;
        private String _name;
    
        public IPLMDictionaryPolicy(String i_policy)
        {
            _name        = i_policy;
            _policy      = new Policy(i_policy);
            _properties  = new IPLMDictionaryM1Properties(this, new IPLMDictionaryMqlCommand());
    
        }
    
        public String getDescription(Context context) throws MatrixException
        {
            return _policy.getDescription(context);
        }
    
        public String getSequence(Context context) throws MatrixException
        {
            return _policy.getSequence(context);
        }
        
        
        public String getFirstInSequence(Context context) throws MatrixException
        {
            return _policy.getFirstInSequence(context);
        }
    
        @Override
        public List<IPLMDictionaryProperty> getProperties(Context context) throws MatrixException
        {
            return _properties.getProperties(context);
        }
    
        @Override
        public String getPropertyValue(Context context,String name) throws MatrixException
        {
            return _properties.getPropertyValue(context, name);
        }
    
        @Override
        public String getName()
        {
            return _name;
        }
    
        /**
         * Always returns false for a policy, whatever its name.
         */
        @Override
        public boolean fromFileDico() {
            return false;
        }
}
