/*
 * A SecurityException that carries the path reported as denied and every path form tried, and
 * builds its message from both.
 */
package com.ellelin.xpress.mosjvm.security;

import java.util.Collection;
import java.util.Collections;
import java.util.stream.Collectors;

/**
 * {@link SecurityException} indicating that access to a path has been denied by Mosel restrictions.
 */
public class MoselFileAccessDeniedException extends SecurityException {
    private final String pathRequested;
    private final Collection<String> pathsTried;

    public MoselFileAccessDeniedException(String pathRequested) {
        this.pathRequested = pathRequested;
        // A single attempt records the requested path as the only path tried.
        this.pathsTried = Collections.singletonList(pathRequested);
    }

    public MoselFileAccessDeniedException(String pathRequested, Collection<String> pathsTried) {
        this.pathRequested = pathRequested;
        this.pathsTried = pathsTried;
    }

    public String getPathRequested() {
        return pathRequested;
    }

    public Collection<String> getPathsTried() {
        return pathsTried;
    }

    @Override
    public String getMessage() {
        String message = "Access to path '" + pathRequested + "' denied by Mosel restrictions";
        // Lists the tried paths other than the requested one, deduplicated and sorted. For
        // example, requested "/a" with tried ["/a", "/b", "/b"] gives "... denied by Mosel
        // restrictions (also tried '/b')", and with only "/a" tried the suffix is omitted.
        String additionalPaths = pathsTried.stream()
                .filter(path -> !path.equals(pathRequested))
                .distinct()
                .sorted()
                .map(path -> "'" + path + "'")
                .collect(Collectors.joining(", "));
        if (!additionalPaths.isEmpty())
            return message + " (also tried " + additionalPaths + ")";
        return message;
    }
}
