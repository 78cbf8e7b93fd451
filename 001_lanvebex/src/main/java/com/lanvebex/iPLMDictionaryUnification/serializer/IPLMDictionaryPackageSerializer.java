/*
 * Writes one dictionary package as an XML Package element, built in an in-memory buffer and then
 * copied to the caller's stream. dumpXMLAttributes runs first: it writes the header attributes,
 * picks the Specialization, Deployment or Top modeler type, sets the customization and deployment
 * flags, and builds the property-line serializer. Next come the optional comment, the property
 * lines and the child elements. Each child is written by its own serializer, which gets this
 * object as owner plus the shared definition-stream and customization flags. A once-per-JVM MQL
 * probe, cached in static fields, decides whether the Classification package's interfaces use the
 * classification serializer.
 */
package com.lanvebex.iPLMDictionaryUnification.serializer;

import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicFactory;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicItf;
import com.lanvebex.iPLMDictionaryPublicItf.serializeItf.IPLMDictionaryPublicI18NSerializableItf;
import com.lanvebex.iPLMDictionaryUnification.IPLMDictionaryAccessUtil;
import com.lanvebex.iPLMDictionaryUnification.IPLMDictionaryTracer;
import com.lanvebex.iPLMDictionaryUnification.implementation.m1.IPLMDictionaryPrettyPrinter;
import com.lanvebex.iPLMDictionaryUnification.interfaces.serializable.IPLMDictionaryClassSerializableItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.serializable.IPLMDictionaryInterfaceSerializableItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.serializable.IPLMDictionaryPackageSerializableItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.serializable.IPLMDictionaryPathTypeSerializableItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.serializable.IPLMDictionaryRelationClassSerializableItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.serializable.IPLMDictionaryUniqueKeySerializableItf;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.util.MatrixException;

public class IPLMDictionaryPackageSerializer extends IPLMDictionaryElementSerializer {
	
	/**
	 * One tracer shared by every instance; the start and end of each package dump are reported
	 * through it.
	 */
	private final static IPLMDictionaryTracer _tracerCache = new IPLMDictionaryTracer("PLMDictionaryCache");
	
	private IPLMDictionaryPackageSerializableItf _package;
	/**
	 * Set only in dumpXMLAttributes, for deployment packages. dumpInterfaces and the end of
	 * dumpAsXML read it, so the attributes must be written before either of them.
	 */
	private boolean _deployment = false;
	
	/**
	 * Optional. When it is set, dumpAsXML records a "Package" entry for this package, and child
	 * serializers reach it through getI18NSerializable to record their own entries.
	 */
	protected IPLMDictionaryPublicI18NSerializableItf _I18N = null;

	/**
	 * Marks a deployment package that has produced no content. dumpInterfaces sets it to true, and
	 * a child such as the path type serializer clears it with setEmpty(false) when it writes an
	 * element.
	 */
	private boolean _isEmpty =  false;
	
	
	// 0 = not yet checked, 1 = true, 2 = false
	private static volatile int _E4allStatus = 0;
	
	/**
	 * isE4All treats a non-empty result of this MQL command as status 1.
	 */
	public static final String _isE4AllCmd = "list package IPLMDicoSampleModeler;";
    /**
     * Guards the first computation of _E4allStatus, so the MQL probe is not run by many threads at
     * once.
     */
    private static final Object lock = new Object();
    /**
     * Static and shared by all packages. When it is true, a package named exactly "Classification"
     * sends its interfaces through the classification extension serializer.
     */
    private static boolean _bClassification = false;
    
	/**
	 * Returns 1 when the command succeeds with a non-null, non-empty result. It returns 2 when the
	 * command reports failure, returns null or empty text, or throws MatrixException; in that last
	 * case the trace is printed and the exception is not rethrown. It never returns 0, so one call
	 * always ends the "not yet checked" state.
	 */
	private int isE4All(Context iContext)
	{
		int iValue = 0;
		MQLCommand command = new MQLCommand();
		
		try {
			if ( command.executeCommand(iContext,_isE4AllCmd) )
	        {
	            String shell_exec_result = command.getResult();
	            
	            if (shell_exec_result != null && !shell_exec_result.isEmpty()) {
	                iValue = 1; // True
	            }
				else
	                iValue = 2; // False
					
	        }
			else
	            iValue = 2; // False

		} catch (MatrixException m) {
			iValue = 2; // False
			m.printStackTrace();
		}

		return iValue;
	}

	
	private IPLMDictionaryPublicItf _dico = null;
	
	public IPLMDictionaryPackageSerializer(IPLMDictionaryPackageSerializableItf packageItf)
	{
		_package = packageItf;
		// Used only by getUsesNames, to find web ER prerequisites while building the definition
		// stream.
		_dico = (new IPLMDictionaryPublicFactory()).getDictionary();
	}

