package org.draberen.common.fx;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

import org.apache.commons.lang3.Range;
import org.draberen.common.Utils;
import org.draberen.common.db.DbTable;
import org.draberen.common.db.NoChangeThen;
import org.draberen.common.exception.IllegalValueException;
import org.draberen.common.exception.UndefinedException;
import org.draberen.common.throwable.ThrowableFunction;

public abstract class VBoxTable<D extends DbTable, R extends VBoxTableRow<D>> {

    /**
     * VBox テーブルに表示される row インスタンスのリスト。
     */
    public final List<R> rows = new ArrayList<>();

    /**
     * 一度に AddRow するインスタンス数。
     */
    private int limit = 0;

    /**
     * 現在の読込インスタンス数。
     */
    private int offset = 0;

    /**
     * スクロール位置を確認する Timeline イベント。
     */
    private Timeline checkScrollTimer;

    /**
     * row インスタンスを追加する Timeline イベント。
     */
    private Timeline addRowTimer;

    /**
     * row インスタンスの元データとなる values のリスト。
     */
    public List<D> initData;

    /**
     * row インスタンスを保持する。
     */
    private VBox rowVBox;

    /**
     * rowVBox の親となるペイン。
     */
    private ScrollPane scrollPane;

    /**
     * row インスタンスを新規作成する際に使用するコンストラクター。
     */
    private Supplier<R> rowConstructor = () -> {throw new UndefinedException("setTableProperties メソッドを実行してください。");};

    /**
     * selectAll 時の where 句。
     */
    private D where;

    /**
     * selectAll 時の order 句。
     */
    private String order;

    /**
     * initData 読込完了後ソートに使用する。
     */
    private Comparator<D> comparator;

    /**
     * selectAll 後に initData に適用するフィルター関数のリスト。
     */
    private final List<ThrowableFunction<D, Boolean>> filters = new ArrayList<>();

    /**
     * endOverEvent での実行内容。
     * 読込が終了した時点で未表示のデータが残っている場合に一回だけ実行されます。
     */
    public Runnable endOverEvent = () -> { };
    private boolean endOverEventTerminate = false;

    /**
     * データ追加開始時のイベント。
     */
    public Runnable addRowEvent = () -> {};

    /**
     * 削除されたデータのリスト。
     * 保存時に DELETE 文を実行するために利用する。
     */
    public final List<D> deletedData = new ArrayList<>();

    /**
     * このテーブルに指定されたプロパティを割り当てます。
     * @param rowVBox row インスタンスを保持する。
     * @param scrollPane rowVBox の親となるペイン。
     * @param rowConstructor row インスタンスを新規作成する際に使用するコンストラクター。
     */
    public void setTableProperties(VBox rowVBox, ScrollPane scrollPane, Supplier<R> rowConstructor) {
        this.rowVBox = rowVBox;
        this.scrollPane = scrollPane;
        this.rowConstructor = rowConstructor;
        rowVBox.getChildren().clear();
    }

    /**
     * このテーブルの D クラスを返します。
     * @return D クラスです。
     */
    protected abstract Class<D> getTableClass();

    /**
     * 指定された where 句を割り当てます。
     * @param where 割り当てる where 句のインスタンスです。
     */
    public void setWhere(D where) { this.where = where; }

    /**
     * 指定された order 句を割り当てます。
     * @param order 割り当てる order 句の文字列です。
     */
    public void setOrderBy(String order) { this.order = order; }

    /**
     * 指定されたフィルター関数で where の条件に合致しないレコードを除外します。
     * @param filter 条件式です。
     */
    public void addFilter(ThrowableFunction<D, Boolean> filter) {
        filters.add(filter);
    }

    /**
     * 指定された比較関数で where の条件を合致したレコードをソートします。
     * @param comparator 比較関数です。
     */
    public void setComparator(Comparator<D> comparator) { this.comparator = comparator; }

    /**
     * where のフィールドの値を複製します。
     * プリミティブ型は単純に複製されますが、それ以外の型は複製されません。
     * @return 複製された where 句インスタンスです。
     */
    public D getWhereClone() {
        if (where == null) {
            throw new UndefinedException(Utils.getClassName() + " の where がセットされていません。");
        }

        D whereClone = where.getFieldsClone(getTableClass());
        whereClone.setFormulaFrom(where);
        return whereClone;
    }

    /**
     * where のフィールドの値を複製し、指定された処理を実行します。
     * プリミティブ型は単純に複製されますが、それ以外の型は複製されません。
     * @param whereProcess 実行する処理です。
     * @return 複製された where 句インスタンスです。
     */
    public D getWhereClone(Consumer<D> whereProcess) {
        D where = getWhereClone();
        whereProcess.accept(where);
        return where;
    }

