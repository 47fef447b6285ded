/*
 * Implements a JVM SecurityManager that maps each requested Permission to Mosel restriction rules,
 * after first consulting an optional chained manager. Subclasses supply the active restriction
 * set, the chained manager, extra readable paths, allowed native libraries, a call-stack source
 * and the MosJVM bridge. File permissions are normalized through wildcard handling, URL decoding
 * and absolute and canonical forms. Each form is tried until one passes
 * checkFilePermissionForPath, which asks MosJVM's pathcheck using the current thread's context
 * from the context manager. setMoselContextManager must be called before any file check reaches
 * pathcheck.
 */
package com.ellelin.xpress.mosjvm.security;

import com.ellelin.xpress.mosjvm.MosJvmSecure;
import com.ellelin.xpress.mosjvm.context.MoselContextManager;

import java.awt.AWTPermission;
import java.io.File;
import java.io.FilePermission;
import java.io.IOException;
import java.io.SerializablePermission;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.ReflectPermission;
import java.net.NetPermission;
import java.net.SocketPermission;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.AllPermission;
import java.security.Permission;
import java.security.SecurityPermission;
import java.sql.SQLPermission;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.PropertyPermission;
import java.util.Set;
import java.util.logging.LoggingPermission;
import java.util.stream.Collectors;

import javax.net.ssl.SSLPermission;
import javax.security.auth.AuthPermission;
import javax.security.auth.PrivateCredentialPermission;
import javax.security.auth.kerberos.DelegationPermission;
import javax.security.auth.kerberos.ServicePermission;
import javax.sound.sampled.AudioPermission;

/**
 * Security manager class that enforces Mosel security restrictions on code running in the JVM.
 */
public abstract class AbstractMoselRestrictionsManager extends SecurityManager {
    // classes used while checking permissions
    static final List<Class<?>> PRELOAD_CLASSES = Arrays.asList(
            FilePermissionActionType.class,
            Set.class,
            HashSet.class,
            List.class,
            String.class,
            File.class,
            MoselRestrictionsManagerConfig.class,
            SecurityException.class,
            URLDecoder.class,
            UnsupportedEncodingException.class,
            IllegalArgumentException.class,
            MoselRestriction.class
    );

    /**
     * Source of the calling thread's Mosel context and DSO context handles passed to pathcheck;
     * the file checks dereference it, so it has to be set before a restricted file check reaches
     * Mosel.
     */
    private MoselContextManager moselContextManager;

    public void setMoselContextManager(MoselContextManager moselContextManager) {
        this.moselContextManager = moselContextManager;
    }

    /**
     * May return null, in which case no chained manager is consulted.
     */
    protected abstract SecurityManager getNextSecurityManager();

    /**
     * True when the given restriction is among the active ones; the checks below test NoRead,
     * NoWrite, NoTmp, WDOnly, NoExec, NoDB and FAC individually.
     */
    protected abstract boolean checkSecurityRestriction(MoselRestriction moselRestriction);

    /**
     * True when any restriction is active; many permission types below are refused only under this
     * flag, whichever restriction is set.
     */
    protected abstract boolean isRestricted();

    /**
     * Consulted only for reads, and only after Mosel's pathcheck has refused the path.
     */
    protected abstract boolean isAdditionalReadablePath(String path);

    /**
     * Consulted for loadLibrary permissions only while NoExec is active.
     */
    protected abstract boolean isAllowedNativeLibrary(String libraryName);

    protected abstract CallStackProvider getCallStackProvider();

    protected abstract MosJvmSecure getMosJvm();

    /**
     * Iteration order for the path attempts: in each loop the plain variant is tried before the
     * transformed one.
     */
    private static final boolean[] FALSE_THEN_TRUE = new boolean[] { false, true };

