/*
 * A multi-select drop-down built on a MenuButton: its CheckMenuItems are the choices, and its text
 * shows the checked choices joined by ", ". Choices are unique by text, and adding an existing one
 * returns the existing item. User clicks go through each item's action handler, which honors the
 * editable flag and reports changes to registered listeners as (unchecked items, checked items).
 * The check and clear methods only update the title, while clearAndCheck and the input menu can
 * also notify listeners. Once a comparator is set, each insertion re-sorts all items.
 */
package org.draberen.common.fx;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.stage.Stage;

import org.draberen.common.Utils;
import org.draberen.common.exception.IllegalValueException;

/**
 * 扱いやすい独自のMenuButton
 *
 */
public class CheckComboMenu {
    /**
     * これはメインのノード
     */
    public final MenuButton control;

    public CheckComboMenu(MenuButton control) {
        this.control = control;
    }

    /**
     * Itemsの特定位置に追加
     *
     * @param index MenuItemsの位置指定
     * @param item
     */
    public CheckMenuItem add(int index, String item) {
        // Duplicates are refused by text: the existing item is returned where it already is, and
        // index is ignored.
        if (getValues().contains(item)) {
            return get(item);
        } else {
            CheckMenuItem menuItem = new CheckMenuItem(item);
            menuItem.setOnAction(evt -> {
                // editable starts false, so until setEditable(true) each click is undone by
                // flipping the selection back, with no title change and no event.
                if (editable) {
                    resetTitle();
                    if (menuItem.isSelected()) {
                        // A click reports one item: checking gives ([], [item]) and unchecking
                        // gives ([item], []).
                        runSelectionChanged(new ArrayList<>(), List.of(item));
                    } else {
                        runSelectionChanged(List.of(item), new ArrayList<>());
                    }
                } else {
                    menuItem.setSelected(!menuItem.isSelected());
                }
            });
            control.getItems().add(index, menuItem);
            // With a comparator set, the list is re-sorted right after insertion, so the item may
            // not end up at index.
            if (comparator != null) {sort();}
            return menuItem;
        }
    }

    /**
     * Itemsの最後に追加
     *
     * @param item
     */
    public CheckMenuItem add(String item) {
        return add(control.getItems().size(), item);
    }

    public void addAll(String... items) {
        for (String str : items) {add(str);}
    }

    public void addAll(Collection<String> items) {
        for (String str : items) {add(str);}
    }

    /**
     * Itemsをクリアする
     */
    public void clearItems() {
        control.getItems().clear();
        // Removes plain menu items as well as choices and blanks the title, without firing events.
        control.setText("");
    }

    /**
     * MenuTitleを決める
     */
    private void resetTitle() {
        // Titleに選択された内容を入れる
        control.setText(String.join(", ", getSelectedValues()));
    }

    /**
     * 保持しているアイテムをMenuItemから取り出す
     *
     * @return List<CheckMenuItem>
     */
    private List<CheckMenuItem> getItems() {
        List<CheckMenuItem> results = new ArrayList<>();
        // Plain MenuItems added via addMenuItem or addInputMenu are skipped, so they never count
        // as choices or appear in the title.
        for (MenuItem item : control.getItems()) {if (item instanceof CheckMenuItem i) {results.add(i);}}
        return results;
    }

    /**
     * 保持しているアイテムのテキストを持ってくる
     *
     * @return List<String>
     */
    private List<String> getValues() {
        return getItems().stream().map(MenuItem::getText).toList();
    }

    /**
     * 選択されているアイテムのテキストを持ってくる
     *
     * @return List<String>
     */
    public List<String> getSelectedValues() {
        List<String> results = new ArrayList<>();
        for (CheckMenuItem item : getItems()) {if (item.isSelected()) {results.add(item.getText());}}
        return results;
    }

    /**
     * 文字列からMenuItemを探して返す
     *
     * @param item 探すアイテムのテキスト
     * @return CheckMenuItem
     */
    private CheckMenuItem get(String item) {
        // Matches the text exactly, case-sensitive, and throws IllegalValueException when no
        // choice has it.
        return (CheckMenuItem) control.getItems().stream()
                .filter((i) -> (i instanceof CheckMenuItem) && i.getText().equals(item))
                .findFirst().orElseThrow(() -> new IllegalValueException("'" + item + "' はリストにありません。"));
    }

