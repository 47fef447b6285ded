/*
 * Names the three kinds of method a search can target, each tied to a fixed integer code.
 */
package com.ellelin.xpress.mosjvm;

/**
 * Enum for type of method, e.g. static, instance, constructor.
 */
public enum MosJvmMethodType {
    STATIC(1),
    INSTANCE(2),
    CONSTRUCTOR(3);

    private int code;
    MosJvmMethodType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Inverse of getCode: fromCode(2) yields INSTANCE, while any code outside 1 to 3 throws
     * IllegalArgumentException.
     */
    public static MosJvmMethodType fromCode(int code) {
        switch (code) {
            case 1: return STATIC;
            case 2: return INSTANCE;
            case 3: return CONSTRUCTOR;
            default: throw new IllegalArgumentException("Unrecognized code: "+code);
        }
    }
}
