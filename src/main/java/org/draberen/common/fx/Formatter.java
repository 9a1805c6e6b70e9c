/*
 * Factories of TextFormatters that filter each edit: a regex strips unwanted characters from the
 * inserted text, and the caret and anchor move back by the number of characters removed.
 */
package org.draberen.common.fx;

import java.util.function.Function;
import java.util.regex.Pattern;

import javafx.scene.control.TextFormatter;

import org.apache.commons.lang3.StringUtils;

public class Formatter {
    /**
     * 数字と'.'に反応
     */
    public static TextFormatter<String> number() {
        // Removes a '.' from the input when the text kept around the change already has one or the
        // input has more than one, so at most one decimal point exists.
        return trim("[^\\d.]+", (c) -> {
            String newV = c.getText();
            String kept = c.getControlText().substring(0, c.getRangeStart()) + c.getControlText().substring(c.getRangeEnd());
            if (kept.contains(".") || StringUtils.countMatches(newV, ".") > 1) {
                newV = newV.replace(".", "");
            }
            return newV;
        });
    }

    /**
     * 数字のみに反応
     */
    public static TextFormatter<String> integer() {
        // \D+ drops every non-digit, so pasting "1a2" inserts "12".
        return trim("\\D+");
    }

    /**
     * パスに使用できないもの
     */
    public static TextFormatter<String> filePath() {
        // Strips * ? " < > | but keeps the separators \ / and :, which fileName strips as well.
        return trim("[*?\"<>|]+");
    }

    /**
     * ファイル名に使用できないもの
     */
    public static TextFormatter<String> fileName() {
        return trim("[\\\\/:*?\"<>|]+");
    }

    /**
     * 正規表現で該当する場合削除する
     */
    public static TextFormatter<String> trim(String r, Function<TextFormatter.Change, String> map) {
        return new TextFormatter<>((c) -> {
            String text = map.apply(c);
            String trimed = Pattern.compile(r).matcher(text).replaceAll("");
            int diff = c.getText().length() - trimed.length();
            // Example: typing "a" at caret 3 with integer() inserts nothing, so diff is 1 and
            // anchor and caret go from 4 back to 3. The shift is skipped when the anchor is 0.
            if (diff != 0 && c.getAnchor() != 0) {
                c.setAnchor(c.getAnchor() - diff);
                c.setCaretPosition(c.getCaretPosition() - diff);
            }
            c.setText(trimed);
            return c;
        });
    }

    public static TextFormatter<String> trim(String r) {
        return trim(r, TextFormatter.Change::getText);
    }
}
