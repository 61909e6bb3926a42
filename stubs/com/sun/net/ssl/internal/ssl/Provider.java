// Stand-in for the old JSSE provider class (gone from Java 17): carries the entries of the JDK's SunJSSE.
package com.sun.net.ssl.internal.ssl;

import java.security.Security;

public final class Provider extends java.security.Provider {

    public Provider() {
        super("SunJSSE-compat", System.getProperty("java.specification.version"), "JDK SunJSSE under its old class name");
        putAll(Security.getProvider("SunJSSE"));
    }
}
