package com.melmelia.norverex.util;

import java.lang.ref.WeakReference;

/**
 * A weak reference that defines meaningful equals methods. Used with WeakHashtable to store
 * Objects as weak references so that they are subject to GC.
 */
public class SimpleWeakReference extends WeakReference
{
    public SimpleWeakReference(Object aObject)
    {
        super(aObject);
    }

    public boolean equals( Object aThat )
    {
        if ( aThat == null )
            return false;
        else if ( aThat instanceof SimpleWeakReference )
        {
            SimpleWeakReference thatRef = (SimpleWeakReference)aThat;
            // Identical referents, including two cleared references, count as equal.
            if ( thatRef.get() == get() )
                return true;
            else
            {
                Object thatObject = thatRef.get();
                Object thisObject = this.get();

                // Once this side's referent is cleared, it equals only other cleared references.
                if(thatObject != null && thatObject.equals(thisObject))
                    return true;
                else
                    return false;
             }
        }
        return false;
    }

    public int hashCode(){
        // Cleared references hash to 0, so a key's hash changes once its referent is collected.
        return get() != null ? (get()).hashCode() : 0;
    }
}