    /**
     * Determines whether the specified permission is allowed in the current security context.
     * <p>
     * See also {@link MoselRestriction} enum for full list of restrictions.
     */
    @Override
    public final void checkPermission(Permission permission, Object context) {
        // Consult old/next security manager
        SecurityManager next = getNextSecurityManager();
        // The chained manager runs first, so its SecurityException propagates before any Mosel
        // rule is evaluated; when it is null, only the Mosel rules apply.
        if (next != null)
            next.checkPermission(permission);

        if (permission instanceof SecurityPermission) {
            // In restricted mode only provider and security-property related names are accepted
            // and every other SecurityPermission is refused; unrestricted mode accepts all of
            // them.
            if (isRestricted() &&
                    !permission.getName().startsWith("getProperty.") &&
                    !permission.getName().equals("getDomainCombiner") &&
                    !permission.getName().equals("getPolicy") &&
                    !permission.getName().startsWith("insertProvider.") &&
                    !permission.getName().startsWith("removeProvider.") &&
                    !permission.getName().startsWith("clearProviderProperties.") &&
                    !permission.getName().startsWith("putProviderProperty.") &&
                    !permission.getName().startsWith("removeProviderProperty."))
                throw new SecurityException("SecurityPermission '" + permission.getName() + "' is disabled in Mosel restricted mode");
        } else if (permission instanceof FilePermission) {
            // the permission name is resolved to absolute and canonical paths here
            // 0. Parse permission actions
            List<FilePermissionActionType> actions = FilePermissionActionType.fromActionsString(permission.getActions());

            // 1. Handle recursive *
            String pathname = permission.getName();
            // special handling of "*" and "-"
            if (pathname.equals("*") || pathname.equals("-"))
                pathname = new File(".").getAbsolutePath();
            // check for recursive directory access
            else if (pathname.endsWith(File.separatorChar + "*") || pathname.endsWith(File.separatorChar + "-"))
                pathname = pathname.substring(0, pathname.length()-2);

            // 2. Handle special case <<ALL FILES>>
            if (pathname.equals("<<ALL FILES>>")) {
                // Copy into a mutable set so that each recognized action can be removed; anything
                // left over is an action this class does not know.
                Set<FilePermissionActionType> set = new HashSet<>(actions);
                if (set.remove(FilePermissionActionType.EXECUTE)) {
                    // if no exec, block subprocess
                    if (checkSecurityRestriction(MoselRestriction.NoExec))
                        throw new SecurityException("Starting subprocess denied by Mosel restrictions");
                }
                // Non-short-circuit | so that both READ and READLINK are removed from the set even
                // when the first removal succeeds; with || a leftover READLINK would trip the
                // unrecognized-action check.
                if (set.remove(FilePermissionActionType.READ) | set.remove(FilePermissionActionType.READLINK)) {
                    // There is no single path to pass to Mosel here, so any of the three path
                    // restrictions refuses the whole read.
                    if (checkSecurityRestriction(MoselRestriction.NoRead) || checkSecurityRestriction(MoselRestriction.NoTmp) || checkSecurityRestriction(MoselRestriction.WDOnly))
                        throw new SecurityException("Access to all files denied by Mosel restrictions");
                }
                if (set.remove(FilePermissionActionType.WRITE) | set.remove(FilePermissionActionType.DELETE)) {
                    if (checkSecurityRestriction(MoselRestriction.NoWrite) || checkSecurityRestriction(MoselRestriction.NoTmp) || checkSecurityRestriction(MoselRestriction.WDOnly))
                        throw new SecurityException("Access to all files denied by Mosel restrictions");
                }
                // Leftover unknown actions are refused only in restricted mode; for "read,write"
                // nothing remains and the request passes.
                if (!set.isEmpty() && isRestricted())
                    throw new SecurityException("FilePermission action(s) " + actions + " not recognized by MoselRestrictionsManager");
                // all good otherwise
                return;
            }

            // 3. Try path and various permutations of it against MosJVM
            int successCount = 0;
            // Up to four attempts: canonical false then true, and for each, undecoded then
            // URL-decoded. For example, "/tmp/a%20b" tries the absolute "/tmp/a%20b", the absolute
            // "/tmp/a b", then the canonical forms of both, stopping at the first that passes.
            // Each denial is collected for the error message.
            List<MoselFileAccessDeniedException> failures = null;
            outer:
            for (boolean canonical : FALSE_THEN_TRUE)
                middle:
                for (boolean checkUrlDecoded : FALSE_THEN_TRUE) {
                    String attemptPathname = pathname;
                    if (checkUrlDecoded) {
                        // Without a '%' or '+', decoding would return the same string, so this
                        // attempt would only repeat the undecoded one.
                        if (!attemptPathname.contains("%") && !attemptPathname.contains("+"))
                            continue;
                        try {
                            // Malformed escapes such as "%zz" make URLDecoder throw
                            // IllegalArgumentException; that attempt is skipped rather than
                            // failing the whole check.
                            attemptPathname = URLDecoder.decode(attemptPathname, StandardCharsets.UTF_8.name());
                        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                            // skip over if unable to decode path
                            continue middle;
                        }
                    }
                    if (canonical) {
                        try {
                            // The canonical form resolves ".." and symbolic links, so a path is
                            // also tested by its real target; an IOException skips this attempt.
                            attemptPathname = new File(attemptPathname).getCanonicalPath();
                        } catch (IOException e) {
                            // skip over if unable to resolve canonical path
                            continue middle;
                        }
                    } else {
                        attemptPathname = new File(attemptPathname).getAbsolutePath();
                    }

                    try {
                        // Only MoselFileAccessDeniedException is caught here. The plain
                        // SecurityException raised for EXECUTE under NoExec, or for unknown
                        // actions, leaves the loop at once and is not retried with other forms.
                        checkFilePermissionForPath(attemptPathname, actions);
                        successCount++;
                        // require only a single success out of various options
                        break outer;
                    } catch (MoselFileAccessDeniedException e) {
                        if (failures == null)
                            failures = new LinkedList<>();
                        failures.add(e);
                    }
                }

            // 4. If no success, throw MoselFileAccessDeniedException
            if (successCount == 0) {
                // The absolute undecoded attempt has no skip path, so reaching this point with no
                // success means at least one denial was recorded.
                assert failures != null && !failures.isEmpty();
                // The reported path is the first attempt's, that is the absolute undecoded form;
                // all attempted forms go into the list used for the message.
                throw new MoselFileAccessDeniedException(failures.get(0).getPathRequested(),
                        failures.stream().map(MoselFileAccessDeniedException::getPathRequested).collect(Collectors.toList()));
            }
        } else if (permission instanceof SerializablePermission) {
            // permitted
        } else if (permission instanceof ReflectPermission) {
            // permitted
        } else if (permission instanceof PropertyPermission) {
            // permitted
        } else if (permission instanceof LoggingPermission) {
            // permitted
        } else if (permission instanceof RuntimePermission) {
            // Names fall into three groups: always allowed, refused only in restricted mode, or
            // handled by prefix in the default branch.
            switch (permission.getName()) {
                // These are allowed even in restricted mode.
                case "createClassLoader":
                case "getClassLoader":
                case "closeClassLoader":
                case "setContextClassLoader":
                case "enableContextClassLoaderOverride":
                case "shutdownHooks":
                case "setFactory":
                case "setIO":
                case "modifyThread":
                case "stopThread":
                case "modifyThreadGroup":
                case "getFileSystemAttributes":
                case "accessDeclaredMembers":
                case "getStackTrace":
                case "setDefaultUncaughtExceptionHandler":
                case "charsetProvider":
                case "getProtectionDomain":
                case "accessSystemModules":
                case "localeServiceProvider":
                case "fileSystemProvider":
                    // do nothing
                    break;
                // Creating or replacing the security manager is refused under any restriction,
                // since a different manager would not apply these rules.
                case "createSecurityManager":
                case "setSecurityManager":
                    if (isRestricted())
                        throw new SecurityException("Changing security manager denied by Mosel restrictions");
                    break;
                case "selectorProvider":
                case "readFileDescriptor":
                case "writeFileDescriptor":
                case "queuePrintJob":
                case "preferences":
                    // Refused only when some restriction is active.
                    if (isRestricted())
                        throw new SecurityException("Operation denied by Mosel security restrictions (disallowed permission: " + permission.getName() + ")");
                    break;
                case "reflectionFactoryAccess":
                    // Allowed in restricted mode only when the top of the stack is this class,
                    // then ReflectionFactory under either package name, then AccessController,
                    // then ObjectStreamClass, in that order, as during serialization.
                    if (isRestricted() &&
                            // allowed when requested via ObjectStreamClass (jdk.internal.reflect)
                            !isCalledFromStackTrace("com.ellelin.xpress.mosjvm.security.AbstractMoselRestrictionsManager", "jdk.internal.reflect.ReflectionFactory", "java.security.AccessController", "java.io.ObjectStreamClass") &&
                            // allowed when requested via ObjectStreamClass (sun.reflect)
                            !isCalledFromStackTrace("com.ellelin.xpress.mosjvm.security.AbstractMoselRestrictionsManager", "sun.reflect.ReflectionFactory", "java.security.AccessController", "java.io.ObjectStreamClass"))
                        throw new SecurityException("Operation denied by Mosel security restrictions (disallowed permission: " + permission.getName() + ")");
                    break;
                default:
                    // exitVM is refused in every mode, restricted or not, so Mosel-called code
                    // cannot terminate the JVM.
                    if (permission.getName().startsWith("exitVM")) {
                        throw new SecurityException("System.exit not permitted in code called from Mosel");
                    } else if (permission.getName().startsWith("getenv.")) {
                        String envvar = permission.getName().substring("getenv.".length());
                        // Only FAC hides environment variables, and DISPLAY stays readable; for
                        // example, getenv.HOME is refused but getenv.DISPLAY passes.
                        if (checkSecurityRestriction(MoselRestriction.FAC))
                            if (!envvar.equals("DISPLAY"))
                                throw new SecurityException("Access to environment variable '" + envvar + "' is blocked by Mosel security restrictions");
                    } else if (permission.getName().startsWith("loadLibrary.")) {
                        // Under NoExec a native library loads only if its name after the
                        // "loadLibrary." prefix is in the allowed list; without NoExec this
                        // manager allows every library.
                        if (checkSecurityRestriction(MoselRestriction.NoExec)) {
                            String libraryName = permission.getName().substring("loadLibrary.".length());
                            if (!isAllowedNativeLibrary(libraryName)) {
                                throw new SecurityException("Load native library '" + libraryName + "' is blocked by Mosel security restrictions");
                            }
                        }
                    } else if (permission.getName().startsWith("accessClassInPackage.")) {
                        // permitted
                    } else if (permission.getName().equals("loggerFinder") || permission.getName().equals("getStackWalkerWithClassReference")) {
                        // permitted
                    } else if (permission.getName().equals("defineClass")) {
                        // permitted
                    } else if (permission.getName().startsWith("defineClassInPackage.")) {
                        // deny defining classes in system packages
                        if (isRestricted()) {
                            String pkgname = permission.getName().substring("defineClassInPackage.".length());
                            // For example, "defineClassInPackage.java.util" is refused, while
                            // "defineClassInPackage.org.example" breaks out of the switch and is
                            // allowed; the mosjvm.security prefix covers this manager's own
                            // package.
                            if (!pkgname.startsWith("java.") && !pkgname.startsWith("sun.") && !pkgname.startsWith("com.ellelin.xpress.mosjvm.security."))
                                break;
                            throw new SecurityException("Operation denied by Mosel security strictions (attempt to define class in package '" + pkgname + "')");
                        }
                    } else if (isRestricted()) {
                        // Any RuntimePermission name not matched above is refused only in
                        // restricted mode.
                        throw new SecurityException("RuntimePermission '" + permission.getName() + "' not recognized by MoselRestrictionsManager");
                    }
                    break;
            }
        } else if (permission instanceof NetPermission) {
            if (isRestricted()) {
                // Getters are allowed; setters and authentication requests are refused, and so are
                // unknown names.
                switch (permission.getName()) {
                    case "getProxySelector":
                    case "getCookieHandler":
                    case "getResponseCache":
                    case "specifyStreamHandler":
                        // permitted
                        break;
                    case "setDefaultAuthenticator":
                    case "requestPasswordAuthentication":
                    case "setProxySelector":
                    case "setCookieHandler":
                    case "setResponseCache":
                        throw new SecurityException("Modification of network permissions is denied in Mosel restricted mode (disallowed permission: " + permission.getName() + ")");
                    default:
                        throw new SecurityException("NetPermission '" + permission.getName() + "' not recognized by MoselRestrictionsManager");
                }
            }
        } else if (permission instanceof SocketPermission) {
            // In restricted mode every socket operation is refused, whatever the host or action.
            if (isRestricted())
                throw new SecurityException("Socket & network access is denied in Mosel restricted mode");
        } else if (permission instanceof SQLPermission) {
            // Checked per restriction rather than through isRestricted: only NoDB or FAC refuse
            // database access.
            if (checkSecurityRestriction(MoselRestriction.NoDB) || checkSecurityRestriction(MoselRestriction.FAC))
                throw new SecurityException("Database access is denied in Mosel restricted mode (disallowed permission: " + permission.getName() + ")");
        } else if (permission instanceof SSLPermission) {
            if (isRestricted()) {
                // Same pattern as NetPermission: reading the session context is allowed, while
                // changing SSL defaults or any unknown name is refused.
                switch (permission.getName()) {
                    case "getSSLSessionContext":
                        // no-op
                        break;
                    case "setHostnameVerifier":
                    case "setDefaultSSLContext":
                        throw new SecurityException("Modification of SSL settings is denied in Mosel restricted mode (disallowed permission: " + permission.getName() + ")");
                    default:
                        throw new SecurityException("SSLPermission '" + permission.getName() + "' not recognized by MoselRestrictionsManager");
                }
            }
        } else if (permission instanceof AuthPermission) {
            // permitted
        } else if (permission instanceof PrivateCredentialPermission) {
            if (isRestricted())
                throw new SecurityException("Private credentials access is denied in Mosel restricted mode");
        } else if (permission instanceof DelegationPermission) {
            if (isRestricted())
                throw new SecurityException("Kerberos delegation is denied in Mosel restricted mode");
        } else if (permission instanceof ServicePermission) {
            if (isRestricted())
                throw new SecurityException("Kerberos delegation is denied in Mosel restricted mode");
        } else if (permission instanceof AWTPermission) {
            // Refused as a whole in restricted mode, whatever the AWT permission name.
            if (isRestricted())
                throw new SecurityException("AWT is disabled in Mosel restricted mode");
        } else if (permission instanceof AudioPermission) {
            if (isRestricted())
                throw new SecurityException("Audio access is denied in Mosel restricted mode");
        } else if (permission instanceof AllPermission) {
            // Circumvents our security manager --- deny if restricted
            if (isRestricted())
                throw new SecurityException("AllPermission denied in Mosel restricted mode");
        } else if (!isRestricted()) {
            // other permissions are permitted when unrestricted
        } else {
            // In restricted mode any permission class not listed above is refused; in unrestricted
            // mode the preceding branch lets it through.
            throw new SecurityException("Unrecognized permission type '" + permission.getClass() + "' denied in Mosel restricted mode");
        }
    }

