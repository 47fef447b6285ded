package com.ellelin.xpress.mosjvm.security;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/**
 * Settings shared by every {@link MoselRestrictionsManager}, filled once by MosJvmEnv.init. Once
 * locked, every change is refused, so code running under the restrictions cannot widen them.
 */
public final class MoselRestrictionsManagerConfig {
    private static final Set<String> additionalReadablePaths = new HashSet<>();
    private static final Set<String> allowedNativeLibraries = new HashSet<>();
    private static SecurityManager nextSecurityManager;
    private static int securityRestrictions;
    private static boolean locked;

    private MoselRestrictionsManagerConfig() {
    }

    private static void checkNotLocked() {
        if (locked)
            throw new IllegalStateException("MoselRestrictionsManagerConfig is locked");
    }

    public static synchronized void lock() {
        locked = true;
    }

    public static synchronized void setNextSecurityManager(SecurityManager securityManager) {
        checkNotLocked();
        nextSecurityManager = securityManager;
    }

    public static synchronized SecurityManager getNextSecurityManager() {
        return nextSecurityManager;
    }

    /**
     * @param restrictions bit-wise OR of {@link MoselRestriction} codes
     */
    public static synchronized void setSecurityRestrictions(int restrictions) {
        checkNotLocked();
        securityRestrictions = restrictions;
    }

    public static synchronized boolean checkSecurityRestriction(int code) {
        return (securityRestrictions & code) != 0;
    }

    public static synchronized boolean isRestricted() {
        return securityRestrictions != 0;
    }

    public static synchronized void addAdditionalReadablePath(String path) {
        checkNotLocked();
        additionalReadablePaths.add(path);
    }

    /**
     * True when the path is one of the readable paths or lies below one of them.
     */
    public static synchronized boolean isAdditionalReadablePath(String path) {
        for (String readablePath : additionalReadablePaths) {
            if (path.equals(readablePath) || path.startsWith(readablePath + File.separatorChar))
                return true;
        }
        return false;
    }

    public static synchronized void addAllowedNativeLibrary(String libraryName) {
        checkNotLocked();
        allowedNativeLibraries.add(libraryName);
    }

    public static synchronized boolean isAllowedNativeLibrary(String libraryName) {
        return allowedNativeLibraries.contains(libraryName);
    }
}
