/*
 * Eagerly built singleton that maps operator names to comparator classes and creates a fresh
 * comparator for each criterion. The private constructor scans the impl package once for annotated
 * classes implementing ISecondComparable and keys each class by what its static Name() returns.
 * Generate then looks up the operator, instantiates the class through its no-argument constructor,
 * and sets the column before the parameter.
 */
package com.cyreno.database.second;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.reflections.Reflections;

public class SecondComparableManager {

	private static SecondComparableManager instance = new SecondComparableManager();

	public static SecondComparableManager Instance() {
		return instance;
	}

	private SecondComparableManager() {
		super();
		Initialize();
	}
	
	public void Initialize(){
		LoadClassByReflections();
	}

	private void LoadClassByReflections() {
		try {
			Reflections reflections = new Reflections("com.cyreno.database.second.impl");
			Set<Class<?>> annotated = reflections.getTypesAnnotatedWith(SecondAnnotation.class);
			Iterator<Class<?>> classIter = annotated.iterator();
			while (classIter.hasNext()) {
				Class<?> clazz = classIter.next();
				
				Class[] interfaces = clazz.getInterfaces();
				boolean is_comparable = false;
				// getInterfaces lists only interfaces declared directly on the class, so a class
				// that inherits ISecondComparable through a superclass is skipped.
				for(int ii= 0;ii<interfaces.length;ii++){
					Class<?> inter = interfaces[ii];
					if(inter.getName().equals("com.cyreno.database.second.ISecondComparable")){
						is_comparable=true;
						break;
					}
				}
				
				if(is_comparable == true){
					Class[] parameterTypes = new Class[] {};
					// Name must be a public static no-argument method, because invoke gets a null
					// receiver; a second class returning the same name replaces the first.
					Method method = clazz.getMethod("Name", parameterTypes);
					String Name = (String) method.invoke(null);
					clazzMap.put(Name, clazz);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Instance field initializers run before the constructor body, so this map already exists when
	 * Initialize fills it.
	 */
	Map<String, Class<?>> clazzMap = new HashMap<String, Class<?>>();
	

	public ISecondComparable Generate(String Operator, String Column, Object Value) throws Exception {
		// An operator with no registered class yields null here, and newInstance is then called on
		// that null.
		Class<?> clazz = clazzMap.get(Operator);
		ISecondComparable object = (ISecondComparable) clazz.newInstance();
		object.setColumn(Column);
		object.setParam(Value);
		return object;
	}

}