    /**
     * Overrides {@link SecurityManager} to call {@link #checkPermission(Permission, Object)} passing
     * {@link #getSecurityContext()}.
     *
     * @param perm the requested permission.
     */
    @Override
    public final void checkPermission(Permission perm) {
        // The one-argument form used by most JDK checks funnels into the same rule set.
        checkPermission(perm, getSecurityContext());
    }

    /**
     * Checks whether the given path can be accessed for all of the specified actions.
     *
     * @throws MoselFileAccessDeniedException if any access to the specified path is denied for any of the permissions.
     */
    final void checkFilePermissionForPath(String canonicalPath, Collection<FilePermissionActionType> actions) throws SecurityException {

        // Same action grouping as the all-files branch, but reads and writes are judged per path.
        // For example, actions [READ] under NoRead pass if pathcheck or the additional readable
        // paths accept the path; otherwise MoselFileAccessDeniedException is thrown.
        Set<FilePermissionActionType> set = new HashSet<>(actions);
        if (set.remove(FilePermissionActionType.EXECUTE)) {
            if (checkSecurityRestriction(MoselRestriction.NoExec))
                throw new SecurityException("Starting subprocess denied by Mosel restrictions");
        }
        if (set.remove(FilePermissionActionType.READ) | set.remove(FilePermissionActionType.READLINK)) {
            if (((checkSecurityRestriction(MoselRestriction.NoRead) ||
                    checkSecurityRestriction(MoselRestriction.NoTmp) ||
                    checkSecurityRestriction(MoselRestriction.WDOnly)) &&
                    !isPathReadableByMosel(canonicalPath)) &&
                    // additional readable paths check is done after Mosel
                    !isAdditionalReadablePath(canonicalPath)
                    )
                throw new MoselFileAccessDeniedException(canonicalPath);
        }
        if (set.remove(FilePermissionActionType.WRITE) | set.remove(FilePermissionActionType.DELETE)) {
            // Writes have no additional-path fallback: under NoWrite, NoTmp or WDOnly only Mosel's
            // pathcheck can permit them.
            if ((checkSecurityRestriction(MoselRestriction.NoWrite) ||
                    checkSecurityRestriction(MoselRestriction.NoTmp) ||
                    checkSecurityRestriction(MoselRestriction.WDOnly)) &&
                    !isPathWritableByMosel(canonicalPath))
                throw new MoselFileAccessDeniedException(canonicalPath);
        }

        // Leftover actions raise a plain SecurityException, which the caller's retry loop does not
        // catch.
        if (!set.isEmpty() && isRestricted())
            throw new SecurityException("FilePermission requested action(s) " + set + " not recognized by MoselRestrictionsManager");
    }

