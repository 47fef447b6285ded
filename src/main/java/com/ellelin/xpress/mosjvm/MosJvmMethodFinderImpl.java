package com.ellelin.xpress.mosjvm;

import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Queue;
import java.util.stream.Stream;

/**
 * Resolves a method or constructor by reflection from a search description, and remembers results
 * per distinct search so repeated lookups skip the scan.
 */
public class MosJvmMethodFinderImpl implements MosJvmMethodFinder {
    /**
     * Bounded cache of found methods so that we don't need to scan for them (reflectively) every time.
     */
    private Map<MosJvmMethodSearchImpl, MethodOrConstructor> cachedMethods = Collections.synchronizedMap(new LinkedHashMap<MosJvmMethodSearchImpl, MethodOrConstructor>() {
        // The map keeps insertion order, so a lookup does not refresh an entry. The oldest
        // inserted search is dropped once a 101st is added.
        @Override
        protected boolean removeEldestEntry(Map.Entry eldest) {
            // limit the number of entries on this LHM
            return size() > 100;
        }
    });

    @Override
    public MosJvmMethodSearch newMethodSearch() {
        return new MosJvmMethodSearchImpl();
    }

    /**
     * Each search also serves as its own cache key. Equality covers class, name, kind, argument
     * types and return type, but not the modifiable flag.
     */
    class MosJvmMethodSearchImpl implements MosJvmMethodSearch {
        private Class<?> classToInvoke;
        private MosJvmMethodType methodType = MosJvmMethodType.STATIC;
        private Class<?>[] argTypes;
        private Class<?> returnType;
        private String methodName;
        private boolean isModifiable = true;

        @Override
        public boolean equals(Object obj) {
            if (obj == null || !(obj instanceof MosJvmMethodSearchImpl)) return false;
            MosJvmMethodSearchImpl other = (MosJvmMethodSearchImpl) obj;
            // Arrays need Arrays.equals here, since two separately built arrays holding the same
            // types are otherwise unequal.
            return Objects.equals(classToInvoke, other.classToInvoke) &&
                    Objects.equals(methodName, other.methodName) &&
                    methodType == other.methodType &&
                    Arrays.equals(argTypes, other.argTypes) &&
                    Objects.equals(returnType, other.returnType);
        }

        @Override
        public int hashCode() {
            // The array is hashed separately because Objects.hash would use its identity hash and
            // break the equals contract.
            return Objects.hash(classToInvoke, methodType, returnType, methodName) ^
                    Arrays.hashCode(argTypes);
        }

        @Override
        public MosJvmMethodSearch setClass(Class<?> classToInvoke) {
            if (!isModifiable) {
                throw new IllegalStateException("Cannot modify after calling findMethod");
            }
            this.classToInvoke = classToInvoke;
            return this;
        }

        @Override
        public MosJvmMethodSearch setMethodType(MosJvmMethodType methodType) {
            if (!isModifiable) {
                throw new IllegalStateException("Cannot modify after calling findMethod");
            }
            this.methodType = methodType;
            return this;
        }

        @Override
        public MosJvmMethodSearch setName(String methodName) {
            if (!isModifiable) {
                throw new IllegalStateException("Cannot modify after calling findMethod");
            }
            this.methodName = methodName;
            return this;
        }

        @Override
        public MosJvmMethodSearch setReturnType(Class<?> returnType) {
            if (!isModifiable) {
                throw new IllegalStateException("Cannot modify after calling findMethod");
            }
            this.returnType = returnType;
            return this;
        }

        @Override
        public MosJvmMethodSearch setArgTypes(Class<?>... argTypes) {
            if (!isModifiable) {
                throw new IllegalStateException("Cannot modify after calling findMethod");
            }
            // The array is stored as given, not copied. It must not be changed afterwards, because
            // it feeds the cache key.
            this.argTypes = argTypes;
            return this;
        }

        /**
         * A null argument yields a null type, meaning unknown. Only the ranked phases accept that,
         * and only for reference parameters. Integer, Double and Boolean become int, double and
         * boolean so the exact lookup matches primitive parameters. Other wrappers such as Long
         * stay boxed. The modifiable check happens in setArgTypes.
         */
        @Override
        public MosJvmMethodSearch setArgs(Object... args) {
            Class[] argClasses = new Class[args.length];
            for (int i = 0; i < args.length; i++) {
                Class argClass;
                if (args[i] == null) {
                    argClass = null;
                } else {
                    argClass = args[i].getClass();
                    // need special handling to avoid defaulting to java.lang.Integer, etc.
                    if (argClass.equals(Integer.class)) {
                        argClass = int.class;
                    } else if (argClass.equals(Double.class)) {
                        argClass = double.class;
                    } else if (argClass.equals(Boolean.class)) {
                        argClass = boolean.class;
                    }
                }
                argClasses[i] = argClass;
            }
            return setArgTypes(argClasses);
        }

