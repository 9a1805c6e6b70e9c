/*
 * Writes records through the root java.util.logging logger and tags each one with the caller's
 * class, method and line, found by walking the stack past logging and dialog methods.
 * addFileHandler builds a file handler from preferences, falling back to a temporary file,
 * SimpleFormatter or Level.ALL when a step fails. It then shows the collected errors in dialogs,
 * offers to remove the preferences blamed, and deletes log files older than the configured number
 * of days. LogFormatter lays out each line as date, user, level, padded source and message, and
 * removeHandler closes and detaches every root handler.
 */
package org.draberen.common;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;

import org.draberen.common.fx.Message;

/**
 * ロガーです
 */
public class Log {

    /** ユーザー名の表示幅 */
    private static final int USER_NAME_SIZE = 15;

    /** source名の表示デフォルト幅 コード中に長いメソッド名があると、自動的にこの値を超えて表示されます */
    private static final int DEFAULT_SOURCE_NAME_SIZE = 40;

    /** ロガー */
    private static final Logger logger = Logger.getLogger("");

    /**
     * ログを書き込みます
     *
     * @param level ログレベル
     */
    public static void write(final Level level, final String message, final Throwable throwable) {

        // These entries are compared against the output of joinSourceNameForLog, so each must be
        // written as that method builds it from a frame's class and method name.
        final List<String> ignoreMethodList = List.of("Log.write",
                "Message.show", "Message.info", "Message.warn", "Message.confirm", "Message.error");

        LogRecord record = new LogRecord(level, message);
        record.setThrown(throwable);

        StackTraceElement stack = null;
        // Index 0 is normally the getStackTrace frame itself and index 1 this method, so the
        // search starts at 2.
        int i = 2;

        // ログ出力例外処理メソッド配下のスタックを除外する
        while (stack == null || ignoreMethodList.contains(joinSourceNameForLog(stack.getClassName(), stack.getMethodName()))) {
            // Frames are skipped while they match the ignore list, so a call from Message.error
            // through the two-argument write and this method is recorded against whatever called
            // Message.error.
            stack = Thread.currentThread().getStackTrace()[i];
            i++;
        }

        record.setSourceClassName(stack.getClassName());
        record.setSourceMethodName(stack.getMethodName());
        // The line number goes in as the first parameter because getSourceName reads parameters[0]
        // to append ":line" to the source name.
        record.setParameters(new Object[]{stack.getLineNumber()});

        logger.log(record);
    }

    /**
     * @param level   ログレベル
     * @param message メッセージ
     */
    public static void write(final Level level, final String message) {
        write(level, message, null);
    }