    /**
     * データベースからデータを読み込みます。
     * @param con DB 接続(Connection)です。
     * @param async true の場合は非同期で読込を行います。
     * @throws SQLException SQL 抽出時の例外です
     * @throws IllegalAccessException フィールドの読み取りエラーの例外です
     * @throws IOException AddRow におけるファイル読み込みエラーの例外です
     */
    public void selectAll(Connection con, boolean async) throws SQLException, IllegalAccessException, IOException {
        // Each load starts again at the range start.
        offset = start - 1;
        if (order == null) {
            initData = getWhereClone().selectAll(con, getTableClass());
        } else {
            initData = getWhereClone().selectAll(con, getTableClass(), order);
        }

        // filters まわし
        for (ThrowableFunction<D, Boolean> filter : filters) {
            // Filters run in the order they were added. Each removes the records for which it
            // returns false.
            initData.removeIf(t -> !filter.apply(t));
        }

        if (comparator != null) {
            // The sorted result replaces initData with a new list, so references taken before this
            // point no longer see later removals.
            initData = initData.stream().sorted(comparator).collect(Collectors.toList());
        }

        // Re-arms endOverEvent so it can fire once for each selectAll.
        endOverEventTerminate = false;

        if (!async) {
            loadAndWait();
            return;
        }

        // A 1 ms cycle adds one row per frame, so the FX thread is not blocked. The timer pauses
        // while a row loads and plays again in finally, so a failing add does not leave it paused.
        addRowTimer = new Timeline(new KeyFrame(Duration.millis(1.0), event -> {
            try {
                try {
                    addRowTimer.pause();
                    if (!endOver()) {
                        // Offset is advanced before add, so the row added is initData.get(offset -
                        // 1). This matches the index loadAndWait uses after its own increment.
                        offset++;
                        addRowEvent.run();
                        add(initData.get(offset - 1));
                    }
                } finally {
                    addRowTimer.play();
                }

                // The timer stops at the current limit, the same bound loadAndWait uses. The
                // scroll check restarts it once the limit has been doubled.
                if (((limit != 0) && (offset >= limit + start - 1))
                        || endOver()) {
                    addRowTimer.stop();
                }
            } catch (Exception e) {
                Message.def().error(e);
            }
        }));
        addRowTimer.setCycleCount(Timeline.INDEFINITE);
        if (limit == 0) {
            addRowTimer.play();
        } else {
            // Every 500 ms this checks whether the content is shorter than the viewport or
            // scrolled past 80%. Doubling the limit only while addRowTimer is STOPPED keeps two
            // growth steps from overlapping.
            checkScrollTimer = new Timeline(new KeyFrame(Duration.millis(500.00), event -> {
                try {
                    if (endOver()) {
                        checkScrollTimer.stop();
                        runEndOverEvent();
                    } else if (((scrollPane.getHeight() > scrollPane.getContent().getBoundsInLocal().getHeight())
                                || (scrollPane.getVvalue() > 0.8))
                            && (addRowTimer.getStatus() == Animation.Status.STOPPED)) {

                        limit = limit * 2;
                        addRowTimer.play();
                    }
                } catch (Exception e) {
                    Message.def().error(e);
                }
            }));
            checkScrollTimer.setCycleCount(Timeline.INDEFINITE);
            checkScrollTimer.play();
        }

    }

    private boolean endOver() {
        // Loading ends at the end of initData, or at end when end is non-zero. An end of 0 means
        // there is no upper bound.
        return (offset >= initData.size())
                || ((offset >= end) && (end != 0));
    }

    public void stopTimers() {
        if (addRowTimer != null) {
            addRowTimer.stop();
        }
        if (checkScrollTimer != null) {
            checkScrollTimer.stop();
        }
    }

    /**
     * データベースからデータを読み込みます。
     * @param con DB 接続(Connection)です。
     * @throws SQLException SQL 抽出時の例外です
     * @throws IllegalAccessException フィールドの読み取りエラーの例外です
     * @throws IOException AddRow におけるファイル読み込みエラーの例外です
     */
    public void selectAll(Connection con) throws SQLException, IOException, IllegalAccessException {
        selectAll(con, false);
    }

    private void loadAndWait() throws IOException {
        // Rows are added until offset reaches limit * 2 + start - 1 or endOver() holds, since
        // setLimit keeps half the limit; a limit of 0 adds everything. With start 1 and
        // setLimit(10), offset runs from 0 to 10, so initData indices 0 through 9 are added.
        while(((offset < limit * 2 + start - 1)
                || (limit == 0))
                && !endOver()) {
            addRowEvent.run();
            add(initData.get(offset));
            offset++;
        }
        runEndOverEvent();
    }