	/**
	 * Child serializers call this on their owning package. The path type serializer passes false,
	 * which keeps a deployment package from being dropped.
	 */
	public void setEmpty(boolean val)
	{
		_isEmpty = val;
	}

	public boolean isEmpty()
	{
		return _isEmpty;
	}

	/**
	 * The whole element is written to a CharArrayWriter so it can still be discarded at the end.
	 * dumpXMLAttributes must come before the property lines, because it replaces
	 * _listIPLMPropertyLines. It must also come before dumpElements, because children read the
	 * _custo and _deployment flags it sets.
	 */
	public void dumpAsXML(Context iContext, IPLMDictionaryPrettyPrinter iStream) throws MatrixException, IOException {

		String namePackage = _package.getName();
		Date dt = new Date();
		
		if ( null != _I18N )
		{
			_I18N.write(iContext, "Package", "", namePackage); 
		}
		if (namePackage.compareTo("IPLMDicoSampleDeployment") == 0)
			System.out.println(dt.getTime() + " dumpAsXML " + namePackage + " in Stream . Start (Thread " + Thread.currentThread().getId() + ")");
		_tracerCache.trace(" Start dumpAsXML for package " + namePackage);
		
		CharArrayWriter aCAW = null;
		IPLMDictionaryPrettyPrinter aStream = null;
		aCAW = new CharArrayWriter();
		aStream = new IPLMDictionaryPrettyPrinter(aCAW);
			
		aStream.writeLn("<Package");
		aStream.pushIndent();
		dumpXMLAttributes(iContext, aStream);
		aStream.popIndent();
		aStream.writeLn(">");
		
		aStream.pushIndent();
		String comment = _package.getUserDescription(iContext);
		// A null or empty description produces no CAAComment element at all.
		if (comment != null)
		{
			if (!comment.isEmpty()) {
				String nameTemp;
				aStream.writeLn("<CAAComment> ");
				aStream.pushIndent();
				// On the definition stream the text goes through checkNameForEscapeToXML with
				// true; otherwise escapeToXML is used.
				if (onBuildDefinitionStream())
					nameTemp = checkNameForEscapeToXML(comment, true);
				else
					nameTemp = escapeToXML(comment);
				aStream.writeLn("<Role>" + nameTemp + "</Role>");
				aStream.popIndent();
				aStream.writeLn("</CAAComment>");
			}
		}
		
		// This is the serializer just created by dumpXMLAttributes from the package's own
		// properties.
		_listIPLMPropertyLines.setOnBuildDefinitionStream(_onBuildDefinitionStream);
		_listIPLMPropertyLines.setOwner(this);
		_listIPLMPropertyLines.dumpAsXML(iContext, aStream);
		
		dumpElements(iContext, aStream);
		
		if (isXMLUnsafe())
			aStream.writeLn("<IsXMLUnsafe>TRUE</IsXMLUnsafe>");
		
		aStream.popIndent();
		aStream.writeLn("</Package>");

		// An empty deployment package is not written out
		if ( !(_deployment &&  _isEmpty) )
			iStream.writeLn(aCAW.toString());

		if (namePackage.compareTo("IPLMDicoSampleDeployment") == 0)
			System.out.println(dt.getTime() + " dumpAsXML " + namePackage + " in Stream . End (Thread " + Thread.currentThread().getId() + ")");
		_tracerCache.trace(" End dumpAsXML for package " + namePackage);
		
	}
	
