/*
 * Unchecked exception that carries only a message text, so callers need not declare it.
 */
package org.draberen.common.exception;

/**
 * 引数が目的を果たすために適切でない場合に使う
 */
public class IllegalValueException extends RuntimeException {
    public IllegalValueException(String text) {
        super(text);
    }
}
