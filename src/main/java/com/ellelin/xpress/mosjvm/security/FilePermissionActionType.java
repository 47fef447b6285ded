/*
 * Maps the comma-separated action string of a FilePermission to a list of action constants, one
 * per token, and rejects any unknown token with IllegalArgumentException.
 */
package com.ellelin.xpress.mosjvm.security;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public enum FilePermissionActionType {
    READ, READLINK, WRITE, DELETE, EXECUTE;

    public static FilePermissionActionType fromActionString(String action) {
        switch (action) {
            case "read": return READ;
            case "write": return WRITE;
            case "execute": return EXECUTE;
            case "delete": return DELETE;
            case "readlink": return READLINK;
            default: throw new IllegalArgumentException("Unrecognized action string: " + action);
        }
    }

    public static List<FilePermissionActionType> fromActionsString(String actions) {
        String[] split = actions.split(",");
        List<FilePermissionActionType> types = new ArrayList<>(split.length);
        for (String action : split) {
            // Empty tokens are skipped, so "" yields an empty list and "read,,write" yields [READ,
            // WRITE]; tokens must match exactly, so "Read" throws.
            if (!action.isEmpty())
                types.add(fromActionString(action));
        }
        return Collections.unmodifiableList(types);
    }
}