    private void runEndOverEvent() {
        // This fires only while rows remain unshown, meaning the limit or the range cut loading
        // short. Run through runLater, and at most once until the next selectAll.
        if (!endOverEventTerminate
                && (offset < initData.size())) {

            Platform.runLater(() -> endOverEvent.run());
            endOverEventTerminate = true;
        }
    }

    /**
     * 指定されたインスタンスを追加します。
     * @param values 追加する values インスタンス。
     * @param initOnly メモリ内のリストにのみ追加します。
     * @throws IOException AddRow における FXML 読み込みエラーの例外です
     */
    public void addAll(List<D> values, boolean initOnly) throws IOException {
        for (D value: values) {
            add(value, initOnly);
        }
    }

    /**
     * 指定されたインスタンスを追加します。
     * @param values 追加する values インスタンス。
     * @throws IOException AddRow における FXML 読み込みエラーの例外です
     */
    public void addAll(List<D> values) throws IOException {
        addAll(values, false);
    }

    /**
     * 指定された row インスタンスを rowVBox に追加します。
     * @param initData row インスタンスに追加する values インスタンスです。
     * @param initOnly メモリ内のリストにのみ追加します。
     * @param isNew 新規として追加します。デフォルトでは false です。
     * @param index 追加する位置です。null の場合は最下部に追加します。
     * @return 追加した row インスタンス
     * @throws IOException AddRow における FXML 読み込みエラーの例外です
     */
    public R add(D initData, boolean initOnly, boolean isNew, Integer index) throws IOException {
            R row = rowConstructor.get();
            row.set(initData, isNew);
            if (index == null) {
                rows.add(row);
                if (!initOnly) {
                    rowVBox.getChildren().add(row.load());
                }
            } else {
                // Index positions in rows and in rowVBox's children stay equal only while every
                // row is loaded, meaning initOnly was never used.
                rows.add(index, row);
                if (!initOnly) {
                    rowVBox.getChildren().add(index, row.load());
                }
            }
            return row;
    }

    /**
     * 指定された row インスタンスを rowVBox の最下部に追加します。
     * @param initData row インスタンスに追加する values インスタンスです。
     * @param initOnly メモリ内のリストにのみ追加します。
     * @return 追加した row インスタンス
     * @throws IOException AddRow における FXML 読み込みエラーの例外です
     */
    public R add(D initData, boolean initOnly) throws IOException {
            return add(initData, initOnly, false, null);
    }

    /**
     * 指定された row インスタンスを rowVBox の最下部に追加します。
     * @param initData row インスタンスに追加する values インスタンスです。
     * @return 追加した row インスタンス
     * @throws IOException AddRow における FXML 読み込みエラーの例外です
     */
    public R add(D initData) throws IOException {
            return add(initData, false, false, null);
    }

    /**
     * 新規の row インスタンスを rowVBox の指定位置（null の場合は最下部）に追加します。
     * @param index 追加する位置です。
     * @return 追加した row インスタンス
     * @throws IOException AddRow における FXML 読み込みエラーの例外です
     */
    public R addNew(Integer index) throws IOException {
        // Only the newest added row stays marked as new. Clearing the earlier ones calls their
        // noLongerNew.
        for (R row: rows) {
            row.setNew(false);
        }
        return add(null, false, true, index);
    }

    /**
     * 新規の row インスタンスを rowVBox の最下部に追加します。
     * @return 追加した row インスタンス
     * @throws IOException AddRow における FXML 読み込みエラーの例外です
     */
    public R addNew() throws IOException {
        return addNew(null);
    }

    /**
     * 現在保持している row インスタンスをすべて FXML に読み込みます。
     * この際、保持しているインスタンスは再生成されません。
     * @throws IOException AddRow における FXML 読み込みエラーの例外です
     */
    public void load() throws IOException {
        rowVBox.getChildren().clear();
        for (R row: rows) {
            rowVBox.getChildren().add(row.load());
        }
    }

    /**
     * すべてのデータを削除します。
     */
    public void clear() {
        rows.clear();
        rowVBox.getChildren().clear();
    }

    /**
     * 行を削除します。
     * @param row 削除対象の行です
     * @param deleteFromInitData 削除したデータに対して実行する処理です
     */
    public void delete(R row, Consumer<D> deleteFromInitData) {

        // VBox および Rows から削除
        rowVBox.getChildren().remove(row.node);
        rows.removeIf(r -> r.equals(row));

        // InitData から削除
        deleteData(row.initData, deleteFromInitData);
    }