	/**
	 * Attributes are written as one line each, inside the indentation pushed by dumpAsXML. The
	 * package name is passed through checkNameForEscapeToXML only on the definition stream.
	 */
	private void dumpXMLAttributes(Context iContext, IPLMDictionaryPrettyPrinter iStream) throws MatrixException, IOException {
		
		String packageName = _package.getName();
		if(onBuildDefinitionStream())
			packageName = checkNameForEscapeToXML(packageName, false);
		
		iStream.writeLn("Name=\"" + packageName + "\"");

		// Any exception from the UUID lookup is swallowed, and the Uuid attribute is simply left
		// out.
		String uuid = null;
		try
		{
			uuid = _package.getPropertyValue(iContext, "UUID");
		}
		catch (Exception e)
		{
		}

		if ( uuid != null)
			iStream.writeLn("Uuid=\"" + uuid + "\"");
		
		
		// A null list omits UseNames. An empty list still writes UseNames="ERCoreModeler".
		List<String> useNames = _package.getPrerequisites(iContext);
		if (useNames != null) 
		{
			String uses = getUsesNames(useNames, iContext);
			iStream.writeLn("UseNames=" + "\"" + uses + "\"");
		}
		
		// Specialization is tested first. A package that reports both kinds is therefore written
		// as Specialization, and _deployment stays false. CustomerExposition is written only for
		// Top packages, and only Top packages clear the customization flag.
		if (_package.isSpecializationPackage(iContext) == true)
		{
			iStream.writeLn("ModelerType=\"Specialization\"");
			iStream.writeLn("xmlns=\"PLMDictionaryUnified\"");
			setCusto(true);
		}
		else
		{
			if (_package.isDeploymentPackage(iContext) == true) {
				iStream.writeLn("ModelerType=\"Deployment\"");
				iStream.writeLn("xmlns=\"PLMDictionaryUnified\"");
				setCusto(true);
				_deployment = true;
			}
			else {
				iStream.writeLn("ModelerType=\"Top\"");
				iStream.writeLn("xmlns=\"PLMDictionaryUnified\"");

				IPLMDictionaryAccessUtil.IPLMDictionaryCustomerExposition exp = _package.getCustomerExposition(iContext);
				if (exp == IPLMDictionaryAccessUtil.IPLMDictionaryCustomerExposition.PROGRAMMER)
					iStream.writeLn("CustomerExposition=\"Programmer\"");
				else if (exp == IPLMDictionaryAccessUtil.IPLMDictionaryCustomerExposition.PROGRAMMERONLY)
					iStream.writeLn("CustomerExposition=\"ProgrammerOnly\"");
				else 
					iStream.writeLn("CustomerExposition=\"None\"");

				setCusto(false);
			}
		}

		// Must be created before dumpAsXML calls the property lines, which it does right after
		// this method returns.
		_listIPLMPropertyLines = new IPLMDictionaryIPLMPropertiesSerializer(_package.getProperties(iContext));
	}
	
	/**
	 * Always starts from ERCoreModeler and appends each prerequisite after a space. For example,
	 * ["A","B"] gives "ERCoreModeler A B". On the definition stream, prerequisites that the
	 * dictionary reports as web ER packages are skipped, so if A is one of them the result is
	 * "ERCoreModeler B".
	 */
	private String getUsesNames( List<String> useNames, Context iContext) throws MatrixException
	{
		String uses = "ERCoreModeler";
		String remove = "";


		Iterator<String> iter = useNames.iterator();
		while (iter.hasNext()) 
		{
			remove = iter.next();

			// Web ER packages are left out of the definition stream
			if (_onBuildDefinitionStream == true && _dico.isERPackageWeb(iContext, remove))
				;
			else
				uses += (" " + remove);
		}

		return uses;
	}
	
	/**
	 * Sets the order of child kinds in the output. Interfaces run before path types, so a path
	 * type can still clear the _isEmpty flag that dumpInterfaces sets for deployment packages.
	 */
	private void dumpElements(Context iContext, IPLMDictionaryPrettyPrinter iStream) throws MatrixException, IOException 
	{
		dumpClasses(iContext, iStream);
		dumpInterfaces(iContext, iStream);
		dumpRelationClass(iContext, iStream);
		dumpUniqueKey(iContext, iStream);
		dumpPathTypes(iContext, iStream);
	}
	
	/**
	 * Unique key serializers get the owner and the definition-stream flag but not the
	 * customization flag.
	 */
	private  void dumpUniqueKey(Context iContext, IPLMDictionaryPrettyPrinter iStream) throws MatrixException, IOException {

		List<IPLMDictionaryUniqueKeySerializableItf> aI18NList = null;
		
		aI18NList = _package.getUniqueKey(iContext); 
		
		Iterator iter = aI18NList.iterator();
		
		IPLMDictionaryUniqueKeySerializer unique;
		while ( iter.hasNext() )
		{
			IPLMDictionaryUniqueKeySerializableItf uk = (IPLMDictionaryUniqueKeySerializableItf) iter.next();
			unique = new IPLMDictionaryUniqueKeySerializer(uk);
			unique.setOnBuildDefinitionStream(_onBuildDefinitionStream);
			unique.setOwner(this);
			unique.dumpAsXML(iContext, iStream);
		}
	}
	
	/**
	 * Each class gets a new serializer. The customization flag is passed on only when this package
	 * set it.
	 */
	private void dumpClasses(Context iContext, IPLMDictionaryPrettyPrinter iStream) throws MatrixException, IOException
	{
		IPLMDictionaryClassSerializer clazz;
		IPLMDictionaryClassSerializableItf clazzItf;
		
		Iterator iter = _package.getClasses(iContext).iterator();
		while ( iter.hasNext() )
		{
			clazzItf = (IPLMDictionaryClassSerializableItf) iter.next();
			clazz = new IPLMDictionaryClassSerializer(clazzItf);
			if ( _custo )
				clazz.setCusto(true);
			clazz.setOnBuildDefinitionStream(_onBuildDefinitionStream);
			clazz.setOwner(this);
			clazz.dumpAsXML(iContext, iStream);
		}
	}
	
