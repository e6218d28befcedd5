/*
 * A Hashtable that wraps each key and value in a SimpleWeakReference on put. On get or remove it
 * wraps the lookup key the same way and returns the referent instead of the wrapper.
 * SimpleWeakReference hashes and compares by its referent, so a fresh wrapper finds the stored
 * entry. After a value is collected, get returns null while the entry stays in the table.
 */
package com.melmelia.norverex.util;

import java.util.Enumeration;
import java.util.Hashtable;

public class WeakHashtable extends Hashtable
{
		
		public WeakHashtable(){
			super();
		}
		
    public synchronized Object put(Object aKey, Object aValue)
    {
        // A null key is ignored and null returned, where Hashtable would throw.
        if ( aKey == null ) return null;
        
        SimpleWeakReference weakReference = new SimpleWeakReference(aKey);
        SimpleWeakReference value = new SimpleWeakReference(aValue);
        
        // Returns the previous SimpleWeakReference wrapper, not its referent, unlike get and
        // remove.
        return super.put(weakReference, value);
    }
        
    public synchronized Object remove(Object aKey)
    {    	
    	   // A key that is already wrapped is used as it is. toString depends on this when it
    	   // passes stored keys back in.
    	   Object aReferenceKey= (aKey instanceof SimpleWeakReference)?aKey:new SimpleWeakReference(aKey);      			
			   Object value = super.remove(aReferenceKey);			   
				 if (value!=null) {
				  	if (value instanceof SimpleWeakReference) {
				  		return ((SimpleWeakReference)value).get();
				  	}
				 }
				 return value;    	
    }

    public synchronized Object get( Object aKey )
    {
    	 Object referenceKey = (aKey instanceof SimpleWeakReference)?aKey:new SimpleWeakReference(aKey);
			 Object value = super.get(referenceKey);    
			 
			 if (value!=null) {
			  	if (value instanceof SimpleWeakReference) {
			  		return ((SimpleWeakReference)value).get();
			  	}
			 }
			 return value;
    }
    
    public String toString(){
    	Enumeration keys = super.keys();    
    	String keyStr = null;
    	String valStr = null;
    	
    	Object value = null;
    	Object key = null;
    	    	
    	StringBuffer buffer = new StringBuffer();
    	buffer.append("[");
    	while (keys.hasMoreElements()) {  		
    		key = keys.nextElement();
    		// The key is still the stored wrapper here, so get looks it up directly. It is
    		// unwrapped only afterwards for printing.
    		value = get(key);
    		
    		if (key instanceof SimpleWeakReference) key = ((SimpleWeakReference)key).get(); 
    		
    		keyStr = String.valueOf(key);
    		valStr = String.valueOf(value);    		
    		
    		buffer.append(keyStr);
    		buffer.append("="+valStr+",");        		
    	} 
    	buffer.append("]");
    	return buffer.toString();    	
    }
}