    /**
     * 行を削除します。
     * @param row 削除対象の行です
     */
    public void delete(R row) {
        delete(row, (D record) -> {});
    }

    /**
     * 条件に合致するデータを削除します。
     * @param rowCondition row に対する条件式です。
     * @param dataCondition dbTable に対する条件式です。
     * @param deleteFromInitData 削除したデータに対して実行する処理です
     */
    public void delete(Predicate<R> rowCondition, Function<D, Boolean> dataCondition, Consumer<D> deleteFromInitData) {
        // New rows are never removed by the condition-based delete.
        List<R> deleteRows = rows.stream().filter(r -> !r.isNew()).filter(rowCondition).toList();
        for (R row: deleteRows) {
            delete(row, deleteFromInitData);
        }

        // The scan starts at offset, so only data not yet shown as rows is checked. Rows already
        // shown were handled by the row condition above.
        for (int i = offset; i < initData.size(); i++) {
            if (dataCondition.apply(initData.get(i))) {
                deleteData(initData.get(i), deleteFromInitData);
                // 削除により後続の要素が詰められるため、同じ位置を再確認する
                i--;
            }
        }
    }

    private void deleteData(D data, Consumer<D> deleteFromInitData) {
        // InitData から削除
        int index = initData.indexOf(data);
        initData.remove(data);

        // With a limit, one is taken from offset for each removed record that was already loaded.
        // This keeps getRemaining and the load bound aligned with the shortened list.
        if (limit != 0 && 0 <= index && index < offset) {
            offset--;
        }

        deleteFromInitData.accept(data);
        // Only records that came from the DB are queued for deletion on save. Unsaved new records
        // are simply dropped.
        if (data.fromDb()) {
            deletedData.add(data);
        }
    }

    /**
     * 保存チェックがつけられているデータインスタンスを取得します。
     * @return 保存対象のインスタンスリストです。
     */
    public List<D> getSaveData() {
        return rows.stream().filter(VBoxTableRow::isSaveTarget).map(VBoxTableRow::getSaveData).toList();
    }

    /**
     * チェックされたデータを保存します。
     * データが既にデータベースにある場合は UPDATE を、ない場合は INSERT を実行します。
     * @param con データベース接続情報です。
     * @throws SQLException INSERT 時の例外です
     * @throws NoSuchFieldException INSERT する際のフィールドが読み取りエラーの例外です
     * @throws IllegalAccessException INSERT する際のフィールドが読み取りエラーの例外です
     */
    public void save(Connection con) throws SQLException, NoSuchFieldException, IllegalAccessException {

        for (D deletedRecord: deletedData) {
            // Deleted records that were changed are written with UPDATE instead of DELETE.
            if (deletedRecord.isChanged()) {
                deletedRecord.update(con);
            } else {
                deletedRecord.delete(con);
            }
        }
        // The queue is cleared only after every statement succeeds. If one throws, the whole list
        // is retried on the next save.
        deletedData.clear();

        for (D record: getSaveData()) {
            record.upsert(con, NoChangeThen.nothing);
        }
    }

    /**
     * このテーブルのデータをすべて where 句で削除し、保存チェックがつけられている値をすべて保存します。
     * @param con データベース接続情報です。
     * @throws SQLException INSERT 時の例外です
     * @throws IllegalAccessException INSERT する際のフィールドが読み取りエラーの例外です
     * @throws NoSuchFieldException INSERT する際のフィールドが読み取りエラーの例外です
     */
    public void replaceAll(Connection con) throws SQLException, IllegalAccessException, NoSuchFieldException {

        // All rows that match where are deleted before the save targets are inserted, so rows
        // without a save mark are dropped from the DB.
        getWhereClone().deleteAll(con);

        for (D record: getSaveData()) {
            record.insert(con);
        }
    }

    /**
     * 保存チェックがついた行が一つでも存在するか否かを取得します。
     * @return 保存チェックがついた行が一つでも存在するか否か
     */
    public boolean existsSaveTarget() {
        return rows.stream().anyMatch(VBoxTableRow::isSaveTarget);
    }

    private int start = 1;
    private int end;

    /**
     * 表示する件数の制限を行います。
     * また、その制限は画面スクロールを行うと 2 倍に更新されます。
     * @param limit データ表示件数の制限値です。
     */
    public void setLimit(int limit) {
        // Only half the given limit is stored, because the scroll check doubles it before loading
        // more. setLimit(20) stores 10, and the first scroll-triggered load raises it to 20.
        this.limit = limit / 2;
    }

