package com.lanvebex.iPLMDictionaryUnification.publicImplement;

import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicRelationClassItf;
import com.lanvebex.iPLMDictionaryUnification.IPLMDictionaryAccessUtil;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryRelationClassItf;

import java.util.List;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 *This utility class provides public methods on IPLMDictionaryRelationClass defined <br>
 * in the IPLMPLATFORM platform, in order to be used by other Java applications.<br>
 *
 */
public class IPLMDictionaryPublicRelationClassImpl extends IPLMDictionaryPublicEntityImpl implements	IPLMDictionaryPublicRelationClassItf
{
    
	/**
	 * Same entity that is passed to the superclass, kept with its relation class type so the
	 * relation-specific calls need no cast.
	 */
	private IPLMDictionaryRelationClassItf _relationClass;

	public IPLMDictionaryPublicRelationClassImpl(IPLMDictionaryRelationClassItf entity) 
	{
		super(entity);
		// Set after super(entity), so it always refers to the object the base class wraps.
		_relationClass = entity;
	}
        /**
         * Returns the names of the Class referenced by the clause on right of the relation (to)<br>
         * can limit query to a supplied sub Clause
         * @param context
         * @param clause int value of the sub requested Clause , reference to IPLMDictionaryClause
         * @return list of the Class names referenced by the clause on right of the relation (to)
         * @throws MatrixException
         */
        public List<String> getReferencedClassNames(Context context, int clause) throws MatrixException
        {
            // The int clause is converted with IPLMDictionaryClause.fromInt, so callers must use
            // that enum's int codes. How an unknown code is handled is left to fromInt.
            return this._relationClass.getReferencedClassNames(context, IPLMDictionaryAccessUtil.IPLMDictionaryClause.fromInt(clause));
        }
        /**
         * Returns the names of the RelationClasses referenced by the clause on right of the relation (to) 
         * from a Class <br>
         * can limit query to a supplied sub Clause
         * @param context
         * @param clause int value of the sub requested Clause , reference to IPLMDictionaryClause
         * @return list of relation class names referenced by the clause
         * @throws MatrixException
         */
        public List<String> getReferencedRelationClassNames(Context context, int clause) throws MatrixException
        {
            // Same clause conversion as getReferencedClassNames, applied to referenced relation
            // classes.
            return this._relationClass.getReferencedRelationClassNames(context, IPLMDictionaryAccessUtil.IPLMDictionaryClause.fromInt(clause));
        }
        /**
         * Gets the cardinality of a sub clause
         * @param context the user desktop context
         * @param clause int value of the sub clause to check, reference to IPLMDictionaryClause
         * @return cardinality of the sub clause of <code>class</code> 
         * @throws MatrixException
         */
        public int getSubClauseCardinality(Context context, int clause) throws MatrixException
        {
            // The clause is converted the same way, and the cardinality comes back from the
            // wrapped relation class unchanged.
            return this._relationClass.getSubClauseCardinality(context, IPLMDictionaryAccessUtil.IPLMDictionaryClause.fromInt(clause));
        }
        /**
         * Gets the EKL script name related to the relation<br>
         * @param context the user desktop context
         * @return the EKL script name related to the relation<br>
         */
        public String getEKLName(Context context)
        {
            // Unlike the other methods, this one declares no MatrixException.
            return this._relationClass.getEKLName(context);
        }	
        /**
         * Indicates if the relation is extensible<br>
         * @param context the user desktop context
         * @return <code>true</code> if the relation is extensible, else <code>false</code>
         * @throws MatrixException
         */
        @Override
        public boolean isExtensible(Context context) throws MatrixException
        {
            // Delegates directly to the wrapped relation class.
            return this._relationClass.isExtensible(context);
        }
}
