/*
 * Static helpers shared across the application: preference lookup with stored defaults, clipboard
 * writes through both AWT and JavaFX, caller class and method names read from the stack, ZIP
 * extraction, collision-free file and folder names, per-OS data folders, YAML map traversal and
 * number and time formatting. Shared state lives in static fields: pref must be assigned before
 * getPref is called, and defaultPref is loaded lazily the first time a key is missing. The data
 * folder methods build on each other. getVendorDataDir picks an OS-specific base, getAppData
 * appends the application name, replaceAppData substitutes that path into text, and each call
 * creates the folders it returns. The unique-name helpers rely on getFileNameAdd to place a
 * counter suffix before the extension.
 */
package org.draberen.common;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.prefs.Preferences;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.draberen.common.exception.UndefinedException;

public class Utils {

    /**
     * デバック中か否かを表す。
     * "debugMode"という環境変数がセットされ、その値が"true"(大文字・小文字区別なし)の場合デバック中とみなす
     **/
    public static final boolean debugMode = System.getenv("debugMode") != null
        && System.getenv("debugMode").equalsIgnoreCase("true");
    /** application リソースバンドル */
    public static final ResourceBundle appPrp = ResourceBundle.getBundle("application");
    /** common リソースバンドル */
    public static final ResourceBundle commonPrp = ResourceBundle.getBundle("common");
    /** レジストリが設定されたPreferences */
    public static Preferences pref;
    /** デフォルトの環境設定情報が保存されたリソースバンドル */
    public static ResourceBundle defaultPref;

    /**
     * ユーザ名を返却する関数。常に"undefined"が返却される。
     **/
    public static final Supplier<String> userNameGetter = () -> "undefined";

    /**
     * Result of getOs; the value other makes getVendorDataDir throw instead of building a path.
     */
    public enum Os {
        windows, mac, linux, other
    }

    /** UTF-8のBOMを表す文字列 */
    public static final String UTF8_BOM = new String(new byte[] { (byte) 0xef, (byte) 0xbb, (byte) 0xbf },
        StandardCharsets.UTF_8);

    /**
     * レジストリ値を取得する。値が存在しない場合はデフォルト値を取得してレジストリに保存する。
     *
     * @return キーに紐づくレジストリ値
     */
    public static String getPref(String key) {
        // pref is never assigned inside this class, so callers must set it before the first
        // lookup.
        if (pref == null) {
            throw new UndefinedException("先に Utils.pref をセットしてください。レジストリ値が取得できません。");
        }
        // Passing null as the default is how a missing key is told apart from a stored value.
        String value = pref.get(key, null);
        if (value == null) {
            // 値が存在しない場合、デフォルト値が書かれたリソースバンドルを取得し、環境設定に値を保存
            if (defaultPref == null) {
                defaultPref = ResourceBundle.getBundle("defaultPreferences");
            }
            // If the key is also absent from the defaults bundle, getString throws
            // MissingResourceException and nothing is written to pref.
            value = defaultPref.getString(key);
            // Writing the default back means later calls read it from pref, so a later change to
            // the bundle does not affect keys that have already been read.
            pref.put(key, value);
        }
        return value;
    }

    /**
     * 例外を文字列に変換する
     */
    public static String getExceptionData(Throwable e) {
        // The output is class, then message and cause when present, then one tab-indented line per
        // frame; the leading separator and the trailing one are removed by trim.
        StringBuilder sb = new StringBuilder();
        sb.append(System.lineSeparator());
        sb.append(e.getClass());
        if (e.getMessage() != null) {
            sb.append(System.lineSeparator());
            sb.append(e.getMessage());
        }
        if (e.getCause() != null) {
            sb.append(System.lineSeparator());
            sb.append(e.getCause());
        }
        sb.append(System.lineSeparator());
        for (StackTraceElement elm : e.getStackTrace()) {
            sb.append("\t").append(elm).append(System.lineSeparator());
        }
        return sb.toString().trim();
    }

