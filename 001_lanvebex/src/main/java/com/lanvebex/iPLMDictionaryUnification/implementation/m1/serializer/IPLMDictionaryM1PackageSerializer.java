/*
 * Exposes a dictionary package through the serializable package interface by holding one package
 * object and answering each query from it. Collection getters fetch the package's classes, path
 * types, interfaces, properties, relation classes or unique keys. Each element is wrapped in the
 * matching M1 serializer, in a fresh list built per call and kept in the order the package
 * returns. Scalar getters forward the call and the Context unchanged, so their results and any
 * MatrixException come straight from the package. Nothing is cached here, so every call asks the
 * package again.
 */
package com.lanvebex.iPLMDictionaryUnification.implementation.m1.serializer;

import com.lanvebex.iPLMDictionaryUnification.IPLMDictionaryAccessUtil;
import com.lanvebex.iPLMDictionaryUnification.IPLMDictionaryProperty;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryClassItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryInterfaceItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryPackageItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryPathTypeItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryRelationClassItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryUniqueKeyItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.serializable.IPLMDictionaryClassSerializableItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.serializable.IPLMDictionaryInterfaceSerializableItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.serializable.IPLMDictionaryPackageSerializableItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.serializable.IPLMDictionaryPathTypeSerializableItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.serializable.IPLMDictionaryPropertySerializableItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.serializable.IPLMDictionaryRelationClassSerializableItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.serializable.IPLMDictionaryUniqueKeySerializableItf;

import java.util.ArrayList;
import java.util.List;

import matrix.db.Context;
import matrix.util.MatrixException;

public class IPLMDictionaryM1PackageSerializer implements IPLMDictionaryPackageSerializableItf {

	/**
	 * The wrapped package, set once by the constructor; every getter except getUserDescription
	 * reads through it.
	 */
	private IPLMDictionaryPackageItf _package;
	
	public IPLMDictionaryM1PackageSerializer(IPLMDictionaryPackageItf packagItfe ){
		_package = packagItfe;
	}
	
	@Override
	public List<IPLMDictionaryClassSerializableItf> getClasses(Context iContext) throws MatrixException {
		// Wraps each class one to one, so the result has the same size and order as the package's
		// class list, and an empty package list gives an empty list.
		List<IPLMDictionaryClassSerializableItf> ret = new ArrayList<IPLMDictionaryClassSerializableItf>();
		for( IPLMDictionaryClassItf itf :  _package.getClasses(iContext)) {
			IPLMDictionaryM1ClassSerializer m1 = new IPLMDictionaryM1ClassSerializer(itf);
			ret.add(m1);
		}
		return ret;
	}

	@Override
	public List<IPLMDictionaryPathTypeSerializableItf> getPathTypes(Context iContext) throws MatrixException {
		// Each path type gets its own IPLMDictionaryM1PathTypeSerializer with its own admin-data
		// cache, so serializers returned by separate calls do not share loaded owner and target
		// data.
		List<IPLMDictionaryPathTypeSerializableItf> ret = new ArrayList<IPLMDictionaryPathTypeSerializableItf>();
		for( IPLMDictionaryPathTypeItf itf :  _package.getPathTypes(iContext)) {
			IPLMDictionaryM1PathTypeSerializer m1 = new IPLMDictionaryM1PathTypeSerializer(itf);
			ret.add(m1);
		}
		return ret;
	}

	@Override
	public IPLMDictionaryAccessUtil.IPLMDictionaryCustomerExposition getCustomerExposition(Context iContext) throws MatrixException {
		
		// Passed through without wrapping, as the same IPLMDictionaryAccessUtil value the package
		// reports.
		return _package.getCustomerExposition(iContext);
	}

	@Override
	public List<IPLMDictionaryInterfaceSerializableItf> getInterfaces(Context iContext) throws MatrixException {
		List<IPLMDictionaryInterfaceSerializableItf> ret = new ArrayList<IPLMDictionaryInterfaceSerializableItf>();
		for( IPLMDictionaryInterfaceItf itf :  _package.getInterfaces(iContext)) {
			IPLMDictionaryM1InterfaceSerializer m1 = new IPLMDictionaryM1InterfaceSerializer(itf);
			ret.add(m1);
		}
		return ret;
	}

	@Override
	public String getName() {
		return _package.getName();
	}

	@Override
	public IPLMDictionaryAccessUtil.IPLMDictionaryPackageType getPackageType(Context iContext) throws MatrixException {
		return _package.getPackageType(iContext);
	}

	@Override
	public List<String> getPrerequisites(Context iContext) throws MatrixException {
		// Prerequisite names come back as the package's own list; no copy is made here.
		return _package.getPrerequisites(iContext);
	}

	@Override
	public List<IPLMDictionaryPropertySerializableItf> getProperties(Context iContext) throws MatrixException {
		// Each property is wrapped in an IPLMDictionaryM1PropertySerializer that only reads its
		// name and value.
		List<IPLMDictionaryPropertySerializableItf> ret = new ArrayList<IPLMDictionaryPropertySerializableItf>();
		for( IPLMDictionaryProperty itf :  _package.getProperties(iContext)) {
			IPLMDictionaryM1PropertySerializer m1 = new IPLMDictionaryM1PropertySerializer(itf);
			ret.add(m1);
		}
		return ret;
	}

	@Override
	public String getPropertyValue(Context iContext, String iPropertyName) throws MatrixException {
		// Looks up a single property by name on the package itself, not through the wrapped list
		// from getProperties.
		return _package.getPropertyValue(iContext, iPropertyName);
	}

	@Override
	public List<IPLMDictionaryRelationClassSerializableItf> getRelationClasses(Context iContext)
			throws MatrixException {
		List<IPLMDictionaryRelationClassSerializableItf> ret = new ArrayList<IPLMDictionaryRelationClassSerializableItf>();
		for( IPLMDictionaryRelationClassItf itf :  _package.getRelationClasses(iContext)) {
			IPLMDictionaryM1RelationClassSerializer m1 = new IPLMDictionaryM1RelationClassSerializer(itf);
			ret.add(m1);
		}
		return ret;
	}

	@Override
	public boolean isCusto(Context iContext) throws MatrixException {
		return _package.isCusto(iContext);
	}

	@Override
	public boolean isDeploymentPackage(Context iContext) throws MatrixException {
		return _package.isDeploymentPackage(iContext);
	}

	@Override
	public boolean isSpecializationPackage(Context iContext) throws MatrixException {
		return _package.isSpecializationPackage(iContext);
	}

	@Override
	public String getUserDescription(Context iContext) {
		// Answers null without consulting the package, so no user description is available from
		// this serializer.
		return null;
	}

	@Override
	public List<IPLMDictionaryUniqueKeySerializableItf> getUniqueKey(Context iContext) throws MatrixException {
		// The interface method is named getUniqueKey, but it reads the package's getUniqueKeys and
		// wraps every key in an IPLMDictionaryM1UniqueKeySerializer, keeping the order.
		List<IPLMDictionaryUniqueKeySerializableItf> out = new ArrayList<IPLMDictionaryUniqueKeySerializableItf>();
		List<IPLMDictionaryUniqueKeyItf> list = _package.getUniqueKeys(iContext);
		for (IPLMDictionaryUniqueKeyItf uniqueKeyItf : list) {
			IPLMDictionaryM1UniqueKeySerializer serializer = new IPLMDictionaryM1UniqueKeySerializer(uniqueKeyItf);
			out.add(serializer);

		}
		return out;
	}
}