    /**
     * アイテムをチェックする
     *
     * @param check trueの場合はリストに無ければ追加してチェック、falseの場合はリストにあるアイテムをチェック
     * @param item  チェックするアイテム
     */
    public void check(boolean check, String item) {
        checkOnly(check, item);
        resetTitle();
    }

    /**
     * アイテムのリストをチェックする
     *
     * @param check trueの場合はリストに無ければ追加してチェック、falseの場合はリストにあるアイテムをチェック
     * @param items チェックするアイテムのリスト
     */
    public void checkAll(boolean check, Collection<String> items) {
        // A null collection does nothing and leaves the title untouched.
        if (items == null) {return;}
        for (String item : items) {checkOnly(check, item);}
        resetTitle();
    }

    /**
     * タイトルを更新せずにアイテムをチェックする
     *
     * @param check trueの場合はリストに無ければ追加してチェック、falseの場合はリストにあるアイテムをチェック
     * @param item  チェックするアイテム
     */
    private void checkOnly(boolean check, String item) {
        // true adds the choice if missing and then checks it; false checks an existing choice and
        // throws IllegalValueException if it is absent. Neither path ever unchecks.
        if (check) {
            add(item).setSelected(true);
        } else {
            get(item).setSelected(true);
        }
    }

    /**
     * すべてのチェックを解除する
     */
    public void clear() {
        // Unchecks every choice and refreshes the title but fires no event.
        for (CheckMenuItem noCheck : getItems()) {noCheck.setSelected(false);}
        resetTitle();
    }

    /**
     * コンボ内アイテムの「アイテム」に一致するものを解除する
     *
     * @param item 解除したいアイテム
     */
    public void clear(String item) {
        // Only the first choice with matching text is unchecked; an unknown item is silently
        // ignored and the title stays as it was.
        for (CheckMenuItem check : getItems()) {
            if (check.getText().equals(item)) {
                check.setSelected(false);
                resetTitle();
                return;
            }
        }
    }

    /**
     * 「引数のチェック対象」だけチェックして他のチェックをはずす(引数がnullや空の場合はすべてのチェックをはずす)
     *
     * @param checkOnly true:リストに無いチェック対象は追加してチェック, false:リストにあるチェック対象のみチェック
     * @param eventTrue true:イベント発行
     * @param checkAs   「チェック対象」に設定するアイテムのリスト
     *                  イベントには(チェック解除されたアイテムの一覧, チェックが追加されたアイテムの一覧)を渡す
     */
    public void clearAndCheck(boolean checkOnly, boolean eventTrue, Collection<String> checkAs) {
        List<String> removed = new ArrayList<>();
        List<String> added = new ArrayList<>();
        // Snapshot taken before any change, so every later test compares against the selection as
        // it was on entry.
        List<String> checked = getSelectedValues();
        for (String item : checked) {
            // When checkAs is null, every checked choice is unchecked and reported as removed.
            if (checkAs == null || !checkAs.contains(item)) {
                removed.add(item);
                get(item).setSelected(false);
            }
        }
        if (checkAs != null) {
            // Example: with [A, B] checked and checkAs [B, C], checkOnly true unchecks A, leaves B
            // alone, adds C if missing and checks it, and the event gets ([A], [C]). With
            // checkOnly false and C not a choice, the event gets ([A], []).
            for (String item : checkAs) {
                // Items already checked are neither re-added nor reported; only differences go to
                // the event. Without checkOnly, an item not in the list is skipped.
                if (!checked.contains(item) && (checkOnly || getValues().contains(item))) {
                    added.add(item);
                    checkOnly(checkOnly, item);
                }
            }
        }
        resetTitle();
        if (eventTrue) {
            runSelectionChanged(removed, added);
        }
    }

