/*
 * Binds the abstract restriction checks to concrete sources: five hooks delegate to static
 * MoselRestrictionsManagerConfig methods, the call stack provider is created on request, and the
 * Mosel JVM comes from MosJvmImpl.get().
 */
package com.ellelin.xpress.mosjvm.security;

import com.ellelin.xpress.mosjvm.MosJvmImpl;
import com.ellelin.xpress.mosjvm.MosJvmSecure;

/**
 * Class for Xpress-Mosel Security Manager which implements restrictions checking API
 * and make some security checks.
 */
public class MoselRestrictionsManager extends AbstractMoselRestrictionsManager {

    @Override
    protected SecurityManager getNextSecurityManager() {
        return MoselRestrictionsManagerConfig.getNextSecurityManager();
    }

    @Override
    protected boolean checkSecurityRestriction(MoselRestriction restriction) {
        // Only the restriction's code is passed on, so the config decides by that code rather than
        // by the restriction object.
        return MoselRestrictionsManagerConfig.checkSecurityRestriction(restriction.getCode());
    }

    @Override
    protected boolean isRestricted() {
        return MoselRestrictionsManagerConfig.isRestricted();
    }

    @Override
    protected boolean isAdditionalReadablePath(String path) {
        return MoselRestrictionsManagerConfig.isAdditionalReadablePath(path);
    }

    @Override
    protected boolean isAllowedNativeLibrary(String library) {
        return MoselRestrictionsManagerConfig.isAllowedNativeLibrary(library);
    }

    @Override
    protected CallStackProvider getCallStackProvider() {
        // Each call returns a new provider instance; none is cached here.
        return new CallStackProviderImpl();
    }

    @Override
    protected MosJvmSecure getMosJvm() {
        return MosJvmImpl.get();
    }
}