    /**
     * システムクリップボードにテキストを貼り付ける。<br>
     * 現在クリップボードに存在しているデータを削除してテキストをセットする
     */
    public static void writeToClipboard(String str) {
        Toolkit toolkit = Toolkit.getDefaultToolkit();
        java.awt.datatransfer.Clipboard clipBoard = toolkit.getSystemClipboard();
        // Passing null as the owner means no ClipboardOwner is told when another program replaces
        // the contents.
        clipBoard.setContents(new StringSelection(str), null);
    }

    /**
     * システムクリップボードにファイルを追加する
     */
    public static void writeToClipboard(final File file) {
        Toolkit toolkit = Toolkit.getDefaultToolkit();
        java.awt.datatransfer.Clipboard clipBoard = toolkit.getSystemClipboard();
        // The Transferable offers only javaFileListFlavor, so paste targets see a one-element file
        // list and any other flavor request throws UnsupportedFlavorException.
        clipBoard.setContents(new Transferable() {

            @Override
            public DataFlavor[] getTransferDataFlavors() {
                return new DataFlavor[] { DataFlavor.javaFileListFlavor };
            }

            @Override
            public boolean isDataFlavorSupported(DataFlavor flavor) {
                return flavor.equals(DataFlavor.javaFileListFlavor);
            }

            @Override
            public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
                if (flavor.equals(DataFlavor.javaFileListFlavor)) {
                    return List.of(file);
                }
                throw new UnsupportedFlavorException(flavor);
            }
        }, null);
    }

    /**
     * 指定文字列を指定文字で区切った時の最後の要素を取得する。
     *
     * @param str 文字列
     * @param lastChar ピリオドや!などの1文字の区切り文字。 ※複数文字で区切る場合、不適切な結果が返る
     * @return 最後の要素
     */
    public static String getLast(String str, String lastChar) {
        // lastIndexOf gives -1 when the delimiter is absent, so the whole string is returned;
        // "org.draberen.Utils" with "." gives "Utils".
        return str.substring(str.lastIndexOf(lastChar) + 1);
    }

    /**
     * ピリオドで文字列を区切った時の最後の要素を取得する。
     *
     * @return 最後の要素
     */
    public static String getLast(String str) {
        return getLast(str, ".");
    }

    /**
     * 指定の深さの関数名を取得する。isNeedClassがtrueの場合はクラス名を含む
     */
    public static String getMethodName(Boolean isNeedClass, int depth) {
        // Each public overload calls getMethodNameSub directly, so every entry point adds exactly
        // one frame, which the fixed offset there relies on.
        return getMethodNameSub(isNeedClass, depth);
    }

    /**
     * 現在の関数名を取得する。
     */
    public static String getMethodName() {
        return getMethodNameSub(false, 0);
    }

    public static String getMethodName(Boolean isNeedClass) {
        return getMethodNameSub(isNeedClass, 0);
    }

    public static String getMethodName(int depth) {
        return getMethodNameSub(false, depth);
    }

    private static String getMethodNameSub(Boolean isNeedClass, int depth) {
        // With the usual frame layout, index 0 is getStackTrace, 1 is this method, 2 is the public
        // getMethodName, and 3 is its caller; depth 1 reaches the caller's caller.
        StackTraceElement elm = Thread.currentThread().getStackTrace()[3 + depth];
        return (isNeedClass ? getLast(elm.getClassName()) + "." : "") + elm.getMethodName();
    }

    /**
     * 指定の深さのクラス名を取得する。<br>
     * 第1引数が0の場合getClassNameと等しい。
     */
    public static String getClassName(int depth) {
        return getClassNameCommon(depth);
    }

    /**
     * 現在のクラス名を取得する
     */
    public static String getClassName() {
        return getClassNameCommon(0);
    }

    private static String getClassNameCommon(int depth) {
        // The Throwable's trace starts at this method, so index 1 is the public getClassName and
        // index 2 is its caller; only the simple name after the last dot is returned.
        return getLast(new Throwable().getStackTrace()[2 + depth].getClassName());
    }

    /**
     * ZIPを展開する。
     * @exception java.nio.file.FileAlreadyExistsException
     * @exception IOException
     * @exception SecurityException
     *
     */
    public static void zipExtraction(ZipInputStream zis, String outPath) throws IOException {
        ZipEntry ze;
        while ((ze = zis.getNextEntry()) != null) {
            // Entry names are joined with "/", which java.io.File also accepts on Windows.
            File file = new File(outPath + "/" + ze.getName());
            // 展開先フォルダの外に書き出すエントリは拒否する
            String basePath = new File(outPath).getCanonicalPath();
            String targetPath = file.getCanonicalPath();
            // Appending the separator keeps a sibling such as "out2" from passing as inside "out";
            // the folder itself is allowed.
            if (!targetPath.equals(basePath) && !targetPath.startsWith(basePath + File.separator)) {
                throw new IOException("展開先フォルダの外を指すエントリです。 : " + ze.getName());
            }
            if (ze.isDirectory()) {
                Files.createDirectories(file.toPath());
                continue;
            }
            // File entries may arrive without a preceding directory entry, so the parent folders
            // are created here; existing ones are left as they are.
            Files.createDirectories(file.getParentFile().toPath());

            try (FileOutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[256];
                // read returns -1 at the end of the current entry, which ends the copy; the next
                // getNextEntry call moves on to the following entry.
                for (int len; (len = zis.read(buffer)) > 0;) {
                    out.write(buffer, 0, len);
                }
            }
        }
    }

    /**
     * java8のストリームを利用して逆引きします。
     * 
     * @param map   逆引き用マップ
     * @param value 値
     * @param defaultValue 値が存在しない場合に返却する値
     * @return 値に対するキー。存在しない場合defaultValue
     * @param <K> キーに対するジェネリクス
     * @param <V> 値に対するジェネリクス
     */
    public static <K, V> K getKey(Map<K, V> map, V value, K defaultValue) {
        // Returns the first matching key in the map's iteration order, so when several keys share
        // the value the result depends on the map type; defaultValue is returned when none match.
        return map
            .entrySet()
            .stream()
            .filter(e -> e.getValue().equals(value))
            .map(e -> e.getKey())
            .findFirst()
            .orElse(defaultValue);
    }

    public static <K, V> K getKey(Map<K, V> map, V value) {
        return getKey(map, value, null);
    }

    /**
     * クラスからnew演算子を実行するのと同等のインスタンスを作成して返却する。
     * 
     * @param clazz
     * @param <C>   クラスのジェネリクス
     * @return new clazz同等のインスタンス
     */
    public static <C> C instance(Class<C> clazz) throws UndefinedException {
        try {
            // Only a no-argument constructor is used; a constructor that throws surfaces as
            // InvocationTargetException and a missing one as NoSuchMethodException, both wrapped
            // below.
            return clazz.getDeclaredConstructor().newInstance();
        } catch (InstantiationException e) {
            // 抽象クラスなど、インスタンスが生成できない型が指定された場合
            throw new UndefinedException(
                clazz.getName() + " を作成できませんでした。引数のないコンストラクタが必要です。 : " + e.getMessage()
            );
        } catch (IllegalAccessException
            | InvocationTargetException
            | NoSuchMethodException e) {
            throw new UndefinedException(clazz.getName() + " を作成できませんでした。 : " + e.getMessage());
        }
    }

    /**
     * 環境設定情報から、値が存在する場合の処理をラムダ式で指定する。
     * 
     * @param preferences
     * @param propName
     * @param process
     */
    public static void ifExists(Preferences preferences, String propName, Consumer<String> process) {
        // The marker is the lookup default, so a key actually stored with this exact text is
        // treated as absent as well.
        final String emptyValue = "<EMPTY_VALUE>";
        final String value = preferences.get(propName, emptyValue);
        if (!value.equals(emptyValue)) {
            process.accept(value);
        }
    }

    public static Os getOs() {
        // Matching is by lowercase prefix of the os.name property, for example "windows 11" gives
        // windows and "mac os x" gives mac.
        final String OS_NAME = System.getProperty("os.name").toLowerCase();
        if (OS_NAME.startsWith("windows")) {
            return Os.windows;
        } else if (OS_NAME.startsWith("mac")) {
            return Os.mac;
        } else if (OS_NAME.startsWith("linux")) {
            return Os.linux;
        } else {
            return Os.other;
        }
    }

    /**
     * @return ユーザーフォルダ下のベンダーフォルダ
     */
    public static String getVendorDataDir() throws IOException {
        final StringBuilder sb = new StringBuilder();
        // home
        sb.append(System.getProperty("user.home"));

        switch (getOs()) {
            case windows -> sb.append("/AppData/Local");
            case mac -> sb.append("/Library/Preferences");
            // On Linux nothing is appended, so the vendor folder sits directly under the home
            // folder.
            case linux -> {
            }
            default -> throw new IllegalStateException(
                "OSの種類が特定できませんでした。\nOS名 :" + System.getProperty("os.name")
            );
        }
        // vendor
        sb.append("/").append(commonPrp.getString("vendorEn"));

        final String vendorData = sb.toString();
        //	フォルダ作成
        Files.createDirectories(Path.of(vendorData));
        return vendorData;
    }

    /**
     * @return ユーザーフォルダ下のベンダーフォルダ／アプリフォルダ
     */
    public static String getAppData() throws IOException {
        // Calls getVendorDataDir, so the vendor folder and the application folder are both created
        // on every call.
        final String appData = Utils.getVendorDataDir() + "/" + Utils.appPrp.getString("appNameEn");
        Files.createDirectories(Path.of(appData));
        return appData;
    }

    public static String replaceAppData(String str) throws IOException {
        // Every occurrence of the placeholder is replaced, and getAppData runs even when the text
        // contains none, so the folders are created regardless.
        return str.replace("<app.data>", getAppData());
    }

    /**
     * 現在の時刻を指定のフォーマットで取得する。
     *
     * @return フォーマットされた現在時刻
     */
    public static String getNow(String format) {
        // The pattern uses DateTimeFormatter syntax, for example "yyyyMMdd_HHmmss"; an invalid
        // pattern throws IllegalArgumentException.
        return DateTimeFormatter.ofPattern(format).format(LocalDateTime.now());
    }

    /**
     * スタックトレースをテキストとして返却する
     *
     * @param e      エラー箇所情報を含むエラーオブジェクト
     * @param indent スタックの行頭に付与する文字列
     * @return 形成されたスタックトレース
     **/
    public static String getStackTrace(Throwable e, String indent) {
        StringBuilder sb = new StringBuilder();
        // Unlike getExceptionData, only the frames are written, without class, message or cause,
        // and the final separator is kept.
        Arrays.stream(e.getStackTrace())
            .map(el -> indent + el + System.lineSeparator())
            .forEach(sb::append);
        return sb.toString();
    }

    /**
     * 半角なら1として、全角なら2として文字数を取ることで、等幅フォントではない場合に幅合わせをする
     *
     * @param str 対象の文字列
     * @param width 文字長
     * @return 等幅フォントでない場合でもテキスト幅が合う文字列
     **/
    public static String paddingTextWidth(String str, int width) {
        // A string already at or beyond width is returned unchanged; it is never truncated.
        final int textWidth = getTextWidth(str);
        if (width > textWidth) {
            // For example "ab" with width 5 gets three trailing spaces.
            str += StringUtils.repeat(" ", width - textWidth);
        }
        return str;
    }

    /**
     * 半角なら1として、全角なら2としてカウントする
     *
     * @param str 対象の文字列
     * @return 半角者＋全角2倍での文字数
     **/
    public static int getTextWidth(String str) {
        int expectLen = 0;
        for (char ch : str.toCharArray()) {
            // A char counts as 2 when it takes more than one byte in the platform default charset,
            // so the result depends on that charset; surrogate pairs are counted as two chars.
            expectLen += String.valueOf(ch).getBytes().length <= 1 ? 1 : 2;
        }
        return expectLen;
    }

    /**
     * 同名フォルダがあれば、その名前を変える。
     * フォルダ名は一部変えるが、元のフォルダパスに" (2)"など付加する
     *
     * @param defaultPath 元のフォルダパス
     * @return 生成対象フォルダ
     */
    public static String getUniqueDirName(String defaultPath) {
        String path = defaultPath;
        int i = 1;
        while (new File(path).exists()) {
            // The pre-increment makes the first candidate " (2)", then " (3)" and so on, always
            // built from defaultPath rather than from the previous candidate.
            path = defaultPath + " (" + ++i + ")";
        }
        return path;
    }

    /**
     * 同名ファイルがあれば、その名前を変える。
     * ファイル名は一部変えるが、元のファイルパスに" (2)"など付加する
     * 引数のalreadyUsedFileNameListにすでに同名ファイルが存在する場合も"(2)"等付加する
     *
     * @param defaultPath 元のファイルパス
     * @param alreadyUsedFileNameList すでに同名ファイルが別の処理で出力され、同名のファイルが重複して
     *            作成されるのを防ぐためのリスト
     * @return 生成対象ファイル
     */
    public static <C extends Collection<String>> String getUniqueFileName(String defaultPath, C alreadyUsedFileNameList) {
        String path = defaultPath;
        int i = 1;
        // A path is skipped if it exists on disk or is in the list; the chosen path is not added
        // to the list, so callers must record it themselves. For example "out/a.txt" with that
        // file present becomes "out/a (2).txt".
        while (new File(path).exists() || alreadyUsedFileNameList.contains(path)) {
            path = Utils.getFileNameAdd(defaultPath, " (" + ++i + ")");
        }
        return path;
    }

    /**
     * ファイル名の拡張子の直前に任意の文字列を付加する。
     *
     * @param path 対象のパス
     * @param add 追加文字列(" (2)"など)
     * @return 整形後のパス
     */
    public static String getFileNameAdd(String path, String add) {
        // nvl turns the null parent of a bare file name into "", so "a.txt" with " (2)" gives "a
        // (2).txt" without a leading separator.
        String parent = nvl(new File(path).getParent());
        if (!parent.isEmpty()) {
            // The parent is joined with the platform's separator. A path with no parent gets no
            // prefix, and a name with no extension still ends with ".".
            parent += File.separator;
        }
        return parent
            + FilenameUtils.getBaseName(path)
            + add
            + "."
            + FilenameUtils.getExtension(path);
    }

    /**
     *
     * 同名ファイルがあれば、その名前を変える。
     * ファイル名は一部変えるが、元のファイルパスに" (2)"など付加する
     *
     * @param defaultPath 元のファイルパス
     * @return 生成対象ファイル
     */
    public static String getUniqueFileName(String defaultPath) {
        return getUniqueFileName(defaultPath, new ArrayList<String>());
    }

    /**
     * null値の場合に、引数の値を返却する
     *
     * @param v 入力値
     * @param dValue 規定値
     * @return vがnullの場合dValue、それ以外はv
     */
    public static <V> V nvl(V v, V dValue) {
        return v == null ? dValue : v;
    }

    /**
     * null値の場合に、ブランクを返却する。
     *
     * @param str 入力文字列
     * @return strがnullの場合ブランク、それ以外はstr
     */
    public static String nvl(String str) {
        return nvl(str, "");
    }

    /**
     * コレクションの重複を取得する
     *
     * @return 重複した要素のセット
     */
    public static <C extends Collection<String>> Set<String> getDuplicate(C list) {
        // Values are counted by grouping on the string itself, and those seen more than once are
        // kept, for example [a, b, a, c, c] gives {a, c}.
        return list
            .stream()
            .collect(Collectors.groupingBy(o -> o, Collectors.counting()))
            .entrySet()
            .stream()
            .filter(entry -> entry.getValue() > 1)
            .map(Map.Entry::getKey)
            .collect(Collectors.toSet());
    }

    /**
     * 順不同で内容が一致すること、つまり順不同同一性を判断する
     * 
     * @param <O>
     * @param c1 判定対象のオブジェクト１
     * @param c2 判定対象のオブジェクト２
     * @return 順不同での同一性
     */
    public static <O> boolean exact(Collection<O> c1, Collection<O> c2) {
        // Unequal sizes decide at once; otherwise every element of c1 must be contained in c2.
        if (c1.size() != c2.size()) {
            return false;
        }
        // Only size and membership are compared, so [a, a, b] and [a, b, b] give true.
        for (O o : c1) {
            if (!c2.contains(o)) {
                return false;
            }
        }
        return true;
    }

    /**
     * シンプルなパターン文字列を正規表現に変換する。
     * 下記の文字が正規表現のエスケープ対象になる \ . + [ ] ( ) { } ^ $
     * / はOSのパス区切り文字に一致する
     * このうち正規表現の他の機能として使う文字は * のみ
     *
     * @param pattern 単純パターン文字列
     * @return 正規表現に変換したpattern
     */
    public static Pattern simplePatternOf(String pattern) {
        // Backslash is escaped first so the escapes added by later replacements are not doubled,
        // and "*" is replaced last so the dot in ".*" is not escaped. For example "*.txt" becomes
        // ".*\.txt".
        return Pattern.compile(
                pattern
                        .replace("\\", "\\\\")
                        .replace(".", "\\.")
                        .replace("/", File.separator.replace("\\", "\\\\"))
                        .replace("+", "\\+")
                        .replace("[", "\\[")
                        .replace("]", "\\]")
                        .replace("(", "\\(")
                        .replace(")", "\\)")
                        .replace("{", "\\{")
                        .replace("}", "\\}")
                        .replace("^", "\\^")
                        .replace("$", "\\$")
                        .replace("*", ".*")
        );
    }

    /**
     * 拡張子違いが同じ同階層のファイルを基底名を取得して返却する
     *
     * @param filePath 処理対象のファイルパス
     * @return 拡張子違いが同じファイル
     */
    public static List<String> getSameBaseName(String filePath) {
        List<String> otherExtentionFilePathList = new ArrayList<String>();

        // getParentFile depends on filePath having a folder part; listFiles returns null when that
        // folder cannot be listed, which gives an empty list here.
        File[] sameDirFiles = new File(filePath).getParentFile().listFiles();
        if (sameDirFiles == null) {
            return otherExtentionFilePathList;
        }

        // The file passed in is included in the result when it exists, since its own base name
        // matches.
        for (File sameDirFile : sameDirFiles) {
            if (
                FilenameUtils.getBaseName(sameDirFile.getName())
                    .equals(FilenameUtils.getBaseName(filePath))
            ) {
                otherExtentionFilePathList.add(sameDirFile.getPath());
            }
        }
        return otherExtentionFilePathList;
    }

    /**
     * 拡張子を変更したファイルのパス
     *
     * @param filePath 基底となるファイルのパス
     * @param newExtention 変更後の拡張子
     * @return 拡張子を変更したファイルのパス
     */
    public static String changeExtension(String filePath, String newExtention) {
        // getParent returns null for a bare file name, which is concatenated as the text "null".
        // The separator is the platform's.
        return new File(filePath).getParent()
            + File.separator
            + FilenameUtils.getBaseName(filePath)
            + "."
            + newExtention;
    }

    /**
     * YAMLの指定階層の値を取得する
     * 
     * @param <T> 取得後のクラス
     * @param yaml YAMLを読み込んだMap
     * @param clazz 取得後にキャストするクラス
     * @param path 取得したい値の階層パス（上位から順のキー）
     * @return 指定階層の値
     */
    @SuppressWarnings("unchecked")
    public static <T> T getYamlValue(Map<String, Object> yaml, Class<T> clazz, String... path) {
        // Arguments are checked before any traversal, so null inputs fail with these messages
        // rather than later in the loop.
        Objects.requireNonNull(yaml, "渡されたYAMLが空です。");
        Objects.requireNonNull(clazz, "引数typeが設定されていません。");
        if (path == null || path.length == 0) {
            throw new IllegalArgumentException("引数pathに1つ以上のパス名を渡してください。");
        }
        Object current = yaml;

        for (String key : path) {
            // Each key must lead into a nested Map; for path ("db", "port") the value at
            // yaml["db"] must itself be a Map holding "port".
            if (current instanceof Map<?, ?> map) {
                if (!map.containsKey(key)) {
                    throw new IllegalArgumentException("キー " + key + " が見つかりません。");
                }
                current = map.get(key);

            } else {
                throw new IllegalArgumentException(
                    "キー "
                        + key
                        + " は親要素である想定ですが、実際には "
                        + current.getClass().getSimpleName()
                        + " 型の子要素でした。"
                );
            }
        }

        // 数値型の特例処理: 目的がDoubleなら Number から強制変換
        if (clazz == Double.class && current instanceof Number num) {
            // Any Number is widened when Double is requested, so an integer 3 read from YAML comes
            // back as 3.0; no other target type gets this conversion.
            return clazz.cast(num.doubleValue());
        }

        // For any other type the value must already be an instance, so asking for Integer when the
        // YAML holds a Long fails here with the joined path in the message.
        if (!clazz.isInstance(current)) {
            throw new IllegalArgumentException(
                String.format(
                    "%s は、 %s 型ではなく %s 型です。",
                    String.join(".", path),
                    clazz.getSimpleName(),
                    current.getClass().getSimpleName()
                )
            );
        }
        return clazz.cast(current);
    }

    /**
     * Double値を指定した小数点以下の桁数までフォーマットし、浮動小数点誤差を補正する。
     * nullの場合は空文字を返却する。
     *
     * @param value フォーマット対象の値
     * @param decimalPlaces 小数点以下の桁数
     * @return フォーマット後の文字列
     */
    public static String format(Double value, int decimalPlaces) {
        // A null value gives an empty string before decimalPlaces is checked, so a negative count
        // is not rejected in that case.
        if (value == null) {
            return "";
        }
        // BigDecimal.valueOf uses the shortest decimal string of the double, so 2.675 rounds half
        // up to "2.68" with two places, and toPlainString never uses exponent notation.
        if (decimalPlaces < 0) {
            throw new IllegalArgumentException("formatDecimalメソッドにマイナスの値が渡されました");
        }

        // BigDecimalで丸め込みをして浮動小数点誤差を解消する
        return BigDecimal.valueOf(value)
            .setScale(decimalPlaces, RoundingMode.HALF_UP)
            .toPlainString();
    }

    /**
     * 秒数をh:m:sでのフォーマットに変換する
     *
     * @param totalSeconds フォーマット対象の秒数
     * @return フォーマット後の文字列。nullの場合は空文字のまま返却される
     */
    public static String format(Integer totalSeconds) {
        if (totalSeconds == null) {
            return "";
        }

        // Hours are not wrapped at 24, so 3725 seconds gives "1:02:05" and 90000 gives "25:00:00".
        final int hours = totalSeconds / 3600;
        final int minutes = (totalSeconds % 3600) / 60;
        final int seconds = totalSeconds % 60;
        return String.format("%d:%02d:%02d", hours, minutes, seconds);
    }

    public static void copyToClipboard(String text) {
        // Unlike writeToClipboard, this goes through the JavaFX clipboard, which must be accessed
        // on the JavaFX application thread.
        var content = new ClipboardContent();
        content.putString(text);
        Clipboard.getSystemClipboard().setContent(content);
    }
}
