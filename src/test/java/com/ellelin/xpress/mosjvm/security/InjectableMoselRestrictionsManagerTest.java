/*
 * Drives InjectableMoselRestrictionsManager.checkPermission directly with every collaborator
 * injected: a fresh context manager, the chosen restrictions, /opt/lib as a readable path,
 * 'allowed' as a native library, a call stack taken from the stack field, and a host link with
 * fixed path rules. allowed lets any SecurityException fail the test, and denied expects one for
 * each permission. Each test maps restriction codes to the permissions they grant or refuse, from
 * files and execution to runtime, serialization, database, network and desktop permissions.
 */
package com.ellelin.xpress.mosjvm.security;

import com.ellelin.xpress.mosjvm.MosJvmSecure;
import com.ellelin.xpress.mosjvm.context.MoselContextManagerImpl;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import java.awt.AWTPermission;
import java.io.FilePermission;
import java.net.NetPermission;
import java.net.SocketPermission;
import java.security.BasicPermission;
import java.security.Permission;
import java.security.SecurityPermission;
import java.sql.SQLPermission;
import java.util.Arrays;
import java.util.Collections;
import javax.security.auth.PrivateCredentialPermission;
import javax.sound.sampled.AudioPermission;

import static com.ellelin.xpress.mosjvm.security.MoselRestriction.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The permission rules, through InjectableMoselRestrictionsManager.checkPermission. The host's path
 * check allows reading below /sandbox and writing below /sandbox/out.
 */
class InjectableMoselRestrictionsManagerTest {
    static class OtherPermission extends BasicPermission {
        OtherPermission() {
            super("other");
        }
    }

    /**
     * Class names, innermost first, of a stack where Java serialization asks for
     * reflectionFactoryAccess, with the manager's own frames on top.
     */
    static final String[] SERIALIZATION_STACK = {
            "com.ellelin.xpress.mosjvm.security.AbstractMoselRestrictionsManager",
            "com.ellelin.xpress.mosjvm.security.AbstractMoselRestrictionsManager",
            "jdk.internal.reflect.ReflectionFactory",
            "jdk.internal.reflect.ReflectionFactory$GetReflectionFactoryAction",
            "java.security.AccessController",
            "java.io.ObjectStreamClass",
            "java.io.ObjectOutputStream"};

    /**
     * Not final, so a test can reassign it between checks.
     */
    String[] stack = SERIALIZATION_STACK;

    InjectableMoselRestrictionsManager manager(MoselRestriction... restrictions) {
        InjectableMoselRestrictionsManager manager = new InjectableMoselRestrictionsManager();
        manager.setMoselContextManager(new MoselContextManagerImpl());
        manager.setSecurityRestrictions(Arrays.asList(restrictions));
        manager.setAdditionalReadablePaths(Collections.singleton("/opt/lib"));
        manager.setAllowedNativeLibraries(Collections.singleton("allowed"));
        // The lambda reads the field each time it is asked and hands out a clone.
        manager.setCallStackProvider(() -> stack.clone());
        manager.setMosJvm(new MosJvmSecure() {
            public boolean pathcheck(long context, long dsoContext, String path, boolean isWrite) {
                String root = isWrite ? "/sandbox/out" : "/sandbox";
                // The root must be followed by a separator, so /sandboxes does not count as lying
                // below /sandbox.
                return path.equals(root) || path.startsWith(root + "/");
            }
            public void writeToOutputStream(long context, long dsoContext, byte[] bytes, int offset, int length) {
            }
            public void writeToErrorStream(long context, long dsoContext, byte[] bytes, int offset, int length) {
            }
            public boolean chkinterrupt(long context, long dsoContext) {
                return false;
            }
        });
        return manager;
    }

    static void allowed(SecurityManager manager, Permission... permissions) {
        for (Permission permission : permissions) {
            manager.checkPermission(permission);
        }
    }

    static void denied(SecurityManager manager, Permission... permissions) {
        for (Permission permission : permissions) {
            assertThrows(SecurityException.class, () -> manager.checkPermission(permission), permission.toString());
        }
    }

    static FilePermission read(String path) {
        return new FilePermission(path, "read");
    }

    static FilePermission write(String path) {
        return new FilePermission(path, "write");
    }

    @Test
    void readsOnlyWhereHostOrReadablePathsAllow() {
        // Without restrictions, or with only NoWrite, any read is allowed.
        allowed(manager(), read("/etc/passwd"));
        allowed(manager(NoWrite), read("/etc/passwd"));
        for (MoselRestriction restriction : new MoselRestriction[] {NoRead, WDOnly, NoTmp}) {
            InjectableMoselRestrictionsManager manager = manager(restriction);
            // Each of these passes the host's check or the readable paths. A path with '..' is
            // resolved first, so /etc/../sandbox/a counts as below /sandbox.
            allowed(manager, read("/sandbox/a"), read("/sandbox/-"), read("/opt/lib"), read("/opt/lib/x.jar"),
                    read("/sandbo%78/a"), read("/etc/../sandbox/a"));
            // /opt/library is refused because /opt/lib matches only up to a separator, and
            // readlink is refused like a read outside the roots.
            denied(manager, read("/etc/passwd"), read("/opt/library"), new FilePermission("/etc", "readlink"));
        }
        MoselFileAccessDeniedException e = assertThrows(MoselFileAccessDeniedException.class,
                () -> manager(NoRead).checkPermission(read("/etc/x%41")));
        // When a second form of the path is also checked, the message names both forms.
        assertEquals("Access to path '/etc/x%41' denied by Mosel restrictions (also tried '/etc/xA')", e.getMessage());
    }

