/*
 * Supplies the abstract manager's inputs from fields set through setters: the restriction set, the
 * chained security manager, extra readable path prefixes, allowed native library names, the
 * call-stack provider and the MosJVM bridge. Each collection setter copies its argument. With the
 * defaults no restriction is active, so every restricted-mode check stays off until
 * setSecurityRestrictions receives a non-empty collection.
 */
package com.ellelin.xpress.mosjvm.security;

import com.ellelin.xpress.mosjvm.MosJvmSecure;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Restrictions manager whose settings and dependencies are injected through setters.
 */
public class InjectableMoselRestrictionsManager extends AbstractMoselRestrictionsManager {

    private SecurityManager nextSecurityManager;
    /**
     * Empty by default, which makes isRestricted false.
     */
    private Set<MoselRestriction> moselRestrictions = Collections.emptySet();
    private Set<String> additionalReadablePaths = Collections.emptySet();
    private Set<String> allowedNativeLibraries = Collections.emptySet();
    private CallStackProvider callStackProvider = new CallStackProviderImpl();
    /**
     * Null until setMosJvm is called; it is read only when a file check needs Mosel's pathcheck.
     */
    private MosJvmSecure mosjvm;

    public void setNextSecurityManager(SecurityManager nextSecurityManager) {
        this.nextSecurityManager = nextSecurityManager;
    }

    @Override
    protected SecurityManager getNextSecurityManager() {
        return nextSecurityManager;
    }

    public void setSecurityRestrictions(Collection<MoselRestriction> moselRestrictions) {
        // Copies the collection, so later changes to the caller's collection have no effect, and
        // duplicates collapse.
        this.moselRestrictions = new HashSet<>(moselRestrictions);
    }

    @Override
    protected boolean checkSecurityRestriction(MoselRestriction moselRestriction) {
        return moselRestrictions.contains(moselRestriction);
    }

    @Override
    protected boolean isRestricted() {
        return !moselRestrictions.isEmpty();
    }

    public void setAdditionalReadablePaths(Collection<String> additionalReadablePaths) {
        this.additionalReadablePaths = new HashSet<>(additionalReadablePaths);
    }

    @Override
    protected boolean isAdditionalReadablePath(String path) {
        for (String readablePath : additionalReadablePaths) {
            if (path.equals(readablePath))
                return true;
            // Matches the path itself or anything below it; appending the separator keeps "/data"
            // from matching "/database", while "/data/x" matches.
            if (path.startsWith(readablePath + File.separatorChar))
                return true;
        }
        return false;
    }

    public void setAllowedNativeLibraries(Collection<String> allowedNativeLibraries) {
        this.allowedNativeLibraries = new HashSet<>(allowedNativeLibraries);
    }

    @Override
    protected boolean isAllowedNativeLibrary(String libraryName) {
        // Exact name match only, against the name taken after "loadLibrary.".
        return allowedNativeLibraries.contains(libraryName);
    }

    public void setCallStackProvider(CallStackProvider callStackProvider) {
        this.callStackProvider = callStackProvider;
    }

    @Override
    protected CallStackProvider getCallStackProvider() {
        return callStackProvider;
    }

    public void setMosJvm(MosJvmSecure mosjvm) {
        this.mosjvm = mosjvm;
    }

    @Override
    protected MosJvmSecure getMosJvm() {
        return mosjvm;
    }
}
