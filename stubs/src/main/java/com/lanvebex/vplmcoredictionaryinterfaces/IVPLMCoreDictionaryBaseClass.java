/*
 * Stand-in for the PLM dictionary runtime (com.lanvebex.vplmcoredictionaryinterfaces.IVPLMCoreDictionaryBaseClass):
 * a class, relation, path type or extension of the dictionary, as seen by its attributes (their owner).
 */
package com.lanvebex.vplmcoredictionaryinterfaces;

import matrix.db.Context;

public interface IVPLMCoreDictionaryBaseClass {
	String getName(Context context);
}