        @Override
        public MethodOrConstructor findMethod() throws MosJvmInvocationTargetNotFoundException {
            // Frozen before use as a map key so no setter can change its hash while it is cached.
            // It stays frozen even if the search fails.
            isModifiable = false;
            // Two threads can both miss and both search; putIfAbsent keeps the first result.
            // Failures throw and are not cached, so they are searched again on every call.
            MethodOrConstructor result = cachedMethods.get(this);
            if (result == null) {
                result = findMethodWithoutCache();
                cachedMethods.putIfAbsent(this, result);
            }
            return result;
        }

        // Find a suitable method in the class: first by exact signature,
        // then by the best applicable candidate.
        private MethodOrConstructor findMethodWithoutCache() throws MosJvmInvocationTargetNotFoundException {
            // If the class is public, its methods can be called directly.
            // Otherwise, collect the nearest public superclasses and interfaces instead.
            List<Class<?>> potentialClassesWithPublicMethods;
            // classToInvoke must be set. Methods of a non-public class cannot be invoked
            // reflectively through it, so public supertypes are used instead.
            if ((classToInvoke.getModifiers() & Modifier.PUBLIC) != 0) {
                potentialClassesWithPublicMethods = Collections.singletonList(classToInvoke);
            } else {
                // This is a breadth-first walk upward that stops at the first public type on each
                // path. A type reachable along two paths may appear twice, which only repeats
                // candidates.
                potentialClassesWithPublicMethods = new LinkedList<>();
                Queue<Class<?>> classList = new LinkedList<>();
                classList.add(classToInvoke);
                while (!classList.isEmpty()) {
                    Class<?> clazz = classList.remove();
                    if ((clazz.getModifiers() & Modifier.PUBLIC) != 0) {
                        potentialClassesWithPublicMethods.add(clazz);
                    } else {
                        // add superclass and interface classes to list
                        if (clazz.getSuperclass() != null) {
                            classList.add(clazz.getSuperclass());
                        }
                        classList.addAll(Arrays.asList(clazz.getInterfaces()));
                    }
                }
            }

            // Phase 0 looks for an exact signature match; later phases pick the best applicable candidate.
            // Only consider public methods.
            for (int match = 0; match <= 2; match++) {
                final int matchLevel = match; // need a constant for lambdas
                Stream<MethodOrConstructor> candidates = potentialClassesWithPublicMethods.stream().flatMap((clazz) -> {
                    // The exact lookup needs argTypes to be set. A null entry (unknown type)
                    // cannot be named to getMethod, so this phase yields nothing and ranking
                    // decides.
                    if (matchLevel == 0) {
                        // exact lookup needs every arg type to be known
                        if (Arrays.stream(argTypes).anyMatch(Objects::isNull)) {
                            return Stream.empty();
                        }
                        try {
                            if (methodType == MosJvmMethodType.CONSTRUCTOR) {
                                return Stream.of(MethodOrConstructor.wrap(clazz.getConstructor(argTypes)));
                            } else {
                                // getMethod also finds public members inherited from supertypes,
                                // so the kind and return-type filters below still apply.
                                return Stream.of(MethodOrConstructor.wrap(clazz.getMethod(methodName, argTypes)));
                            }
                        } catch (NoSuchMethodException err) {
                            return Stream.empty();
                        }
                    }
                    if (methodType == MosJvmMethodType.CONSTRUCTOR) {
                        return Arrays.stream(clazz.getConstructors()).map(MethodOrConstructor::wrap);
                    } else {
                        return Arrays.stream(clazz.getMethods()).map(MethodOrConstructor::wrap).filter(
                                it -> it.getName().equals(methodName));
                    }
                });

                candidates = candidates.filter((MethodOrConstructor mth) -> (mth.getModifiers() & Modifier.PUBLIC) != 0);
                // returnType must be non-null here, since canReturnAsType calls equals on it.
                // CONSTRUCTOR never reaches the switch.
                if (methodType != MosJvmMethodType.CONSTRUCTOR) {
                    switch (methodType) {
                        case STATIC:
                            candidates = candidates.filter((MethodOrConstructor mth) -> (mth.getModifiers() & Modifier.STATIC) != 0);
                            break;
                        case INSTANCE:
                            candidates = candidates.filter((MethodOrConstructor mth) -> (mth.getModifiers() & Modifier.STATIC) == 0);
                            break;
                    }

                    /*
                     * Now filter based on return type. If our expected return type is more specific,
                     * we won't accept it. Otherwise, ok.
                     */
                    candidates = candidates.filter((MethodOrConstructor mth) -> canReturnAsType(returnType, mth.getReturnType()));
                }

                // If the ranking ties, max keeps one of the equally ranked candidates and the
                // ambiguity is not reported.
                Optional<MethodOrConstructor> found;
                if (matchLevel == 0) {
                    found = candidates.findAny();
                } else {
                    /*
                     * From remaining candidates, keep those applicable to argTypes (possibly through varargs)
                     * and pick the one with the most exact type matches.
                     */
                    found = candidates.map(CandidateMethod::new).filter(candidate -> {
                        Class<?>[] params = candidate.mth.getParameterTypes();
                        // Fixed arity needs an equal argument count; varargs needs at least the
                        // fixed part. For f(String, int...), one argument or three both pass.
                        if (params.length != argTypes.length ||
                                candidate.mth.isVarArgs()) {
                            // vararg cases require more lenient options
                            if (!candidate.mth.isVarArgs()) {
                                return false;
                            } else {
                                // varargs: ensure we have at least the fully non-vararg arguments
                                if (argTypes.length < params.length - 1) {
                                    return false;
                                }
                            }
                        }
                        // decide whether the trailing args must be passed as varargs
                        candidate.isVarArgsMatch = candidate.mth.isVarArgs() &&
                                (argTypes.length != params.length ||
                                argTypes[argTypes.length - 1] == null ||
                                !(params[argTypes.length - 1].equals(argTypes[argTypes.length - 1])));

                        // Trailing args are spread only when the counts differ or the last arg
                        // type is not exactly the array type. For f(int...), (int[]) passes the
                        // array directly, while (int) or () is spread. The last-index access is
                        // safe because unequal counts short-circuit first.
                        for (int idx = 0; idx < argTypes.length; idx++) {
                            // trailing args of a varargs call are checked against the component type
                            Class<?> paramType;
                            if (candidate.isVarArgsMatch &&
                                    idx >= params.length - 1) {
                                paramType = params[params.length - 1].getComponentType();
                                if (!canPassAsArg(paramType, argTypes[idx])) {
                                    return false;
                                }
                                // Null types never count as exact, so a candidate cannot gain rank
                                // from unknown arguments.
                                if (argTypes[idx] != null && isExactTypeMatch(paramType, argTypes[idx])) {
                                    candidate.numExactVarArgTypeMatches++;
                                }
                            } else {
                                paramType = params[idx];
                                if (!canPassAsArg(paramType, argTypes[idx])) {
                                    return false;
                                }
                                if (argTypes[idx] != null && isExactTypeMatch(paramType, argTypes[idx])) {
                                    candidate.numExactArgTypeMatches++;
                                }
                            }
                        }
                        return true;
                    }).max(Comparator.naturalOrder()).map(candidate -> candidate.mth);
                }
                if (found.isPresent()) {
                    return found.get();
                }
            }

            /* Not found: report what was searched for. */
            StringBuilder reasonNotFound = new StringBuilder();
            switch (methodType) {
                case STATIC:
                    reasonNotFound.append("Static method '" + methodName + "'");
                    break;
                case INSTANCE:
                    reasonNotFound.append("Instance method '" + methodName + "'");
                    break;
                case CONSTRUCTOR:
                    reasonNotFound.append("Constructor");
                    break;
            }
            // Unknown argument types print as "?".
            reasonNotFound.append(" with parameter types (" + typesArrayToString(argTypes) + ")");
            if (methodType != MosJvmMethodType.CONSTRUCTOR) {
                reasonNotFound.append(" and return type " + typToString(returnType));
            }
            reasonNotFound.append(" not found in Java class '" + classToInvoke.getName() + "'");
            throw new MosJvmInvocationTargetNotFoundException(reasonNotFound.toString());
        }
    }

