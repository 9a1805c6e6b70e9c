/*
 * Names four choices for what to do when an update finds nothing changed.
 */
package org.draberen.common.db;

/**
 * 変更が無い場合の動作を表す列挙型です。
 */
public enum NoChangeThen {
    update,
    nothing,
    writeLog,
    throwException
}
