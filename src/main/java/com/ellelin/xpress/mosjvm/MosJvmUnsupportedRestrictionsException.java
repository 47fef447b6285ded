/*
 * Checked exception whose only content is the given reason message.
 */
package com.ellelin.xpress.mosjvm;

public class MosJvmUnsupportedRestrictionsException extends Exception {
    public MosJvmUnsupportedRestrictionsException(String reason) {
        super(reason);
    }
}