    /**
     * Ranks applicable candidates by exact fixed-position matches, then by exact varargs matches.
     * Varargs use is not compared, and a primitive equals its wrapper, so f(int) and f(Integer)
     * tie for an int argument.
     */
    static class CandidateMethod implements Comparable<CandidateMethod> {
        final MethodOrConstructor mth;
        boolean isVarArgsMatch;
        int numExactArgTypeMatches = 0;
        int numExactVarArgTypeMatches = 0;

        CandidateMethod(MethodOrConstructor mth) {
            this.mth = mth;
        }

        // compare # exact arg matches. If tie, compare # exact varargs matches. If tie, return 0.
        @Override
        public int compareTo(CandidateMethod other) {
            if (numExactArgTypeMatches < other.numExactArgTypeMatches) {
                return -1;
            } else if (numExactArgTypeMatches > other.numExactArgTypeMatches) {
                return 1;
            }
            if (numExactVarArgTypeMatches < other.numExactVarArgTypeMatches) {
                return -1;
            } else if (numExactVarArgTypeMatches > other.numExactVarArgTypeMatches) {
                return 1;
            }
            // tie
            return 0;
        }
    }

    /**
     * Null stands for an unknown argument type and prints as "?". Arrays recurse, giving for
     * example "int[][]".
     */
    private static String typToString(Class<?> typ) {
        if (typ == null) {
            return "?";
        }
        if (typ.isArray()) {
            return typToString(typ.getComponentType()) + "[]";
        }
        return typ.getName();
    }