	private void dumpPathTypes(Context iContext, IPLMDictionaryPrettyPrinter iStream) throws MatrixException, IOException
	{
		IPLMDictionaryPathTypeSerializer path;
		IPLMDictionaryPathTypeSerializableItf pathItf;
		
		Iterator iter = _package.getPathTypes(iContext).iterator();
		while ( iter.hasNext() )
		{
			pathItf = (IPLMDictionaryPathTypeSerializableItf) iter.next();
			path = new IPLMDictionaryPathTypeSerializer(pathItf);
			if ( _custo )
				path.setCusto(true);
			path.setOnBuildDefinitionStream(_onBuildDefinitionStream);
			path.setOwner(this);
			path.dumpAsXML(iContext, iStream);
		}
	}
	
	private void dumpInterfaces(Context iContext, IPLMDictionaryPrettyPrinter iStream) throws MatrixException, IOException 
	{
		IPLMDictionaryInterfaceSerializableItf intfItf;
		
		Iterator iter = _package.getInterfaces(iContext).iterator();
      
		// Double-checked: a cheap volatile read first, then a second check under the lock so only
		// one thread stores the probe result.
		if( _E4allStatus == 0 )
		{
			synchronized( lock )
			{
				if( _E4allStatus == 0 )
					_E4allStatus = isE4All( iContext );
			}
			
			// In either status, _bClassification becomes true exactly when the environment
			// variable Dico_LoadLBCClassificationInterfaces is unset.
			if( _E4allStatus == 1 ) //E4All/E6W case...
				_bClassification = (System.getenv("Dico_LoadLBCClassificationInterfaces") == null) ? true : false;
			else                    //E2K-LBC Case...
				_bClassification = (System.getenv("Dico_LoadLBCClassificationInterfaces") == null) ? true : false;
		}
		
		// Every interface goes through the classification serializer, including names ending in
		// VolatileItf, and neither the customization nor the deployment flag is passed on.
		if( _bClassification && _package.getName().equals("Classification"))
		{
			while ( iter.hasNext() ) 
			{
				IPLMDictionaryExtensionSerializerForClassification anExtensionSerializerForClassification; 
				intfItf = (IPLMDictionaryInterfaceSerializableItf) iter.next();
				anExtensionSerializerForClassification = new IPLMDictionaryExtensionSerializerForClassification(intfItf);
			    anExtensionSerializerForClassification.setOnBuildDefinitionStream(_onBuildDefinitionStream);
			    anExtensionSerializerForClassification.setOwner(this);
			    anExtensionSerializerForClassification.dumpAsXML(iContext, iStream);
			}
		}
		else 
		{
				
			// Deployment packages start out empty here. The flag goes back to false only if a
			// later child calls setEmpty(false); otherwise dumpAsXML discards the buffered
			// package.
			if (_deployment ) 
				_isEmpty = true;
			
			IPLMDictionaryExtensionSerializer extension;
			while ( iter.hasNext() ) 
			{
				intfItf = (IPLMDictionaryInterfaceSerializableItf) iter.next();
				
				// Interfaces whose name ends in "VolatileItf" are never written on this path.
				if (intfItf.getName().endsWith("VolatileItf"))
					continue;
				
				extension = new IPLMDictionaryExtensionSerializer(intfItf);
				if ( _custo == true )
					extension.setCusto(true);
				
				if (_deployment == true) 
					extension.setDeployment(true);
				
				extension.setOnBuildDefinitionStream(_onBuildDefinitionStream);
				extension.setOwner(this);
				extension.dumpAsXML(iContext, iStream);
			}
		}
		
	}
	
	private void dumpRelationClass(Context iContext, IPLMDictionaryPrettyPrinter iStream) throws MatrixException, IOException 
	{
		IPLMDictionaryRelationClassSerializableItf relItf;
		
		Iterator iter = _package.getRelationClasses(iContext).iterator();
		while ( iter.hasNext() ) 
		{
			relItf = (IPLMDictionaryRelationClassSerializableItf) iter.next();
			IPLMDictionaryRelationClassSerializer rel = new IPLMDictionaryRelationClassSerializer(relItf);
		    if ( _custo == true) 
		    	rel.setCusto(true);
		    rel.setOnBuildDefinitionStream(_onBuildDefinitionStream);
		    rel.setOwner(this);
			rel.dumpAsXML(iContext, iStream);
		}
	}
	
	public void setI18N(IPLMDictionaryPublicI18NSerializableItf I18N)
	{
		_I18N = I18N;
	}
	
	@Override
	public String getNature()
	{
		return "Package";
	}
	
	@Override
	public String getName()
	{
		return _package.getName();
	}
	
	/**
	 * Child serializers use this to add their own I18N entries under this package.
	 */
	public IPLMDictionaryPublicI18NSerializableItf getI18NSerializable()
	{
		return _I18N;
	}
}