    private boolean isPathReadableByMosel(String canonicalPath) {
        // Asks MosJVM using the head context of the current thread's stack, or 0 for both handles
        // when none is registered; the last argument is false here and true in
        // isPathWritableByMosel.
        return getMosJvm().pathcheck(
                moselContextManager.getLocalContext(), moselContextManager.getLocalDsoContext(),
                canonicalPath, false);
    }

    private boolean isPathWritableByMosel(String canonicalPath) {
        return getMosJvm().pathcheck(
                moselContextManager.getLocalContext(), moselContextManager.getLocalDsoContext(),
                canonicalPath, true);
    }

    /**
     * Verifies that the call stack, starting from its top, consists of the expected classes in the given order,
     * each of which may appear several times in a row.
     * <p>
     * Reduces inner classes, e.g. "MyClass$1" and "MyClass$DataHolder" to "MyClass".
     *
     * @return true if the top of the stack trace matches the expected classes in order.
     */
    final boolean isCalledFromStackTrace(String... expectedClasses) {
        String[] classes = getCallStackProvider().getStackTraceClasses();
        for (int i = 0; i < classes.length; i ++) {
            // Cutting at the first '$' turns "java.io.ObjectStreamClass$Caches" into
            // "java.io.ObjectStreamClass"; the provider's array is overwritten in place.
            int index = classes[i].indexOf('$');
            if (index > -1)
                classes[i] = classes[i].substring(0, index);
        }

        // Greedy walk from the top: each expected class must match at least one consecutive frame,
        // and extra repeats are consumed. For example, frames [A, A, B, C] with expected (A, B)
        // match, while expected (A, C) fails at B. Frames below the last expected class are
        // ignored.
        int pos = 0;
        for (int i = 0; i < expectedClasses.length; i ++) {
            // no more classes to check
            if (pos == classes.length)
                return false;

            // check class matches expected
            if (!expectedClasses[i].equals(classes[pos]))
                return false;
            pos ++;

            // allow additional instances of class, in case of multiple instances on stack trace
            while (pos < classes.length && expectedClasses[i].equals(classes[pos]))
                pos ++;
        }

        return true;
    }
}