    /**
     * 件数の制限をなくします。
     */
    public void releaseLimit() throws IOException {
        limit = 0;
        loadAndWait();
    }

    /**
     * 指定された範囲のデータのみを表示対象にします。
     * @param start 読込開始位置です。
     * @param end 読込終了位置です。
     */
    public void setRange(int start, int end) {
        this.start = start;
        this.end = end;
        // Offset is the zero-based index of the next initData item, and start is one-based.
        // setRange(3, 10) sets offset to 2, and endOver() stops loading at offset 10.
        offset = start - 1;
    }

    /**
     * データを読込中の場合のみ使用できます。
     * DB から読込済みで、InitData のデータと比べて未だに表示されていないレコード件数を取得します。
     * @return 残りのレコード件数です。
     */
    public int getRemaining() {
        return initData.size() - offset;
    }

    /**
     * 前または後ろにフォーカスします。
     * @param row フォーカスを移動する前の row インスタンス
     * @param forward true の場合は次の要素、false の場合は前の要素にフォーカスします。
     * @param condition 次の要素はこの条件にマッチするもののみ
     * @return 次の要素が存在しない場合は false
     */
    public boolean focusRow(R row, boolean forward, Predicate<R> condition) {

        // 移動先にいったん仮に移る
        int forwardOrBack = (forward)? 1: -1;

        Integer nextIndex = null;

        for (int i = 0; i < rowVBox.getChildren().size(); i++) {
            if (row.node.equals(rowVBox.getChildren().get(i))) {
                nextIndex = i + forwardOrBack;
                break;
            }
        }

        // Thrown when the row's node is not among rowVBox's children, for example a row added with
        // initOnly.
        if (nextIndex == null) { throw new IllegalValueException("指定した行がVBoxの中に含まれていません。"); }

        // 移動先がリストの範囲内にあるか
        Range<Integer> range = Range.of(0, rowVBox.getChildren().size() - 1);

        if (condition != null) {

            List<Node> conditionRows =
                    rows.stream().filter(condition).map(r -> r.node).toList();

            // 移動先が条件以外の場合は
            // 範囲内でループさせて次のを探す
            while (range.contains(nextIndex)
                    && !conditionRows.contains(rowVBox.getChildren().get(nextIndex))) {
                nextIndex += forwardOrBack;
            }
            if (!range.contains(nextIndex)) {
                return false;
            }
        } else if (!range.contains(nextIndex)) {
            return false;
        }

        focusRow(nextIndex);

        return true;
    }

    public boolean focusRow(R row, boolean forward) {
        return focusRow(row, forward, null);
    }

    private void focusRow(int index) {

        // 次のノードにフォーカス
        try {
            Node target = rowVBox.getChildren().get(index);

            // 対象の領域までスクロールする
            if (target instanceof Region) FxUtils.scrollTo((Region) target, scrollPane);

            // 移動先で同じ ID を持つ要素、もしくは最初のフォーカス可能な要素を探す
            Node firstFocusable = null;
            Scene scene = rowVBox.getScene();
            // An empty id is used when nothing has focus. Children without an id are compared as
            // nvl'd values, so they can also match.
            String currentId = (scene != null && scene.focusOwnerProperty() != null && scene.focusOwnerProperty().get() != null)?
                    scene.focusOwnerProperty().get().getId(): "";

            for (Node child: FxUtils.getAllChildren(target)) {

                // 最もはじめのフォーカス可能な Node を保持
                if ((firstFocusable == null) && child.isFocusTraversable()) firstFocusable = child;

                // もし同じ ID を持つ Node が存在すればそれにフォーカス
                if (Utils.nvl(child.getId()).equals(currentId)) {
                    child.requestFocus();
                    return;
                }
            }

            // 同じ ID を持つ Node が存在しなかった場合（一番はじめのフォーカス可能な Node）
            if (firstFocusable != null) firstFocusable.requestFocus();

        } catch (Exception e) {
            Message.def().error(e);
        }
    }

    public void focusFirst() {
        focusRow(0);
    }

    public void focusLast() {
        focusRow(rowVBox.getChildren().size() - 1);
    }

    /**
     * 画面をロードするための最も簡単なインスタンスゲッターです。
     * 一部のメソッドが利用不可となります。
     * @return 画面をロードするための FXMLLoader
     */
    public static FXMLLoader getSimpleLoader() {
        return new FXMLLoader(VBoxTable.class.getResource("VBoxTable.fxml"));
    }
}