    /**
     * typs must be non-null; an empty array gives "".
     */
    static String typesArrayToString(Class<?>[] typs) {
        StringBuilder result = new StringBuilder();
        for (Class<?> typ : typs) {
            if (result.length() > 0) {
                result.append(',');
            }
            result.append(typToString(typ));
        }
        return result.toString();
    }

    /**
     * @param expectedReturnType
     * @param candidateReturnType
     * @return true if candidate's return type can be assigned to expected return type. Void candidate can be assigned
     * nothing. Must be generalized (more abstract) or equal to be accepted.
     */
    static boolean canReturnAsType(Class<?> expectedReturnType, Class<?> candidateReturnType) {
        // Accepts a candidate when its return type is assignable to the expected one, boxing
        // included. Expected Object accepts String or int; expected String rejects Object. void
        // matches only void. expectedReturnType must be non-null.
        if (candidateReturnType.equals(expectedReturnType)) {
            return true; // done
        } else if (candidateReturnType.equals(void.class) ||
                expectedReturnType.equals(void.class)) {
            // must have a return type match
            return false;
        } else {
            return canPassAsArg(expectedReturnType, candidateReturnType);
        }
    }

    /**
     * @param typ1 expected type
     * @param typ2 actual type, or null if unknown
     * @return true if it is valid to pass an arg of type typ2 to an expected param of type typ1, false otherwise.
     * A primitive type and its boxed type are accepted for each other.
     */
    static boolean canPassAsArg(Class<?> typ1, Class<?> typ2) {
        // typ1 must be non-null. Only assignment and one boxing step are allowed, with no
        // primitive widening: int passes to int, Integer, Number or Object, but not to long.
        if (typ2 == null) {
            // null can be passed to any non-primitive type
            return !typ1.isPrimitive();
        } else if (typ1.isAssignableFrom(typ2)) {
            return true;
        } else if (typ2.isPrimitive() &&
                typ1.isAssignableFrom(getBoxedType(typ2))) {
            return true;
        } else if (typ1.isPrimitive() && typ2.equals(getBoxedType(typ1))) {
            return true;
        }
        return false;
    }

    /**
     * @param typ a type
     * @return the wrapper class of a primitive type, Object.class otherwise.
     */
    static Class<?> getBoxedType(Class<?> typ) {
        // Only the eight primitives map to wrappers; void falls through to Object like any
        // reference type.
        if (typ.equals(int.class)) {
            return Integer.class;
        } else if (typ.equals(double.class)) {
            return Double.class;
        } else if (typ.equals(boolean.class)) {
            return Boolean.class;
        } else if (typ.equals(long.class)) {
            return Long.class;
        } else if (typ.equals(short.class)) {
            return Short.class;
        } else if (typ.equals(byte.class)) {
            return Byte.class;
        } else if (typ.equals(float.class)) {
            return Float.class;
        } else if (typ.equals(char.class)) {
            return Character.class;
        } else {
            return Object.class;
        }
    }

    /**
     * @param typ1 expected type
     * @param typ2 actual type
     * @return true if both types are the same, treating a primitive type and its boxed type as the same.
     */
    static boolean isExactTypeMatch(Class<?> typ1, Class<?> typ2) {
        // Used only for ranking: int matches int and Integer, but not long or Number.
        if (typ1.equals(typ2)) {
            return true;
        } else if (typ1.isPrimitive() || typ2.isPrimitive()) {
            if (typ1.isPrimitive()) {
                return typ2.equals(getBoxedType(typ1));
            } else {
                return typ1.equals(getBoxedType(typ2));
            }
        } else {
            return false;
        }
    }
}
