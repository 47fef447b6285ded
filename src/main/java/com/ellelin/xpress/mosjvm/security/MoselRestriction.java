package com.ellelin.xpress.mosjvm.security;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Represents a Mosel restriction code.
 */
public enum MoselRestriction {
    /**
     * Restrict writing of files to those paths permitted by Mosel.
     */
    NoWrite        (0x0001),
    /**
     * Restrict reading of files to those paths permitted by Mosel.
     */
    NoRead         (0x0002),
    /**
     * Restrict running of executables. In addition, native library loading is
     * limited to the allowed libraries.
     */
    NoExec         (0x0004),
    /**
     * Restrict read and write access to those paths permitted by Mosel.
     */
    WDOnly         (0x0008),
    /**
     * Restrict read and write access to those paths permitted by Mosel.
     */
    NoTmp          (0x0010),
    /**
     * Restrict database access.
     */
    NoDB           (0x0020),
    /**
     * FAC restriction; also blocks database access and access to environment variables.
     *
     * @see #NoWrite
     * @see #NoRead
     * @see #NoExec
     * @see #WDOnly
     * @see #NoTmp
     * @see #NoDB
     */
    FAC           (0x0040);

    private final int code;

    MoselRestriction(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }


    /**
     * Parses security code, expected to be a bit-wise OR of the codes of the constants.
     */
    public static Set<MoselRestriction> parseCode(int code) {
        Set<MoselRestriction> set = new HashSet<>();
        for (MoselRestriction restriction : MoselRestriction.values()) {
            if ((code & restriction.code) != 0)
                set.add(restriction);
        }
        return Collections.unmodifiableSet(set);
    }
}