    /**
     * ログのファイルハンドラーを追加します
     */
    public static void addFileHandler() {
        // Errors from the three setup steps are only gathered here and shown after the handler is
        // installed; invalidPrefKey holds the preferences blamed for them.
        final List<String> errors = new ArrayList<>();
        final List<String> invalidPrefKey = new ArrayList<>();
        final Message dialog = new Message();
        // root stays empty if the path lookup fails, and the old-log cleanup at the end is then
        // skipped.
        String root = "";

        try {
            FileHandler handler;

            try {
                root = Utils.replaceAppData(Utils.getPref("log.root_dir"));
                // Replacing "<now>" with today's date in yyyy-MM-dd form lets a sub path
                // containing it start a new file each day.
                String filePath = root + "/" + Utils.getPref("log.sub_path").replace("<now>", Utils.getNow("yyyy-MM-dd"));

                // The parent directories are created first because FileHandler does not create
                // missing directories.
                Files.createDirectories(Path.of(filePath).getParent());
                // Append mode makes a restart on the same day add to the existing file instead of
                // overwriting it.
                handler = new FileHandler(filePath, true);

            } catch (Exception e) {

                errors.add("ログ出力先パスの取得時に予期しないエラーが発生しました。"
                        + "\n暫定的に temporary.log へログ出力します。"
                        + "\n\n" + Utils.getExceptionData(e));

                // Both keys are blamed because either one can produce a bad path.
                invalidPrefKey.add("log.root_dir");
                invalidPrefKey.add("log.sub_path");

                // If this fallback also fails, the outer catch shows the error and aborts.
                handler = new FileHandler(Utils.getAppData() + "/temporary.log", true);
            }

            try {
                handler.setEncoding("UTF-8");
                handler.setFormatter(new LogFormatter());

            } catch (Exception e) {

                errors.add("ログフォーマットの設定時に予期しないエラーが発生しました。"
                        + "\nJava標準のSimpleFormatterで代用します。"
                        + "\n\n" + Utils.getExceptionData(e));

                handler.setFormatter(new SimpleFormatter());
            }

            Logger logger = Logger.getLogger("");
            logger.addHandler(handler);

            try {
                // Upper-casing lets a lower-case setting such as "info" parse as a level name.
                logger.setLevel(Level.parse(Utils.getPref("log.level").toUpperCase()));
            } catch (Exception e) {

                errors.add("ログレベルの設定時に予期しないエラーが発生しました。正しくないログレベルが設定された可能性があります。"
                        + "\n暫定的に、ログレベルをLevel.ALLに設定します。"
                        + "\n\n" + Utils.getExceptionData(e));

                invalidPrefKey.add("log.level");
                logger.setLevel(Level.ALL);
            }

            if (!errors.isEmpty()) {
                errors.forEach(dialog::error);

                for (String prefKey : invalidPrefKey) {

                    // Only keys that still hold a user value are offered; an absent key already
                    // uses its default, so there is nothing to remove.
                    if (Utils.pref.get(prefKey, null) == null) {
                        continue;
                    }

                    // Closing the dialog without a choice falls back to NO, which keeps the
                    // setting.
                    if (dialog.confirm(
                            String.format("エラー原因となっている次の設定を、ユーザーレジストリから削除しますか？"
                                            + "\n[はい] を選択するとこの設定はクリアされ、次の読み込み時には初期値が適用されます。"
                                            + "\n\nキー : %s"
                                            + "\n値 : %s"
                                            + "\n初期値 %s",
                                    prefKey, Utils.pref.get(prefKey, ""), Utils.defaultPref.getString(prefKey)),
                            ButtonType.YES, ButtonType.NO).orElse(ButtonType.NO).getButtonData() == ButtonBar.ButtonData.YES) {

                        Utils.pref.remove(prefKey);
                    }
                }
            }

        } catch (Exception e) {
            String message = "ログ出力設定中に予期しないエラーが発生しました。"
                    + "\n\n" + Utils.getExceptionData(e);

            dialog.error(message);
            // The exception is rethrown after the dialog, so the caller cannot go on without
            // logging and the cleanup below is not reached.
            throw new RuntimeException(message);
        }

        // ログフォルダが取得できなかった場合、カレントディレクトリを走査しないようにする
        if (root.isEmpty()) {
            return;
        }

        try {
            // A days_to_keep value that is not an integer throws here and ends up as the warning
            // below, not as a startup failure.
            Files.walkFileTree(Path.of(root), new DeleteOldLog(Integer.parseInt(Utils.getPref("log.days_to_keep"))));
        } catch (Exception e) {
            String message = Utils.getExceptionData(e);
            // The dialog gets the short exception text, and the second argument adds the
            // tab-indented stack trace.
            dialog.warn(
                    "古いログファイルの削除に失敗しました。"
                            + "\nこのエラーメッセージが何度も表示される場合は、開発者までお問い合わせください。"
                            + "\n\n" + message,
                    message + System.lineSeparator() + Utils.getStackTrace(e, "\t"));
        }
    }

