/*
 * Collects input-check errors as items and hands them back by index. Each get re-sorts the list so
 * that items whose savable flag is false come before those where it is true. List.sort is stable,
 * so items keep their add order within each group.
 */
package org.draberen.common;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * モデルの入力チェックエラーのリストを溜めておくためのクラスです。
 * リストの要素の順番は追加順ですが、保存可能エラーが後ろになるように並び替えられます。
 */
public class InputErrors {

    private final List<Item> items = new ArrayList<>();

    /** リストに要素を追加します */
    public void add(final String errorDetail, final String copyText, final boolean savable) {
        items.add(new Item(errorDetail, copyText, savable));
    }

    /** 保存可能エラーが後ろになるようにリストを並び替え、リストからitemを取得します */
    public Item get(final int index) {
        // The sort runs on every call because add may append a non-savable item after an earlier
        // get, so an index taken before an add can point at a different item afterwards.
        sort();
        return items.get(index);
    }

    /** 保存可能エラーが後ろになるようにリストを並び替えます */
    private void sort() {
        items.sort(Comparator.comparing(v -> v.savable));
    }

    public boolean isNothing() {
        return items.isEmpty();
    }

    /**
     * 入力チェックエラーのデータオブジェクトです。
     */
    public static class Item {
        public final String text;
        public final String copyText;
        public final boolean savable;

        /**
         * @param errorDetail エラーの詳細メッセージ
         * @param copyText    コピー用のテキスト
         * @param savable     エラーがあっても保存可能かどうかの判定
         */
        public Item(final String errorDetail, final String copyText, final boolean savable) {
            this.text = errorDetail;
            this.copyText = copyText;
            this.savable = savable;
        }

    }
}
