/*
 * Range reader that holds no state and supplies no data: each bound getter returns 0, and each
 * list, label and map getter returns null. Callers get no values from it for any context or
 * argument, so their code must accept zero bounds and null results.
 */
package com.lanvebex.iPLMDictionaryUnification.implementation.files;

import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryAttributeRangeItf;

import java.util.HashMap;
import java.util.List;

import matrix.db.Context;
import matrix.util.MatrixException;

public class IPLMDictionaryAttributeRangeFromMeta implements IPLMDictionaryAttributeRangeItf {

	/**
	 * Create a new instance of IPLMDictionaryAttributeRangeFromMeta
	 */
	public IPLMDictionaryAttributeRangeFromMeta() {
		//Nothing to do
	}

	/**
	 * All four bound getters return 0, so a caller cannot tell an unset bound from a bound equal
	 * to zero.
	 */
	@Override
	public int getGreaterEqualValue(Context ctx) throws MatrixException {
		return 0;
	}

	@Override
	public int getGreaterValue(Context ctx) throws MatrixException {
		return 0;
	}

	@Override
	public int getLessEqualValue(Context ctx) throws MatrixException {
		return 0;
	}

	@Override
	public int getLessValue(Context ctx) throws MatrixException {
		return 0;
	}

	/**
	 * Returns null rather than an empty list, so code that loops over the result must test for
	 * null first.
	 */
	@Override
	public List<String> getNotEqualValues(Context ctx) throws MatrixException {
		return null;
	}

	@Override
	public List<String> getEqualValues(Context ctx) throws MatrixException {
		return null;
	}

  /**
   * Each label getter returns null, whatever its type, family, range or subscribe arguments.
   */
  @Override
  public String getNLSValue(Context ctx, String type) throws MatrixException {
    return null;
  }

  @Override
  public List<String> getNLSValues(Context ctx, List<String> range) throws MatrixException {
    return null;
  }

  @Override
  public String getNLSValue(Context ctx, String type, String family, boolean bSubScribe) throws MatrixException {
    return null;
  }

  @Override
  public List<String> getNLSValues(Context ctx, List<String> range, String family, boolean useDefault) throws MatrixException {
    return null;
  }

  @Override
  public List<String> getNLSValues(Context ctx, String type, boolean bSubscribe) throws MatrixException {
    return null;
  }

  @Override
  public HashMap<String, String> getAllNLSValues(Context ctx, String type, boolean bSubscribe) throws MatrixException {
    return null;
  }
  
}
