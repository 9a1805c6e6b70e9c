package org.draberen.common.exception;

/**
 * 処理を行った結果、終了すべきである場合に使う
 * このクラスではなにも実装しない
 */
public class ExitException extends Exception {
}