    @Test
    void writesOnlyWhereHostAllows() {
        allowed(manager(NoRead), write("/etc/passwd"));
        for (MoselRestriction restriction : new MoselRestriction[] {NoWrite, WDOnly, NoTmp}) {
            InjectableMoselRestrictionsManager manager = manager(restriction);
            // Deletion is checked against the host's write root, like writing.
            allowed(manager, write("/sandbox/out/f"), new FilePermission("/sandbox/out/f", "delete"));
            denied(manager, write("/sandbox/a"), new FilePermission("/sandbox/a", "delete"));
        }
        // With several actions each one is checked, so read,write passes only where both would.
        allowed(manager(NoWrite), new FilePermission("/sandbox/out/*", "read,write"));
        denied(manager(NoWrite), new FilePermission("/sandbox/a", "read,write"));
    }

    @Test
    void allFilesAndExecution() {
        FilePermission readAll = read("<<ALL FILES>>");
        FilePermission writeAll = write("<<ALL FILES>>");
        FilePermission execAll = new FilePermission("<<ALL FILES>>", "execute");
        FilePermission exec = new FilePermission("/bin/ls", "execute");
        // <<ALL FILES>> is refused for each action that a restriction covers: write under NoWrite,
        // read under NoRead, both under WDOnly, and execute under NoExec.
        allowed(manager(), readAll, writeAll, execAll, exec);
        allowed(manager(NoWrite), readAll, execAll, exec);
        denied(manager(NoWrite), writeAll);
        allowed(manager(NoRead), writeAll);
        denied(manager(NoRead), readAll);
        denied(manager(WDOnly), readAll, writeAll);
        denied(manager(NoExec), execAll, exec);
        allowed(manager(NoExec), readAll, writeAll);
    }

    @Test
    void runtimePermissions() {
        RuntimePermission exit = new RuntimePermission("exitVM.0");
        RuntimePermission home = new RuntimePermission("getenv.HOME");
        RuntimePermission display = new RuntimePermission("getenv.DISPLAY");
        RuntimePermission library = new RuntimePermission("loadLibrary.other");
        RuntimePermission allowedLibrary = new RuntimePermission("loadLibrary.allowed");
        RuntimePermission setSecurityManager = new RuntimePermission("setSecurityManager");
        RuntimePermission systemPackage = new RuntimePermission("defineClassInPackage.java.lang");
        RuntimePermission otherPackage = new RuntimePermission("defineClassInPackage.org.example");
        RuntimePermission unknown = new RuntimePermission("unknown");
        // Exiting the JVM is refused even without restrictions.
        denied(manager(), exit);
        allowed(manager(), home, library, setSecurityManager, systemPackage, unknown,
                new RuntimePermission("getClassLoader"));
        // FAC refuses reading the HOME variable but not DISPLAY.
        denied(manager(FAC), home);
        allowed(manager(FAC), display);
        allowed(manager(NoRead), home, library);
        // NoExec refuses libraries outside the allowed set and privileged runtime targets, unknown
        // names included, while defining classes outside java packages and getClassLoader stay
        // allowed.
        denied(manager(NoExec), library);
        allowed(manager(NoExec), allowedLibrary, otherPackage, new RuntimePermission("getClassLoader"));
        denied(manager(NoExec), setSecurityManager, systemPackage, unknown, new RuntimePermission("preferences"));
    }

    @Test
    void serializationStackRule() {
        RuntimePermission reflectionFactory = new RuntimePermission("reflectionFactoryAccess");
        // Under NoRead the permission passes for the full serialization stack and for the
        // sun.reflect variant through AccessController. It is refused for a shortened stack or a
        // foreign caller, and it always passes unrestricted.
        allowed(manager(NoRead), reflectionFactory);
        stack = new String[] {SERIALIZATION_STACK[0], "jdk.internal.reflect.ReflectionFactory", "java.io.ObjectStreamClass"};
        denied(manager(NoRead), reflectionFactory);
        stack = new String[] {SERIALIZATION_STACK[0], "sun.reflect.ReflectionFactory", "java.security.AccessController", "java.io.ObjectStreamClass"};
        allowed(manager(NoRead), reflectionFactory);
        stack = new String[] {"org.example.Attacker"};
        denied(manager(NoRead), reflectionFactory);
        allowed(manager(), reflectionFactory);
    }

    @Test
    void databaseNetworkAndDesktop() {
        SQLPermission database = new SQLPermission("setLog");
        Permission[] restrictedOnly = {
                new SocketPermission("localhost:80", "connect"),
                new NetPermission("setDefaultAuthenticator"),
                new AWTPermission("accessClipboard"),
                new AudioPermission("play"),
                new PrivateCredentialPermission("javax.security.auth.x500.X500PrivateCredential * \"*\"", "read"),
                new SecurityPermission("setPolicy"),
                new OtherPermission()};
        // Without restrictions these all pass. NoRead still allows getProperty and
        // getProxySelector but refuses the restrictedOnly set, and NoDB or FAC refuses the SQL
        // permission.
        allowed(manager(), database);
        allowed(manager(), restrictedOnly);
        allowed(manager(NoRead), database, new SecurityPermission("getProperty.x"), new NetPermission("getProxySelector"));
        denied(manager(NoDB), database);
        denied(manager(FAC), database);
        denied(manager(NoRead), restrictedOnly);
    }

    @Test
    void nextSecurityManagerIsAskedFirst() {
        InjectableMoselRestrictionsManager manager = manager();
        // A throwing next manager decides before the Mosel rules, even for a permission those
        // rules allow.
        manager.setNextSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
                throw new SecurityException("next");
            }
        });
        Executable check = () -> manager.checkPermission(new RuntimePermission("getClassLoader"));
        assertEquals("next", assertThrows(SecurityException.class, check).getMessage());
    }
}