    /**
     * @param record LogRecord
     * @return ログ出力日時
     */
    private static LocalDateTime getDateTime(LogRecord record) {
        // The record's epoch milliseconds are converted using the system default time zone.
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(record.getMillis()), ZoneId.systemDefault());
    }

    /**
     * @param record LogRecord
     * @return 呼び出し元情報
     */
    private static String getSourceName(LogRecord record) {
        String sourceName = joinSourceNameForLog(record.getSourceClassName(), record.getSourceMethodName());
        // Records that did not come through write may carry no parameters, and they show only the
        // class and method.
        if (record.getParameters() != null && record.getParameters()[0] != null) {
            sourceName += ":" + record.getParameters()[0];
        }
        return sourceName;
    }

    /**
     * ログ出力例外処理メソッド配下のスタックを除外する時に必要な情報を結合します
     *
     * @param className  クラス名
     * @param methodName メソッド名
     * @return 結合した文字列
     */
    private static String joinSourceNameForLog(String className, String methodName) {
        // A null class name gives "", which matches no ignore-list entry, so the stack walk stops
        // on that frame.
        if (className != null) {
            StringBuilder sb = new StringBuilder();
            sb.append(Utils.getLast(className));
            if (methodName != null) {
                sb.append(".").append(methodName);
            }
            return sb.toString();
        }
        return "";
    }

    /**
     * ロガーからハンドラーを削除します
     */
    public static void removeHandler() {
        // logger is the same root logger that addFileHandler attaches to, and closing each handler
        // first flushes and releases its file.
        for (Handler handler : logger.getHandlers()) {
            handler.close();
            logger.removeHandler(handler);
        }
    }

    /**
     * ログのフォーマッターです
     */
    private static class LogFormatter extends Formatter {

        /**
         * The width only grows, up to the longest source name seen so far; AtomicInteger keeps the
         * read and update consistent if format runs on several threads.
         */
        private final AtomicInteger sourceNameSize = new AtomicInteger(DEFAULT_SOURCE_NAME_SIZE);

        @Override
        public String format(LogRecord record) {

            StringBuilder builder = new StringBuilder();

            LocalDateTime dateTime = getDateTime(record);
            // ログの日時を追記
            builder.append(DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss").format(dateTime));
            builder.append(" ");

            // ユーザー名
            builder.append(Utils.paddingTextWidth(Utils.userNameGetter.get(), USER_NAME_SIZE));
            builder.append(" ");

            // ログレベル
            builder.append(String.format("%-7s", record.getLevel().getName()));
            builder.append(" ");

            // ログ出力元
            String sourceName = getSourceName(record);

            int sourceNameSize = this.sourceNameSize.intValue();

            // A longer name is printed unpadded and raises the width. For example, with width 40 a
            // 45-character name is printed as is and the width becomes 45, so a later 30-character
            // name is padded to 45. If another thread changed the width first, compareAndSet fails
            // and the width is left alone.
            if (sourceName.length() > sourceNameSize) {
                this.sourceNameSize.compareAndSet(sourceNameSize, sourceName.length());

            } else {
                // The "%-Ns" pattern left-justifies the name, padding it with spaces on the right
                // to the current width.
                sourceName = String.format("%-" + sourceNameSize + "s", sourceName);
            }
            builder.append(sourceName);
            builder.append(" ");

            builder.append(formatMessage(record)).append(System.lineSeparator());

            // Throwableがあれば、例外情報も書いておく
            if (record.getThrown() != null) {
                builder.append(Utils.getStackTrace(record.getThrown(), "\t"));
            }

            return builder.toString();
        }
    }

    /**
     * ログフォルダ配下の階層を全て走査し、ログファイルを削除します
     */
    private static class DeleteOldLog extends SimpleFileVisitor<Path> {

        /**
         * timeTerm is a count of days measured back from the current time.
         */
        private final int timeTerm;

        /**
         * @param timeTerm 何日前以降のファイルを残すか
         */
        public DeleteOldLog(int timeTerm) {
            this.timeTerm = timeTerm;
        }

        /**
         * ファイルの更新日時が指定日時より過去のファイルを削除します
         */
        @Override
        public FileVisitResult visitFile(Path file, BasicFileAttributes attr) throws IOException {

            // The cutoff is recomputed for each file, so with timeTerm 7 any file last modified
            // more than seven 24-hour days ago is deleted.
            Instant instant = Instant.now().minus(timeTerm, ChronoUnit.DAYS);
            Instant lastModifiedTime = attr.lastModifiedTime().toInstant();

            if (lastModifiedTime.isBefore(instant)) {
                Files.delete(file);
            }
            return FileVisitResult.CONTINUE;
        }

        /**
         * 空のディレクトリを削除します
         */
        @Override
        public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attr) throws IOException {
            // The check runs before the directory's contents are visited, so a directory emptied
            // by this walk stays until a later run; the log root itself is deleted if it is empty.
            if (Objects.requireNonNull(new File(dir.toUri()).listFiles()).length == 0) {
                Files.delete(dir);
            }
            return FileVisitResult.CONTINUE;
        }

        /**
         * 処理失敗時（ファイルが読み取れない場合も含む）
         */
        @Override
        public FileVisitResult visitFileFailed(Path file, IOException exc) throws IOException {
            // Rethrowing stops the whole walk, and addFileHandler reports the failure as a
            // warning.
            throw exc;
        }
    }

}
