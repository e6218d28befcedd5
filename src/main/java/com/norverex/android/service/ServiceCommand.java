/*
 * Keeps a process-wide registry of commands keyed by tag string, so each tag maps to one shared
 * instance that can be looked up again and is compared by its tag.
 */
package com.norverex.android.service;

import java.util.Vector;

public class ServiceCommand {
    private static final Vector<ServiceCommand> all = new Vector<ServiceCommand>();

    private final String mTag;

    private ServiceCommand(String aTag) {
        mTag = aTag;
    }

    public boolean equals(Object o) {
        if (!(o instanceof ServiceCommand)) {
            return false;
        }
        ServiceCommand other = (ServiceCommand)o;
        return other.mTag.equals(mTag);
    }

    public String toString() {
        return mTag;
    }

    /**
     * Scans the registry in order. An unknown tag returns null, unless aCreateIfAbsent is set, in
     * which case a new command is stored and returned. aCmdTag must be non-null.
     */
    public static ServiceCommand get(String aCmdTag, boolean aCreateIfAbsent) {
        for (ServiceCommand cmd : all) {
            if (aCmdTag.equals(cmd.mTag)) {
                return cmd;
            }
        }
        ServiceCommand ret = null;
        if (aCreateIfAbsent) {
            ret = new ServiceCommand(aCmdTag);
            all.add(ret);
        }
        return ret;
    }
}
