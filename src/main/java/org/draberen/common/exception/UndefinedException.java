/*
 * Unchecked exception that carries only a message text, so callers need not declare it.
 */
package org.draberen.common.exception;

/**
 * プログラムの構造が矛盾している場合に使う
 */
public class UndefinedException extends RuntimeException {
    public UndefinedException(String text) {
        super(text);
    }
}