    /**
     * Same as the three-argument version but never fires selection events.
     */
    public void clearAndCheck(boolean checkOnly, Collection<String> checkAs) {
        clearAndCheck(checkOnly, false, checkAs);
    }

    /* ソート機能 */
    private Comparator<MenuItem> comparator;

    public void setComparator(Comparator<MenuItem> comp) {
        comparator = comp;
        // Items are re-sorted at once, and again after each later add or addMenuItem.
        sort();
    }

    private void sort() {
        // コンボの選択肢を並べ替え
        List<MenuItem> sorted = control.getItems().stream().sorted(comparator).toList();
        // The items are replaced by the sorted copy; each item object keeps its own checked state
        // through the move.
        control.getItems().clear();
        control.getItems().addAll(sorted);
    }

    /**
     * Since false orders before true, CheckMenuItems come first and plain items after them, each
     * group ordered by text passed through Utils.nvl.
     */
    public void sortNaturalOrder() {
        // コンボの選択肢を自然順で並び替え
        setComparator(Comparator.comparing((MenuItem item) -> !(item instanceof CheckMenuItem))
                .thenComparing((item) -> Utils.nvl(item.getText())));
    }

    /* MenuItem機能 */

    /**
     * 指定位置に通常のメニューアイテムを追加
     *
     * @param menu MenuItem
     */
    public void addMenuItem(int index, MenuItem menu) {
        control.getItems().add(index, menu);
        if (comparator != null) {sort();}
    }

    /**
     * 最後に通常のメニューアイテムを追加
     *
     * @param menu MenuItem
     */
    public void addMenuItem(MenuItem menu) {
        addMenuItem(control.getItems().size(), menu);
    }

    /**
     * 入力したアイテムを追加するメニューを追加する
     *
     * @param title           メニューのテキスト
     * @param messageTitle    入力窓のタイトル
     * @param parent          親Stage
     * @param add             追加されたときに実行
     */
    public void addInputMenu(String title, String messageTitle, Stage parent, Consumer<String> add) {
        // Appended straight to the item list, so no re-sort happens even when a comparator is set.
        control.getItems().add(FxUtils.newMenuItem(title, () -> {
            try {
                // When the menu is not editable, choosing this entry does nothing.
                if (!editable) {return;}
                Optional<String> addItemStr = InputBox.show(messageTitle, "", parent);
                if (addItemStr.isEmpty()) {return;}
                // The callback runs before the choice is added; if it throws, nothing is added and
                // the error is shown through Message against parent.
                add.accept(addItemStr.get());
                // 選択リストに追加する
                add(addItemStr.get());
                // チェック直して流す
                check(false, addItemStr.get());
                // Just before this, the entered text was added as a choice if missing and checked
                // via check(false, ...), which also refreshed the title. Listeners get ([],
                // [text]) even when that choice already existed and was checked.
                runSelectionChanged(new ArrayList<>(), List.of(addItemStr.get()));
            } catch (Exception e) {
                new Message(parent).error(e);
            }
        }));
    }


    /* 選択の変化を流す */
    /**
     * チェックが変わったときのイベント{@link BiConsumer}のリスト
     */
    private final List<BiConsumer<List<String>, List<String>>> selectionChanged = new ArrayList<>();

    public void addSelectionChanged(BiConsumer<List<String>, List<String>> run) {
        selectionChanged.add(run);
    }

    private void runSelectionChanged(List<String> remove, List<String> add) {
        // Listeners run in registration order, and each receives the same two lists.
        for (BiConsumer<List<String>, List<String>> run : selectionChanged) {
            run.accept(remove, add);
        }
    }


    private boolean editable;

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public boolean getEditable() {
        return editable;
    }

    public boolean isEmpty() {
        // True when no choice is checked, even if choices exist.
        return getItems().stream().noneMatch(CheckMenuItem::isSelected);
    }

    public void copyToClipboard() {
        // Copies the same text the title shows; throws IllegalValueException when nothing is
        // checked.
        if (!isEmpty()) {
            Utils.copyToClipboard(String.join(", ", getSelectedValues()));
        } else {
            throw new IllegalValueException("値がありません。");
        }
    }

}
