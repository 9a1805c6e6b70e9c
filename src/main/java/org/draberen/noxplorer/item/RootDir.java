/*
 * Runs the main window of one material root folder, acting as the FXML controller for
 * RootDir.fxml. The static part keeps a most-recent-first list of root folders in preferences, and
 * load opens the server database under the first one before building the scene. initialize wires
 * menus, the player controls and the detail pane, restores settings from the local database, takes
 * the edit lock and then calls reloadAll. reloadAll builds one tab per subfolder; each tab loads
 * its ItemTable lazily when selected, and the selected table becomes selectItem. Playback,
 * filters, folder edits and detail edits then all act on selectItem.
 */
package org.draberen.noxplorer.item;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Random;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.Level;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Accordion;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar.ButtonData;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.Slider;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory.IntegerSpinnerValueFactory;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.TitledPane;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.media.Media;
import javafx.scene.media.MediaPlayer;
import javafx.scene.media.MediaPlayer.Status;
import javafx.scene.media.MediaView;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.stage.DirectoryChooser;
import javafx.stage.Stage;
import javafx.util.Duration;

import org.controlsfx.control.ToggleSwitch;
import org.kordamp.ikonli.javafx.FontIcon;
import org.draberen.common.Log;
import org.draberen.common.Utils;
import org.draberen.common.db.NoChangeThen;
import org.draberen.common.db.SqliteConvertor;
import org.draberen.common.db.SqliteRunner;
import org.draberen.common.exception.IllegalValueException;
import org.draberen.common.fx.CheckBoxSup;
import org.draberen.common.fx.CheckComboMenu;
import org.draberen.common.fx.FocusEvent;
import org.draberen.common.fx.Formatter;
import org.draberen.common.fx.FxUtils;
import org.draberen.common.fx.InputBox;
import org.draberen.common.fx.Message;
import org.draberen.common.fx.ShortcutSetter;
import org.draberen.common.fx.SwitchButton;
import org.draberen.common.throwable.ThrowableBiConsumer;
import org.draberen.common.throwable.ThrowableConsumer;
import org.draberen.common.throwable.ThrowableFunction;
import org.draberen.common.throwable.ThrowableRunnable;
import org.draberen.common.throwable.ThrowableSupplier;
import org.draberen.common.throwable.Thrower;
import org.draberen.noxplorer.AppUpdate;
import org.draberen.noxplorer.Main;
import org.draberen.noxplorer.db.DbTableIdLess;
import org.draberen.noxplorer.db.table.MAudioWeight;
import org.draberen.noxplorer.db.table.MDirAlias;
import org.draberen.noxplorer.db.table.MIgnore;
import org.draberen.noxplorer.db.table.MUrl;
import org.draberen.noxplorer.db.table.SConfig;
import org.draberen.noxplorer.db.table.SConfig.Names;
import org.draberen.noxplorer.db.table.SFilterLog;
import org.draberen.noxplorer.db.table.TItem;
import org.draberen.noxplorer.db.table.TLocalItem;
import org.draberen.noxplorer.db.table.TProduct;
import org.draberen.noxplorer.master.AudioWeight;
import org.draberen.noxplorer.master.IgnoreTable;
import org.draberen.noxplorer.master.UrlTable;

/**
 * Only one root is open per instance; rootPath is fixed at construction, and switching roots
 * rebuilds the whole scene through load.
 */
public class RootDir implements Initializable {
	//<editor-fold defaultstate="collapsed" desc="fxml item">
    
    @FXML private AnchorPane base;
    @FXML private CheckBox editMode;

    @FXML private MenuButton menu;
    @FXML public TabPane tabPane;
    @FXML public ComboBox<String> filter;
    @FXML public ComboBox<String> sort;
    @FXML private Button play;
    @FXML private Button nextPlay;
    @FXML private Button shuffle;
    @FXML private Button auto;
    @FXML private Button reload;
    @FXML private FontIcon playIcon;
    @FXML private FontIcon volumeIcon;
    @FXML private FontIcon videoPlayIcon;
    @FXML private ToggleSwitch introOnly;
    @FXML private Spinner<Integer> introTime;
    @FXML public Slider playVolume;
    @FXML public Label count;
    
    @FXML public Label progressText;
    @FXML public Label tripleClickCover;


    @FXML public Accordion accordion;

    @FXML public TitledPane detailPane;
    @FXML public TitledPane productPane;
    @FXML private TextField name;
    @FXML private TextField path;
    @FXML private TextField nameZoom;
    @FXML private TextField url;
    @FXML private TextField endTime;
    @FXML private TextField startTime;
    @FXML private TextField volume;
    @FXML private TextField loudness;
    @FXML private TextField spectralFlux;
    @FXML private TextField spectralCentroid;
    @FXML private TextField zeroCrossingRate;
    @FXML private TextField mfcc;
    @FXML private TextField pitch;
    @FXML private TextField pitchInstantaneousConfidence;
    @FXML private TextField bpm;
    @FXML private TextField onsetRate;
    @FXML private TextField temporalCentroid;
    @FXML private TextField hpcp;
    @FXML private TextField key;
    @FXML private Button openDir;
    @FXML private Button playDetail;
    @FXML private Button openUrl;
    @FXML private MenuButton creator;
    @FXML private MenuButton tag;
    @FXML public TextArea description;
    @FXML private ImageView imageView;
    @FXML private MediaView videoView;
    @FXML private BorderPane viewPane;

    @FXML public VBox productRow;
    @FXML public VBox productHeader;
    @FXML public ScrollPane productScroll;

    @FXML private ColumnConstraints imageColumn;
    @FXML private ColumnConstraints audioColumn;
    @FXML private GridPane audioGrid;
    @FXML public ProgressBar progressBar;
    @FXML private StackPane viewStackPane;
    //</editor-fold>
    public MediaPlayer musicPlayer;
    /**
     * Holds the preview player for the video shown in the detail pane; it is separate from
     * musicPlayer so the preview and the music list have their own state.
     */
    public MediaPlayer videoPlayer;
    private ContextMenu videoMenu;
    /**
     * Table of the currently selected tab, set by the setSelectItem step in loadTab; the menu
     * actions, the filter and playback all read it when they run.
     */
    public ItemTable selectItem;
    /**
     * Every table loaded since the last reloadAll, kept so reloadAll can stop their timers before
     * dropping them.
     */
    private final List<ItemTable> itemTables = new ArrayList<>();
    public final ShortcutSetter shortcutSetter = new ShortcutSetter();
    /**
     * nextMusic's shuffle picks only rows whose last play time in playDts is before this instant,
     * so each row plays once per shuffle round.
     */
    public LocalDateTime playStart;
    /**
     * Last play time per item id, loaded from the local database in initialize and updated in
     * memory by playMusic alongside the database write.
     */
    public Map<String,LocalDateTime> playDts;
    public ProductTable productTable;
    /**
     * Set in initialize from FxUtils.loadWindowSize; saveAndLoad runs it before replacing the
     * scene so the current window size is kept.
     */
    private Runnable saveWindows;
    public final Audio.AnalyzeAll audioAnalyze = new Audio.AnalyzeAll(this);

    public final Message message = Main.message;
    public Scene scene;
    public final Stage stage;
    private final String argFilter;
	private final Boolean argEditable;
	private final Boolean argSelectKeep;
    private final String rootPath;
    public final static String HUBS_DIR_NAME = ".noxplorer";
    private final static String ROOT_DIR_KEY = "root_dir";
    private final static String TRASH_DIR_NAME = "trash";
    public final static String AUDIO_ANALYZE_DIR = "audio_analyze";
    private final static String LOCK_FILE_NAME = "edit.lck";
    public final static String NEW_DIR_NAME = "新しいフォルダ";
    public final static String DEF_ROOT_DIR = "素材フォルダ";

    /**
     * These prefixes and tokens are written into the filter text by the filter menu items, and
     * ItemTable reads them back from that text.
     */
    public final static String CREATOR_FILTER_START = "<creator=";
    public final static String TAG_FILTER_START = "<tag=";
    public final static String OFFSET_FILTER_START = "<offset=";

    public final static String EXIST_FILTER = "<exist>";
    public final static String NOT_EXIST_FILTER = "<not-exist>";
    public final static String PATH_ONLY_FILTER = "<path-only>";
    public final static String USED_FILTER = "<used>";
    public final static String SELECTED_ONLY_FILTER = "<selected-only>";
    public final static String AUDIO_ERROR_FILTER = "<audio-error>";

    /**
     * The sort labels double as the stored sort setting, so changing one makes a saved setting
     * that matches no entry.
     */
    public final static String NAME_SORT = "素材名順";
    public final static String PATH_SORT = "ファイルパス順";
    public final static String CREATOR_SORT = "作者名順";
    public final static String PLAY_SORT = "最近再生した順";
    public final static String ADD_SORT = "最近ファイルを追加した順";
    public final static String USE_SORT = "使用作品数順";
    public final static String SHORT_AUDIO_SORT = "音声の短い順";
    public final static String SIMILAR_AUDIO_SORT = "似ている音声順";

    /**
     * Warns and asks the FX runtime to exit when the root folder has gone, but returns rootPath in
     * both cases.
     */
    public String path () {
        if (!new File(rootPath).exists()) {
            message.warn(
                "ルートフォルダが見つかりません。\n"+
                "アプリケーションを終了します。"
            );
            Platform.exit();
        }
        return rootPath;
    }
    /**
     * The detail path box always shows forward slashes and is read back with the platform
     * separator; on Windows "bgm/a.wav" is read as "bgm\a.wav".
     */
    public String getDetailPath() {return Utils.nvl(path.getText()).replace("/", File.separator);};
    public void setDetailPath(String detailPath) {path.setText(detailPath.replace("\\", "/"));};
    /**
     * The preference holds root paths joined by "|", most recent first; the -1 limit keeps
     * trailing empty pieces, which the filter then drops, so "A|B|" gives [A, B] and an empty
     * preference gives an empty list.
     */
    public static List<String> getRootDirs () {
        return Arrays.stream(
            Main.pref.get(ROOT_DIR_KEY, "").split("\\|", -1)
        ).filter(w -> !w.isEmpty()).collect(Collectors.toList());
    }
    /**
     * Opens the picker in the parent of the most recent root so a sibling folder is quick to pick;
     * returns false when the dialog is cancelled and stores nothing.
     */
    public static boolean openRootDirChooser (Stage ownerStage) {
        var dirChooser = new DirectoryChooser();
        dirChooser.setTitle("素材フォルダか、新しい空のフォルダを選択してください。");

        if (!getRootDirs().isEmpty()) {
            dirChooser.setInitialDirectory(new File(getRootDirs().get(0)).getParentFile());
        }
        File selectedDir = dirChooser.showDialog(ownerStage);
        if (selectedDir == null) {
            return false;
        }
        addRootDir(selectedDir.getPath());
        return true;
    }
    public static void addRootDir (String rootDir) {
        setRootDir(rootDir, true);
    }
    private static void removeRootDir (String rootDir) {
        setRootDir(rootDir, false);
    }
    /**
     * Backslashes become forward slashes before the comparison, so "C:\x" and "C:/x" count as one
     * entry. Every copy is removed first, then the entry is put at the front when adding; with [A,
     * B], adding B gives [B, A] and removing A gives [B].
     */
    private static void setRootDir (String rootDir, boolean add) {
        var rootList = getRootDirs();
        rootDir = rootDir.replace("\\", "/");
        while (rootList.contains(rootDir)) {
            rootList.remove(rootDir);
        }
        if (add) {
            rootList.add(0, rootDir);
        }
        Main.pref.put(ROOT_DIR_KEY, String.join("|", rootList));
    }

    /**
     * Needs at least one stored root; with an empty list get(0) throws IndexOutOfBoundsException.
     */
    public RootDir (Stage ownerStage, String argFilter, Boolean argEditable, Boolean argSelectKeep) {
        this.stage = ownerStage;
        this.argFilter = argFilter;
        this.argEditable = argEditable;
        this.argSelectKeep = argSelectKeep;
        rootPath = getRootDirs().get(0).replace("\\", "/");
    }

    public static ButtonType load (Stage ownerStage)
    throws IOException, SQLException, NoSuchFieldException, IllegalAccessException {
    	return load(ownerStage, null, null, null);
    }

    /**
     * Returns YES only after the new scene is shown. The other results are the dialog's
     * CANCEL_CLOSE or NO button, and saveAndLoad relies on this to know whether the old window is
     * still in use.
     */
    public static ButtonType load (
    	Stage ownerStage, String argFilter, Boolean argEditable, Boolean argSelectKeep
    ) throws IOException, SQLException, NoSuchFieldException, IllegalAccessException {
        String rootDir = getRootDirs().get(0).replace("\\", "/");
        if (!new File(rootDir).exists()) {
            var type = Main.message.confirm(
                String.format("フォルダがありません。\n%s\n\n新しく作成しますか？", rootDir),
                new ButtonType("フォルダ作成", ButtonData.YES),
                new ButtonType("最近開いたルートフォルダから除去", ButtonData.NO),
                new ButtonType("キャンセル", ButtonData.CANCEL_CLOSE)
            ).orElse(ButtonType.CANCEL);
            // Closing the dialog counts as cancel through orElse(CANCEL). The YES button falls
            // through to the default case and continues loading.
            switch (type.getButtonData()) {
                case CANCEL_CLOSE:
                return type;
                case NO:
                // The root is dropped from the recent list, so the next load starts from the
                // following entry.
                removeRootDir(rootDir);
                return type;
                default:
            }
        }
        if (Utils.debugMode) {
            Main.serverDb = new SqliteRunner(
                new SqliteConvertor(),
                "Noxplorer/src/main/resources/org/draberen/noxplorer/Server.sqlite"
            );
        } else {
        	// The server database lives inside the root's hidden folder, so each root has its own
        	// data; createDirectories also recreates a missing root folder, which is how the YES
        	// choice above gets its folder.
        	var dbPath = Path.of(rootDir + File.separator + HUBS_DIR_NAME + "/Server.sqlite");
        	Files.createDirectories(dbPath.getParent());
            // Main.serverDb must be set before AppUpdate.ofServer and before loader.load, because
            // initialize and reloadAll query it at once.
            Main.serverDb = new SqliteRunner(
                new SqliteConvertor(), Main.class.getResourceAsStream("Server.sqlite"), dbPath
            );
        }
        AppUpdate.ofServer();
        var controller = new RootDir(ownerStage, argFilter, argEditable, argSelectKeep);
        // The stage is hidden while the FXML loads; initialize runs inside loader.load and reads
        // the title-independent state only.
        ownerStage.hide();
        var loader = new FXMLLoader(RootDir.class.getResource("RootDir.fxml"));
        loader.setController(controller);
        ownerStage.setTitle(Utils.appPrp.getString("appName") + " - " + rootDir);
        controller.scene = new Scene(loader.load());
        ownerStage.setScene(controller.scene);
        ownerStage.show();
        Log.write(Level.INFO, "起動完了");
        return ButtonType.YES;
    }
    /**
     * Builds a submenu whose items are rebuilt from allNames each time it opens, sorted in natural
     * order. The empty placeholder gives the menu one item before its first showing.
     */
    private Menu creatorTagMenu(
        String name, String filterStart, ThrowableSupplier<Set<String>> allNames
    ) {
        var menu = new Menu(name + "で検索");
        menu.getItems().add(new MenuItem());
        menu.setOnShowing(e -> {
            menu.getItems().clear();
            for (String tag : allNames.get().stream().sorted(Comparator.naturalOrder()).toList()) {
                // Picking a name replaces any filter with the same prefix; picking tag SE while
                // the filter holds "<tag=BGM>" leaves "<tag=SE>" only.
                menu.getItems().add(FxUtils.newMenuItem(tag, () -> {
                    deleteFilterStartWith(filterStart);
                    addFilter(filterStart + tag + ">");
                    changedFilterFromMenu();
                }));
            }
            if (allNames.get().isEmpty()) {
                menu.getItems().add(new MenuItem("<" + name + "がありません>"));
            }
        });
        return menu;
    }

    /**
     * Evaluated lazily: initialize calls get after FXML injection, which addEditableOnly needs
     * because it reads editMode. Each get builds new items and registers their shortcuts with
     * shortcutSetter. The actions read selectItem when they run, not when they are built.
     */
    public final ThrowableSupplier<List<MenuItem>> rowMenus = () -> Arrays.asList(
        FxUtils.newMenuItem("この行を選択/選択解除", "Ctrl+Space", shortcutSetter, () -> {
            selectItem.getFocusRow().setSelected(!selectItem.getFocusRow().isSelected());
        }),
        new Menu("行選択 その他", null,
            FxUtils.newMenuItem("上の行を選択", "Shift+Up", shortcutSetter, () -> {
                selectItem.moveAndSelectRow(selectItem.getFocusRow(), false);
            }),
            FxUtils.newMenuItem("下の行を選択", "Shift+Down", shortcutSetter, () -> {
                selectItem.moveAndSelectRow(selectItem.getFocusRow(), true);
            }),
            FxUtils.newMenuItem("表示している全ての行を選択", () -> {
                selectItem.selectAll(true);
            }),
            FxUtils.newMenuItem("表示している全ての行を選択解除", "Esc", shortcutSetter, () -> {
                selectItem.selectAll(false);
            })
        ),
        FxUtils.newMenuItem("フォルダを開く", "Ctrl+O", shortcutSetter, () -> {
            selectItem.getFocusRow().openDir();
        }),
        FxUtils.newMenuItem("ファイルを開く/ファイル追加", "Ctrl+Enter", shortcutSetter, () -> {
            selectItem.getFocusRow().play();
        }),
        FxUtils.newMenuItem("パスのコピー", "Ctrl+Shift+C", shortcutSetter, () -> {
            selectItem.getFocusRow().copyPath();
        }),
        addEditableOnly(FxUtils.newMenuItem("この行を削除", "Shift+Delete", shortcutSetter, () -> {
            selectItem.deleteRow();
        })),
        addEditableOnly(FxUtils.newMenuItem("この行をフォルダ移動", () -> {
            selectItem.moveRow();
        })),
        addEditableOnly(FxUtils.newMenuItem("この行を無視するファイルに設定", () -> {
            selectItem.ignoreRow();
        })),
        addEditableOnly(FxUtils.newMenuItem("URLからデータ取得", () -> {
            UrlData.get(selectItem.getFocusRow());
        })),

        new SeparatorMenuItem(),

        FxUtils.newMenuItem("似ている音声を検索", () -> {
            Audio.calcScore(this, selectItem.getFocusRow().initData, true);
        }),
        FxUtils.newMenuItem("この音声は似ていない", () -> {
            Audio.scoreUpDown(this, selectItem.getFocusRow(), false);
        }),
        FxUtils.newMenuItem("この音声は似ている", () -> {
            Audio.scoreUpDown(this, selectItem.getFocusRow(), true);
        }),
        addEditableOnly(FxUtils.newMenuItem("音声解析", () -> {
            Audio.analyzeReserve(this, selectItem);
        })),
        FxUtils.newMenuItem("音声解析結果ファイルを開く", () -> {
            Audio.openAnalyzedFile(this, selectItem.getFocusRow().initData);
        }),

        new SeparatorMenuItem(),

        new Menu("行移動", null,
            FxUtils.newMenuItem("上の行へ移動", "Up", shortcutSetter, () -> {
                selectItem.focusRow(selectItem.getFocusRow(), false);
            }),
            FxUtils.newMenuItem("下の行へ移動", "Down", shortcutSetter, () -> {
                selectItem.focusRow(selectItem.getFocusRow(), true);
            }),
            FxUtils.newMenuItem("最初の行へ移動", "Ctrl+Home", shortcutSetter, () -> {
                selectItem.focusFirst();
            }),
            FxUtils.newMenuItem("最後の行へ移動", "Ctrl+End", shortcutSetter, () -> {
                selectItem.focusLast();
            }),
            FxUtils.newMenuItem("上へスクロール", "Page Up", shortcutSetter, () -> {
                FxUtils.scrollUp(selectItem.scroll);
            }),
            FxUtils.newMenuItem("下へスクロール", "Page Down", shortcutSetter, () -> {
                FxUtils.scrollDown(selectItem.scroll);
            })
    	)
    );
    /**
     * The supplier picks the target table: the main menu passes the current selectItem, and each
     * loaded tab passes its own table, so one menu list serves both.
     */
    private final ThrowableFunction<ThrowableSupplier<ItemTable>,List<MenuItem>> dirMenus =
    (supplier) -> Arrays.asList(
        FxUtils.newMenuItem("このサブフォルダを開く", () -> {
            openDir(supplier.get().path());
        }),
        addEditableOnly(FxUtils.newMenuItem("このサブフォルダの名前を変更", () -> {
            renameDir(supplier.get());
        })),
        addEditableOnly(FxUtils.newMenuItem("このサブフォルダを削除", () -> {
            deleteDir(supplier.get());
        })),
        addEditableOnly(FxUtils.newMenuItem("このサブフォルダを無視するフォルダに設定", () -> {
            ignoreDir(supplier.get());
        })),

        new Menu("タブ選択", null,
            FxUtils.newMenuItem("前のタブを選択", "Ctrl+Page Up", shortcutSetter, () -> {
                try {
                    // At either end the index moves out of range; any exception from the selection
                    // model is shown as an error.
                    tabPane.getSelectionModel().select(tabPane.getSelectionModel().getSelectedIndex() - 1);
                } catch (Exception e1) {
                    message.error(e1);
                }
            }),
            FxUtils.newMenuItem("次のタブを選択", "Ctrl+Page Down", shortcutSetter, () -> {
                try {
                    tabPane.getSelectionModel().select(tabPane.getSelectionModel().getSelectedIndex() + 1);
                } catch (Exception e1) {
                    message.error(e1);
                }
            }),
            addEditableOnly(FxUtils.newMenuItem("新しいサブフォルダを作成", this::createTabAndDir))
        )
    );
    /**
     * Collects each "next n" item built by filterMenus. initialize calls filterMenus twice, once
     * for the main menu and once for the filter box, so this holds two items whose labels
     * setLoadDataMaxMenuText keeps up to date.
     */
    private final List<MenuItem> offsetMenus = new ArrayList<>();
    private final ThrowableSupplier<List<MenuItem>> filterMenus = () -> {
        var menus = new ArrayList<MenuItem>();
        menus.addAll(List.of(
            FxUtils.newMenuItem("検索条件クリア", () -> {
                filter.setValue("");
                changedFilterFromMenu();
            }),
            creatorTagMenu("タグ", TAG_FILTER_START, () -> selectItem.allTags),
            creatorTagMenu("作者", CREATOR_FILTER_START, () -> selectItem.allCreators),
            FxUtils.newMenuItem("ファイルがないデータを検索", () -> {
                // EXIST_FILTER and NOT_EXIST_FILTER exclude each other, so adding one removes the
                // other.
                deleteFilter(EXIST_FILTER);
                addFilter(NOT_EXIST_FILTER);
                changedFilterFromMenu();
            }),
            FxUtils.newMenuItem("ファイルがあるデータを検索", () -> {
                deleteFilter(NOT_EXIST_FILTER);
                addFilter(EXIST_FILTER);
                changedFilterFromMenu();
            }),
            FxUtils.newMenuItem("ファイルパスのみのデータを検索", () -> {
                addFilter(PATH_ONLY_FILTER);
                changedFilterFromMenu();
            }),
            FxUtils.newMenuItem("作品で使用している素材を検索", () -> {
                addFilter(USED_FILTER);
                changedFilterFromMenu();
            }),
            FxUtils.newMenuItem("選択しているデータのみ表示", () -> {
                addFilter(SELECTED_ONLY_FILTER);
                changedFilterFromMenu();
            }),
            FxUtils.newMenuItem("音声解析に失敗したデータを表示", () -> {
                addFilter(AUDIO_ERROR_FILTER);
                changedFilterFromMenu();
            })
        ));
        var offsetMenu = FxUtils.newMenuItem("次の n 件を表示", () -> {
            try {
                deleteFilterStartWith(OFFSET_FILTER_START);
                // The offset is the page size plus selectItem.offsetOneStart; with a page size of
                // 1000 and offsetOneStart 1, the filter gets "<offset=1001>" in place of any
                // earlier offset.
                addFilter(OFFSET_FILTER_START + (getLoadDataMax() + selectItem.offsetOneStart) + ">");
                changedFilterFromMenu();
            } catch (Exception e1) {
                message.error(e1);
            }
        });
        offsetMenus.add(offsetMenu);
        menus.add(offsetMenu);
        menus.add(FxUtils.newMenuItem("検索ボックスへ移動", "Ctrl+F", shortcutSetter, () -> {
            filter.requestFocus();
        }));
        return menus;
    };

    /**
     * Guards reloadAll against re-entry while it is clearing and rebuilding tabs, since the tab
     * selection changes it causes fire handlers of their own.
     */
    private boolean reloading = false;
    /**
     * Set while setDetail fills the detail fields or saveDetail copies them back, so the change
     * events each one causes cannot start the other.
     */
    private boolean detailLoadOrSave = false;
    private ItemRow detailRow;

    public FocusEvent nameFcs;
    public FocusEvent pathFcs;
    public FocusEvent urlFcs;
    public FocusEvent descriptionFcs;
    private CheckComboMenu creatorChk;
    private CheckComboMenu tagChk;
    private SwitchButton shuffleSwitch;
    private SwitchButton autoSwitch;

    public CheckMenuItem doubleClickPlay;
    public CheckMenuItem tripleClickSimplePlay;
    public CheckMenuItem deleteEmptyDir;
    public CheckMenuItem shortSoundDelay;
    public CheckMenuItem muteTimeSkip;
    private MenuItem maxSettingMenu;

    /**
     * Shown after both export commands.
     */
    private final String exportMsg = 
        "データファイルを出力しました。\n\n"+
        "このファイルには、コンピューターのログインユーザー名など、個人情報が含まれている可能性があります。\n"+
        "取り扱いには十分に注意してください。";

	/**
	 * Controls that are usable only in edit mode; editModeChanged walks these lists to enable or
	 * disable them together.
	 */
	private final List<MenuItem> editableOnlyMenus = new ArrayList<>();
	private final List<TextInputControl> editableOnlyTexts = new ArrayList<>();
	private final List<CheckComboMenu> editableOnlyCheckMenus = new ArrayList<>();
	private final List<CheckBoxSup> editableOnlyCheckBoxes = new ArrayList<>();
	private final List<Button> editableOnlyButtons = new ArrayList<>();

    @Override
    public void initialize(URL url, ResourceBundle rb) {try{
        stage.setMinWidth(350);
        stage.setMinHeight(450);

        menu.getItems().addAll(
            FxUtils.newMenu("行 右クリックメニュー", rowMenus.get()),
            FxUtils.newMenu("サブフォルダ 右クリックメニュー", dirMenus.apply(() -> selectItem)),
            FxUtils.newMenu("検索 右クリックメニュー", filterMenus.get()),
            new SeparatorMenuItem(),
            FxUtils.newMenuItem("再読み込み", "F5", shortcutSetter, () -> {
                // Bound to F5 through shortcutSetter, like the other items built with a shortcut
                // text.
                reloadAll();
            }),
            FxUtils.newMenuItem("ゴミ箱を開く", () -> {
                try {openDir(getTrashPath());} catch (Exception e1) {message.error(e1);}
            }),
            addEditableOnly(FxUtils.newMenuItem("無視するファイルの設定", () -> {
                IgnoreTable.show(stage, this);
            })),
            addEditableOnly(FxUtils.newMenuItem("URLからのデータ取得設定", () -> {
                UrlTable.show(stage);
            })),
            FxUtils.newMenuItem("似ている音声判定の比重設定", () -> {
                AudioWeight.show(stage);
            }),
            new SeparatorMenuItem()
        );
    
        // These checkboxes get defaults and saved values further down; their persistence listeners
        // are attached only after that, so loading never writes back.
        var editModeStart = new CheckMenuItem("起動時、編集モードで開く");
        this.doubleClickPlay = new CheckMenuItem("ダブルクリックでファイルを開く");
        this.tripleClickSimplePlay = new CheckMenuItem("トリプルクリックでイントロ停止と自動再生をしない");
        this.deleteEmptyDir = new CheckMenuItem("空になったフォルダを削除する");
        this.muteTimeSkip = new CheckMenuItem("出だしの無音時間をスキップして再生する");
        this.shortSoundDelay = new CheckMenuItem("音声が1秒以下なら自動再生を少し待つ");
        this.maxSettingMenu = FxUtils.newMenuItem("一度に表示できるデータ量 : n 件", this::setLoadDataMax);
        menu.getItems().addAll(
            editModeStart, this.doubleClickPlay, this.tripleClickSimplePlay, this.deleteEmptyDir, this.muteTimeSkip, this.shortSoundDelay, this.maxSettingMenu, new SeparatorMenuItem()
        );
        // After a new root is picked, saveAndLoad swaps to it; a cancelled picker changes nothing.
        menu.getItems().addAll(
           FxUtils.newMenuItem("新規ルートフォルダ", () -> {try {
                if (openRootDirChooser(stage)) {
                    saveAndLoad();
                }
            } catch (Exception e1) {
                message.error(e1);
            }})
        );
        var rootMenu = new Menu("最近開いたルートフォルダ");
        // Lists the other recent roots; the current one is left out.
        reloadRootDirsMenu(rootMenu);
        menu.getItems().addAll(
            rootMenu, new SeparatorMenuItem(),
            new Menu("高度な機能", null,
                FxUtils.newMenuItem("ローカルデータフォルダを開く", () -> {try {
                    openDir(Utils.getAppData());
                } catch (Exception e1) {
                    message.error(e1);
                }}),
                FxUtils.newMenuItem("データベースバックアップ", this::backupDb),
                FxUtils.newMenuItem("すべてのデータをエクスポート", this::exportAllData),
                FxUtils.newMenuItem("表示している素材データのみエクスポート", this::exportFilterData),
                addEditableOnly(FxUtils.newMenuItem("データインポート 既存データへ追加", () -> importData(false))),
                addEditableOnly(FxUtils.newMenuItem("データインポート 既存データ削除・入れ替え", () -> importData(true)))
            ),
            new SeparatorMenuItem(),
            FxUtils.newMenuItem("アンインストール", this::uninstall),
            FxUtils.newMenuItem("ヘルプ", () -> {try {
                // The first path is tried first, then the second; when neither exists, a warning
                // is shown.
                var exeFile = new File("app/NoxplorerHelp.html");
                var debugFile = new File("Noxplorer/package/NoxplorerHelp.html");
                if (exeFile.exists()) {
                    FxUtils.desktop(d -> d.open(exeFile));
                } else if (debugFile.exists()) {
                    FxUtils.desktop(d -> d.open(debugFile));
                } else {
                    message.warn(
                        "予期しないエラーが発生しました。\n"+
                        "開発者へお問い合わせください。\n\n"+
                        "ヘルプファイルが見つかりませんでした。"
                    );
                }
            } catch (Exception e1) {
                message.error(e1);
            }}),
            FxUtils.newMenuItem("バージョン情報", () -> {try {
                message.info(Utils.appPrp.getString("appName") + " ver." + Utils.appPrp.getString("version"));
            } catch (Exception e1) {
                message.error(e1);
            }})
        );
        // Reloads only when editModeChanged accepted the switch; a refused lock resets the box and
        // skips the reload.
        editMode.setOnAction(e -> {
            if (editModeChanged()) {
                reloadAll();
            }
        });
        // Opening the main menu stops music playback.
        menu.setOnShowing(e -> disposeMusic());
        
        FxUtils.setOnDoubleClick(tabPane, e -> {
            // Only clicks in the top 30 pixels, the tab header strip, start a rename.
            if (editable() && e.getY() < 30) {
                renameDir(selectItem);
            }
        });

        filter.setValue(Utils.nvl(argFilter, ""));
        // Filter edits reach changedFilter through this FocusEvent.
        new FocusEvent(filter).setAfterChangedText(s -> {
            changedFilter();
        });
        FxUtils.setRightClickMenu(filterMenus.get(), filter.getEditor());
        // Acts as a toggle: it stops music that is playing, and otherwise plays the focused row.
        play.setOnAction(e -> {try {
            if (musicPlayer != null && musicPlayer.getStatus() == Status.PLAYING) {
                disposeMusic();
            } else {
                selectItem.getFocusRow().play();
            }
        } catch (Exception e1) {
            message.error(e1);
        }});
        nextPlay.setOnAction(e -> {try {
            if (musicPlayer != null && musicPlayer.getStatus() == Status.PLAYING) {
                // After nextMusic a null play row means no next row was found, so playback stops
                // and the user is told the last track played.
                nextMusic();
                if (selectItem.getPlayRow() != null) {
                    FxUtils.scrollTo(selectItem.getPlayRow().base, selectItem.scroll);
                } else {
                    disposeMusic();
                    message.info("最後の曲を再生しました。");
                }
            } else {
                selectItem.getFocusRow().play();
            }
        } catch (Exception e1) {
            message.error(e1);
        }});
        shuffleSwitch = new SwitchButton(shuffle);
        autoSwitch = new SwitchButton(auto);
        // Range 1 to 999 seconds, starting at 3 and stepping by 1, so the factory itself never
        // yields 0.
        introTime.setValueFactory(
            new IntegerSpinnerValueFactory(1, 999, 3, 1)
        );
        introTime.getEditor().setTextFormatter(Formatter.integer());
        introTime.getEditor().setAlignment(Pos.CENTER_RIGHT);
        // Any change to the intro length turns intro mode on; the saved introOnly value is applied
        // after introTime below so that it wins.
        introTime.valueProperty().addListener((o, p, n) -> {try {
            introOnly.setSelected(introTime.getValue() != null && introTime.getValue() != 0);
        } catch (Exception e1) {
            message.error(e1);
        }});
        introOnly.selectedProperty().addListener((o, p, n) -> {try {
            // The spinner is greyed while intro mode is off.
            FxUtils.setBackgroundColor(n ? Color.WHITE : Color.GAINSBORO, introTime.getEditor());
            // Turning intro mode on during auto playback moves to the next track, so the new stop
            // time takes effect at once.
            if (n && autoSwitch.isSelected() && musicPlayer != null && musicPlayer.getStatus() == Status.PLAYING) {
                nextMusic();
            }
        } catch (Exception e1) {
            message.error(e1);
        }});
        tripleClickCover.setVisible(false);

        // Icon bands: 0 is mute, below 0.5 is low and the rest is full; a volume of 0.3 shows the
        // low icon.
        final ThrowableRunnable updateVolumeIcon = () -> {
            if (playVolume.getValue() == 0) {
                volumeIcon.setIconLiteral("bxs-volume-mute");
            } else if (playVolume.getValue() < 0.5) {
                volumeIcon.setIconLiteral("bxs-volume-low");
            } else {
                volumeIcon.setIconLiteral("bxs-volume-full");
            }
        };
        playVolume.valueProperty().addListener((o, p, n) -> {try{
            if (musicPlayer != null) musicPlayer.setVolume(playVolume.getValue());
            if (videoPlayer != null) videoPlayer.setVolume(playVolume.getValue());
            updateVolumeIcon.run();
        } catch (Exception e1) {
            message.error(e1);
        }});
        sort.getItems().addAll(
            NAME_SORT, PATH_SORT, CREATOR_SORT,
            PLAY_SORT, ADD_SORT, USE_SORT, SHORT_AUDIO_SORT, SIMILAR_AUDIO_SORT
        );
        // The similar-audio sort scores rows against the focused row's data, while every other
        // sort does a full reload.
        sort.setOnAction(e -> {
            if (sort.getValue().equals(SIMILAR_AUDIO_SORT)) {
                Audio.calcScore(this, selectItem.getFocusRow().initData, true);
            } else {
                reloadAll();
            }
        });
        reload.setOnAction(e -> {
            reloadAll();
        });
        SConfig.Data configData;
        try (var cn = Main.localDb.cn()) {
            playDts = TLocalItem.getPlayDts(cn);
            filter.getItems().addAll(SFilterLog.getTexts(cn));
            configData = new SConfig.Data(cn);
            
            // Selection flags on all local items are cleared unless the window was started with
            // argSelectKeep true, so a plain start shows nothing selected.
            if (argSelectKeep == null || !argSelectKeep) {
	            new TLocalItem(i -> i.isSelected = true).updateAll(
	                cn, new TLocalItem(i -> i.isSelected = false)
	            );
	            cn.commit();
            }
        }
        // Defaults first; each saved value overrides its default only when it is not null.
        sort.setValue(NAME_SORT);
        this.doubleClickPlay.setSelected(true);
        this.tripleClickSimplePlay.setSelected(false);
        editModeStart.setSelected(true);
        editMode.setSelected(true);
        this.deleteEmptyDir.setSelected(true);
        this.muteTimeSkip.setSelected(false);
        this.shortSoundDelay.setSelected(true);
        playVolume.setValue(0.5);
        if (configData.editModeStart() != null) {
            editModeStart.setSelected(configData.editModeStart());
            editMode.setSelected(configData.editModeStart());
        }
        if (configData.doubleClickPlay() != null) {
            this.doubleClickPlay.setSelected(configData.doubleClickPlay());
        }
        if (configData.tripleClickSimplePlay() != null) {
            this.tripleClickSimplePlay.setSelected(configData.tripleClickSimplePlay());
        }
        if (configData.deleteEmptyDir() != null) {
            this.deleteEmptyDir.setSelected(configData.deleteEmptyDir());
        }
        if (configData.muteTimeSkip() != null) {
            this.muteTimeSkip.setSelected(configData.muteTimeSkip());
        }
        if (configData.shortSoundDelay() != null) {
            this.shortSoundDelay.setSelected(configData.shortSoundDelay());
        }
        if (configData.shuffle() != null) {
            shuffleSwitch.setSelected(configData.shuffle());
        }
        if (configData.auto() != null) {
            autoSwitch.setSelected(configData.auto());
        }
        // A stored 0 is skipped, since the spinner's range starts at 1.
        if (configData.introTime() != null && configData.introTime() != 0) {
            introTime.getValueFactory().setValue(configData.introTime());
        }
        if (configData.introOnly() != null) {
            introOnly.setSelected(configData.introOnly());
        }
        // This is the one place that sets the colour on the spinner itself; the introOnly listener
        // above sets it on the editor.
        FxUtils.setBackgroundColor(introOnly.isSelected() ? Color.WHITE : Color.GAINSBORO, introTime);
        if (configData.volume() != null) {
            playVolume.setValue(configData.volume());
        }
        updateVolumeIcon.run();
        if (configData.sort() != null) {
            sort.setValue(configData.sort());
        }

        FxUtils.expand(accordion, configData.accordion());
        saveWindows = FxUtils.loadWindowSize(
            Main.localDb, stage, getClass().getName(), 20
        );
        // From here on, each of these controls writes its value to SConfig on change; the defaults
        // and loaded values above were applied before these listeners existed.
        SConfig.setOnListener(
            editModeStart.selectedProperty(),
            Names.editModeStart,
            String::valueOf
        );
        SConfig.setOnListener(
            this.doubleClickPlay.selectedProperty(),
            Names.doubleClickPlay,
            String::valueOf
        );
        SConfig.setOnListener(
            this.tripleClickSimplePlay.selectedProperty(),
            Names.tripleClickSimplePlay,
            String::valueOf
        );
        SConfig.setOnListener(
            this.deleteEmptyDir.selectedProperty(),
            Names.deleteEmptyDir,
            String::valueOf
        );
        SConfig.setOnListener(
            this.muteTimeSkip.selectedProperty(),
            Names.muteTimeSkip,
            String::valueOf
        );
        SConfig.setOnListener(
            this.shortSoundDelay.selectedProperty(),
            Names.shortSoundDelay,
            String::valueOf
        );
        SConfig.setOnListener(
            shuffleSwitch.selectedProperty(),
            Names.shuffle,
            String::valueOf
        );
        SConfig.setOnListener(
            autoSwitch.selectedProperty(),
            Names.auto,
            String::valueOf
        );
        SConfig.setOnListener(
            introTime.valueProperty(),
            Names.introTime,
            String::valueOf
        );
        SConfig.setOnListener(
            introOnly.selectedProperty(),
            Names.introOnly,
            String::valueOf
        );
        SConfig.setOnListener(
            playVolume.valueProperty(),
            Names.volume,
            Object::toString
        );
        // Unlike the other settings, the sort listener gets SIMILAR_AUDIO_SORT as an extra list.
        SConfig.setOnListener(
            sort.valueProperty(),
            Names.sort,
            Object::toString,
            List.of(SIMILAR_AUDIO_SORT)
        );
        SConfig.setOnListener(
            accordion.expandedPaneProperty(),
            Names.accordion,
            pane -> pane == null ? "" : pane.getText()
        );
        
        // A command-line edit flag overrides the saved start mode, and it is applied before
        // editModeChanged below takes the lock.
        if (argEditable != null) editMode.setSelected(argEditable);

        nameFcs = new FocusEvent(name);
        pathFcs = new FocusEvent(path);
        urlFcs = new FocusEvent(this.url);
        descriptionFcs = new FocusEvent(description);
        creatorChk = new CheckComboMenu(creator);
        tagChk = new CheckComboMenu(tag);
        
        // Edits in the detail pane are pushed back to the row through saveDetail.
        for (var fcs : List.of(nameFcs, pathFcs, urlFcs, descriptionFcs)) {
            fcs.setAfterChangedText(s -> saveDetail());
        }
        for (var combo : List.of(creatorChk, tagChk)) {
            combo.addSelectionChanged((prv, now) -> {
                saveDetail();
            });
        }
        FxUtils.setOnKeyMove(
            KeyCode.TAB, base, description
        );
        FxUtils.setOnKeyMove(
            KeyCode.ENTER, base,
            name, path, this.url, filter
        );
        for (var combo : List.of(creatorChk, tagChk)) {
            combo.control.setContextMenu(FxUtils.newContextMenu(
                List.of(getComboCopyMenu(combo))
            ));
        }
        openDir.setOnAction(e -> {
            detailRow.openDir();
        });
        playDetail.setOnAction(e -> {
            detailRow.play();
        });
        openUrl.setOnAction(e -> {
            detailRow.openUrl();
        });
        // With a video loaded, one primary click stops music and toggles the video; a click count
        // of two or more opens the file through the row and pauses the preview. A player whose
        // status is UNKNOWN is reported as unplayable.
        viewPane.addEventHandler(MouseEvent.MOUSE_CLICKED, e -> {try {
            if (!e.getButton().equals(MouseButton.PRIMARY)) {
                return;    
            }
            if (e.getClickCount() == 1) {
                if (videoPlayer == null) {
                    return;
                }
                disposeMusic();
                switch (videoPlayer.getStatus()) {
                    case STOPPED, READY, PAUSED -> {
                        videoPlayer.play();
                    }
                    case PLAYING -> {
                        videoPlayer.pause();
                    }
                    case UNKNOWN -> {
                        message.warn(
                            "このファイルは再生できません。\n"+
                            "破損している可能性があります。"
                        );
                    }
                    default -> {}
                }
            } else if (e.getClickCount() >= 2) {
                detailRow.play();
                if (videoPlayer != null) {
                    videoPlayer.pause();
                }
            }
        } catch (Exception e1) {
            message.error(e1);
        }});
        videoMenu = new ContextMenu(
            FxUtils.newMenuItem("最初から再生", () -> {
                if (videoPlayer == null) {
                    return;
                }
                disposeMusic();
                videoPlayer.seek(Duration.ZERO);
                videoPlayer.play();
            })
        );
        viewPane.setOnContextMenuRequested(e -> {try {
            if (videoPlayer == null) {
                return;
            }
            videoMenu.show(viewPane, e.getScreenX(), e.getScreenY());
        } catch (Exception e1) {
            message.error(e1);
        }});
        // The overlay and play icon show only while the mouse is over a loaded video and hide on
        // exit.
        viewPane.setOnMouseMoved(e -> {try{
            if (videoPlayer == null) {
                return;
            }
            viewPane.setOpacity(0.5);
            videoPlayIcon.setVisible(true);
        } catch (Exception e1) {
            message.error(e1);
        }});
        viewPane.setOnMouseExited(e -> {try {
            viewPane.setOpacity(0);
            videoPlayIcon.setVisible(false);
        } catch (Exception e1) {
            message.error(e1);
        }});
        viewPane.setOpacity(0);
        videoPlayIcon.setVisible(false);

        // Both views follow the stack pane's size, so the preview scales with the pane.
        videoView.fitWidthProperty().bind(viewStackPane.widthProperty());
        videoView.fitHeightProperty().bind(viewStackPane.heightProperty());
        imageView.fitWidthProperty().bind(viewStackPane.widthProperty());
        imageView.fitHeightProperty().bind(viewStackPane.heightProperty());

        // Collapsed accordion: 75 tall with the tab pane's bottom 92 from the edge; expanded: 360
        // tall with the bottom at 377. Each pair keeps the same 17-pixel gap.
        final Runnable updateLayout = () -> {try {
            if (accordion.getExpandedPane() == null) {
                AnchorPane.setBottomAnchor(tabPane, 92.0);
                accordion.setPrefHeight(75);
            } else {
                AnchorPane.setBottomAnchor(tabPane, 377.0);
                accordion.setPrefHeight(360);
            }
        } catch (Exception e1) {
            message.error(e1);
        }};
        accordion.expandedPaneProperty().addListener((o, p, n) -> {
            updateLayout.run();
        });
        updateLayout.run();

        progressText.setVisible(false);
        progressBar.setVisible(false);

        Audio.setIfCanAnalyzeAll(this);
        // Registering here applies the current edit state at once; editModeChanged below then
        // applies the lock result to everything registered.
        addEditableOnly(name, path, this.url, description);
        addEditableOnly(creatorChk, tagChk);
        
        editModeChanged();

	    // On close, the lock file is deleted only when it holds this user's name; the handler
	    // returns true so the close continues.
	    FxUtils.addCloseRequestEvents(stage, 10, false, () -> {try {
	        if (lckPath().toFile().exists()) {
	            if (Files.readString(lckPath()).trim().equals(System.getProperty("user.name"))) {
	                Files.delete(lckPath());
	            }
	        }
	    } catch (Exception e1) {
	        message.error(e1);
	    }return true;});
        reloadAll();
        setLoadDataMaxMenuText();
        toolTipSetter(base);
    } catch (Exception e) {
        message.error(e);
    }}
    /**
     * Rebuilds every tab from the folders and the database. Nothing happens while a rebuild is
     * already running, and the flag is cleared in finally even on failure.
     */
    public void reloadAll () {
        if (reloading) return;
        try {
            reloading = true;
            // After enough rows have been added in this session, the app restarts to free memory;
            // when restart fails, an error is shown and the reload goes on.
            if (ItemTable.addRowCount >= getLoadDataMax()){
                if (restart())return;
                message.error("メモリ解放のために再起動しようとしましたが、実行ファイルが見つかりませんでした。");
            }
            disposeMusic();
            for (var itemTable : itemTables) {
                itemTable.stopTimers();
            }
            itemTables.clear();
            tabPane.getTabs().clear();
            
            SConfig.Data config;
            try(var cn = Main.localDb.cn()) {
                config = new SConfig.Data(cn);
            }
            // A new ProductTable replaces the old one, with the saved product re-selected.
            productTable = new ProductTable(this);
            productTable.setSelect(config.selectProductId(), false);
            
            // Tab names are the root's subfolders, except the hidden data folder, plus any folder
            // named by item data. Being a set, a folder found both ways appears once.
            var tabNames = new HashSet<String>(
                Arrays.stream(
                    Objects.requireNonNull(new File(path()).listFiles())
                ).filter(f -> {
                    return f.isDirectory() && !f.getName().equals(HUBS_DIR_NAME);
                }).map(File::getName).toList()
            );
            try (var cn = Main.serverDb.cn()) {
            	Audio.inputDataFromFile(this, cn);

                tabNames.addAll(TItem.getDirs(cn));
                for (var dir : MIgnore.getPaths(cn)) {
                    // Only ignore patterns without the platform's separator are folder-level; patterns
                    // containing a path separator refer to files inside a folder and are left to
                    // the item table.
                    if (!dir.contains(File.separator)) {
                        var p = Utils.simplePatternOf(dir);
                        tabNames.removeIf(d -> p.matcher(d).matches());
                    }
                }
            }
            // Tabs are added in natural order, and only the tab named in the saved selection is
            // loaded at once. "+" is skipped because that name is kept for the add-folder tab.
            tabNames.stream().sorted(Comparator.naturalOrder()).forEach(Thrower.able(tabName -> {
                if (tabName.equals("+")) {
                    message.warn("フォルダ名が '+' のフォルダは読み込めません。");
                } else {
                    var newTab = createTab(tabName);
                    if (tabName.equals(config.selectTab())) {
                        tabPane.getSelectionModel().select(newTab);
                        loadTab(newTab);
                    }
                }
            }));
            // An empty root gets one new folder, so at least one tab exists.
            if (tabNames.isEmpty()) {
                createTabAndDir();
            }
            // For the tab already loaded above, this call returns early because it has content.
            loadTab(tabPane.getSelectionModel().getSelectedItem());
            
            // The "+" tab exists only in edit mode and stays last; clicking its header while it is
            // selected creates a new folder.
            if (editable()) {
	            Tab newTab = new Tab("+");
	            tabPane.getTabs().add(newTab);
	            tabPane.addEventHandler(MouseEvent.MOUSE_CLICKED, e -> {try {
	                if (e.getButton().equals(MouseButton.PRIMARY) && e.getY() < 30 && newTab.isSelected()) {
	                    createTabAndDir();
	                }
	            } catch (Exception e1) {
	                message.error(e1);
	            }});
            }
        } catch (Exception e) {
            message.error(e);
        } finally {
            reloading = false;
        }
    }

    /**
     * Starts the tab empty: its first selection, or a right-click, calls loadTab, which then
     * replaces the selection handler and the context menu. Every selection also saves the tab name
     * as selectTab so the next reload reopens it.
     */
    private Tab createTab(int index, String label) {
        var newTab = new Tab(label);
        tabPane.getTabs().add(index, newTab);
        newTab.setOnSelectionChanged(e -> {
            loadTab(newTab);
        });                    
        newTab.selectedProperty().addListener((o, p, n) -> {
            if (n) {
                try (var cn = Main.localDb.cn()) {
                    SConfig.update(cn, Names.selectTab, newTab.getText());
                    cn.commit();
                } catch (Exception e) {
                    message.error(e);
                }
            }
        });
        var ctxMenu = FxUtils.setRightClickMenu(
            List.of(new MenuItem("データを読み込み中です...")), newTab
        );
        ctxMenu.setOnShown(e -> {
            loadTab(newTab, true);
            // 読み込みのきっかけとしてのみ使うメニューなので、すぐに閉じる
            Platform.runLater(ctxMenu::hide);
        });
        return newTab;
    }
    private Tab createTab(String label) {
        return createTab(tabPane.getTabs().size(), label);
    }

    /**
     * Loads a tab's ItemTable once: unless forceReload is set, it returns when the tab already has
     * content or is not selected. It builds the table, sets the tab's real directory menu and
     * makes that table selectItem.
     */
    public void loadTab(Tab tab, boolean forceReload) {try {
        if (!forceReload && (tab.getContent() != null || !tab.isSelected())){
            return;
        }
        // A missing folder offers three choices. YES recreates it and loading goes on; NO moves to
        // another tab and soft-deletes this tab's data; cancel or closing the dialog only moves to
        // another tab.
        String tabPath = path() + File.separator + tab.getText();
        if (!new File(tabPath).exists()) {
            var type = Main.message.confirm(
                String.format("サブフォルダ '%s' が見つかりません。\n作成しますか？", tab.getText()),
                new ButtonType("フォルダ作成", ButtonData.YES),
                new ButtonType("タブ削除", ButtonData.NO),
                new ButtonType("キャンセル", ButtonData.CANCEL_CLOSE)
            ).orElse(ButtonType.CANCEL);
            // Runs only while the tab is still empty. It picks the first other tab whose folder
            // exists; failing that it makes a new folder, unless this tab is already the
            // new-folder name, in which case the app warns and exits.
            ThrowableRunnable selectOtherTab = () -> {
                if (tab.getContent() == null) {
                    var tabOpt = tabPane.getTabs().stream().filter(t ->
                        !t.equals(tab) && new File(path() + File.separator + t.getText()).exists()
                    ).findFirst();
                    if (tabOpt.isPresent()) {
                        tabPane.getSelectionModel().select(tabOpt.get());
                    } else if (!tab.getText().equals(NEW_DIR_NAME)) {
                        createTabAndDir();
                    } else {
                        message.warn("開けるタブがありません。");
                        Platform.exit();
                    }
                }
            };
            switch (type.getButtonData()) {
                case YES -> Files.createDirectories(Path.of(tabPath));
                case NO -> {
                    selectOtherTab.run();
                    deleteDirData(tab);
                    return;
                }
                case CANCEL_CLOSE -> {
                    selectOtherTab.run();
                    return;
                }
                default -> {}
            }
        }
        var result = ItemTable.load(this, tab);
        tab.setContent(result.pane);
        var newItemTable = result.controller;
        itemTables.add(newItemTable);
        FxUtils.setRightClickMenu(
            dirMenus.apply(() -> newItemTable), tab
        ).setOnShowing(e -> disposeMusic());

        // Runs on every later selection of this tab, since it replaces the lazy-load handler from
        // createTab. It stops music, shows the table's count and its creator and tag lists, and
        // focuses the first row. The focus request is posted with runLater so it runs after the
        // tab content is shown.
        final ThrowableRunnable setSelectItem = () -> {
            disposeMusic();
            count.setText(newItemTable.count);
            newItemTable.setCreatorList(creatorChk);
            newItemTable.setTagList(tagChk);
            newItemTable.setFocusRow(newItemTable.rows.get(0));
            Platform.runLater(() -> {try {
                newItemTable.rows.get(0).select.requestFocus();
            } catch (Exception e1) {
                message.error(e1);
            }});
            selectItem = newItemTable;
        };
        tab.setOnSelectionChanged(e -> {try {
            if (tab.isSelected()) {
                setSelectItem.run();
            }
        } catch (Exception e1) {
            message.error(e1);
        }});
        setSelectItem.run();
    } catch (Exception e) {
        message.error(e);
    }}
    public void loadTab(Tab tab) {loadTab(tab, false);}
    /**
     * The name comes from Utils.getUniqueDirName, so an existing new-folder name is not reused.
     * The tab goes before the last tab, which keeps "+" at the end, or at index 0 when there are
     * no tabs.
     */
    private void createTabAndDir() {try {
        disposeMusic();
        Path newDirPath = Path.of(Utils.getUniqueDirName(path() + "/" + NEW_DIR_NAME));
        Files.createDirectories(newDirPath);
        tabPane.getSelectionModel().select(createTab(
            tabPane.getTabs().isEmpty() ? 0 : tabPane.getTabs().size() - 1,
            newDirPath.getFileName().toString()
        ));
    } catch (Exception e) {
        message.error(e);
    }}

    /**
     * Renames a subfolder on disk, then the non-deleted items that point to it and the saved tab
     * selection. Optionally it renames the same-named folder inside each product folder, and
     * finally it refreshes the used checkboxes.
     */
    private void renameDir(ItemTable itemTable) {try {
        if (!new File(itemTable.path()).exists()) {
            message.warn("'" + itemTable.name() + "' のフォルダが見つかりません。");
            return;
        }
        disposeMusic();
        var newName = InputBox.show(
            "'" + itemTable.tab.getText() + "' の名前を変更します。",
        	itemTable.tab.getText(), stage, Formatter.fileName()
        );
        // An empty result means the input box was cancelled.
        if (newName.isEmpty()) {
            return;
        }
        if (newName.get().equals("+")) {
        	message.warn("フォルダ名は '+' には変更できません");
            return;
        }
        String newDirPath = path() + File.separator + newName.get();
        // The name is refused when another tab, the hidden data folder or an existing path already
        // uses it.
        if (
            tabPane.getTabs().stream().anyMatch(t -> t.getText().equals(newName.get())) ||
            newName.get().equals(HUBS_DIR_NAME) || new File(newDirPath).exists()
        ) {
            message.warn("同じ名前のフォルダが既に存在します。");
            return;
        }
        try {
            Files.move(Path.of(itemTable.path()), Path.of(newDirPath));
        } catch (FileSystemException e) {
            message.warn(
                "ファイルがロックされているため、変更できませんでした。\n直前まで音声を再生していた場合、少し時間を置いてから再試行すると成功することがあります。"
            );
            return;
        }
        try (var cn = Main.serverDb.cn()) {
            // The first TItem gives the match and the second the new values: rows with the old dir
            // that are not deleted get the new dir.
            new TItem(i -> {
            	i.dir = itemTable.tab.getText();
            	i.deleteFlag = false;
            }).updateAll(cn, new TItem(i -> i.dir = newName.get()));
            cn.commit();
        }
        try (var cn = Main.localDb.cn()) {
            SConfig.update(cn, Names.selectTab, newName.get());
            cn.commit();
        }
        // Only products that contain a folder named after the old tab are offered the rename.
        var prods = productTable.rows.stream().filter(p -> new File(p.getPath() + File.separator + itemTable.tab.getText()).exists()).toList();
        if (!prods.isEmpty()) {
            if (message.confirm(
                "作品フォルダも変更しますか？\n\n" +
                "[いいえ] を選択すると、 [使用] のチェックボックスはすべてオフになります。",
                ButtonType.YES, ButtonType.NO
            ).orElse(ButtonType.NO).getButtonData() == ButtonData.YES) {
                for (var prod : prods) {
                    try {
                        Files.move(
                            Path.of(prod.getPath() + File.separator + itemTable.tab.getText()),
                            Path.of(prod.getPath() + File.separator + newName.get())
                        );
                    } catch (FileSystemException e) {
                        message.warn("'" + prod.getNameOrPath() + "' のファイルはロックされているため、フォルダ名を変更できませんでした。");
                    }
                }
            }
        }
        itemTable.tab.setText(newName.get());
        Optional<ProductRow> selectProductOpt = getSelectProduct();
        // With no selected product this loop leaves the checkboxes unchanged.
        for (var row : selectItem.rows) {
            selectProductOpt.ifPresent(Thrower.able(p -> {
                row.usedSup.setSelected(p.existsItem(row));
            }));
        }
    } catch (Exception e) {
        message.error(e);
    }}
    /**
     * The confirm lists NO first, and closing the dialog counts as NO, so only an explicit YES
     * moves the folder to the trash.
     */
    private void deleteDir (ItemTable itemTable) {try {
        if (
            message.confirm(
                "'" + itemTable.name() + "' をゴミ箱へ移動しますか？",
                ButtonType.NO, ButtonType.YES
            ).orElse(ButtonType.NO) == ButtonType.NO
        ) {
            return;
        }
        try {
            moveTrash(itemTable.path());
        } catch (FileSystemException e) {
            message.warn(
                "ファイルがロックされているため、ゴミ箱へ移動できませんでした。\n直前まで音声を再生していた場合、少し時間を置いてから再試行すると成功することがあります。"
            );
            return;
        }
        deleteDirData(itemTable.tab);
    } catch (Exception e) {
        message.error(e);
    }}
    /**
     * On confirm, the folder's data is soft-deleted and its name is stored as an ignore pattern
     * with no path separator, which reloadAll treats as folder-level, so the tab does not come
     * back.
     */
    private void ignoreDir (ItemTable itemTable) {try {
        if (itemTable.name().startsWith(NEW_DIR_NAME)) {
            message.warn(
               "'" + NEW_DIR_NAME + "' から始まる名前のフォルダは無視できません。"
            );
            return;
        }
        if (
            message.confirm(
                "'" + itemTable.name() + "' を無視するフォルダに設定します。\n"+
                "フォルダやファイルは削除されませんが、このアプリケーションのデータは削除されます。\n"+
                "よろしいですか？",
                ButtonType.NO, ButtonType.YES
            ).orElse(ButtonType.NO) == ButtonType.NO
        ) {
            return;
        }
        deleteDirData(itemTable.tab);
        try (var cn = Main.serverDb.cn()) {
            new MIgnore(i -> {i.path = itemTable.name();}).upsert(cn, NoChangeThen.throwException);
            cn.commit();
        }
    } catch (Exception e) {
        message.error(e);
    }}
    /**
     * A soft delete that flags the tab's live items as deleted, then drops the tab; files on disk
     * are left alone.
     */
    private void deleteDirData (Tab tab) {try {
        try (var cn = Main.serverDb.cn()) {
            new TItem(i -> {
                i.dir = tab.getText();
                i.deleteFlag = false;
            }).updateAll(cn, new TItem(i -> i.deleteFlag = true));
            cn.commit();
        }
        tabPane.getTabs().remove(tab);
    } catch (Exception e) {
        message.error(e);
    }}

    /**
     * Walks upward from a path, sending each empty folder to the trash, and stops at the first
     * folder with content or at the root. Folders already gone are passed over. With root /r and
     * an emptied /r/a/b, b is trashed, then a if now empty; the walk stops at /r since its length
     * is not greater than the root's.
     */
    public void deleteEmptyDir (String deletePath) throws IOException {
        File deleteDir = new File(deletePath);
        // An existing file is never deleted here; listFiles would return null for it.
        if (deleteDir.exists() && deleteDir.isFile()) {
            return;
        }
        while (
            !deleteDir.exists() || 
            Objects.requireNonNull(
                deleteDir.listFiles()
            ).length == 0
        ) {
            if (deleteDir.getPath().length() <= path().length()) {
                return;
            }
            if (deleteDir.exists()) {
                try {
                    moveTrash(deleteDir.getPath());
                } catch (FileSystemException e) {
                    message.warn("フォルダ '" + deleteDir.getName() + "' が空になったので削除しようとしましたが、ロックされているためできませんでした。");
                    return;
                }
            }
            deleteDir = deleteDir.getParentFile();
        }
    }
    /**
     * Each entry moves its root to the front of the list and reloads; the menu is disabled when no
     * other root exists.
     */
    private void reloadRootDirsMenu(Menu rootDirsMenu) {
        rootDirsMenu.getItems().clear();
        rootDirsMenu.getItems().addAll(
            getRootDirs().stream()
            .filter(l -> !l.equals(path()))
            .map(l -> FxUtils.newMenuItem(l, () -> {try {
                RootDir.addRootDir(l);
                saveAndLoad();
                reloadRootDirsMenu(rootDirsMenu);
            } catch (Exception e) {
                message.error(e);
            }})).toList()
        );
        if (rootDirsMenu.getItems().isEmpty()) {
            rootDirsMenu.setDisable(true);
        }
    }
    /**
     * Analysis is cancelled before the switch. When load returns anything but YES the old window
     * stays in use, so analysis is started again on it.
     */
    private void saveAndLoad () throws SQLException, IOException, NoSuchFieldException, IllegalAccessException {
        saveWindows.run();
        if (audioAnalyze.isRunning()) {
            audioAnalyze.cancel();
        }
        if (RootDir.load(stage) != ButtonType.YES) {
            audioAnalyze.run();
        }
    }
    /**
     * The trash lives at root/.noxplorer/trash and is created on first use.
     */
    private String getTrashPath() throws IOException {
        String trashPath = path() + File.separator + HUBS_DIR_NAME + File.separator + TRASH_DIR_NAME;
        Files.createDirectories(Path.of(trashPath));
        return trashPath;
    }
    /**
     * Prefixes a yyyy-MM-dd-HH-mm-ss_ time stamp to the name, so a folder bgm lands in the trash
     * as <stamp>_bgm. A path that no longer exists only raises a warning.
     */
    public void moveTrash (String trashPathStr) throws IOException {
        var moveFile = new File(trashPathStr);
        if (moveFile.exists()) {
            Files.move(
                Path.of(trashPathStr),
                Path.of(getTrashPath() + File.separator + Utils.getNow("yyyy-MM-dd-HH-mm-ss_") + moveFile.getName())
            );
            Log.write(
                Level.INFO, "'" + trashPathStr + "' をゴミ箱へ移動しました。"
            );
        } else {
            message.warn(
                "'" + moveFile.getName() + "' は既に存在しないため、ゴミ箱に移動できませんでした。"
            );
        }
    }

    /**
     * With auto and shuffle both on, releaseLimitWithConfirm is asked first and playback stops if
     * it says no. Intro mode stops at startTime plus the intro length: a skipped silence of 0.8 s
     * and an intro of 3 stop at 3.8 s.
     */
    public void playMusic (ItemRow row) {try {
        if (autoSwitch.isSelected() && shuffleSwitch.isSelected()) {
            if (!selectItem.releaseLimitWithConfirm("ランダム再生")) {
                return;
            }
        }
        disposeMusic();
        selectItem.setPlayRow(row);
        musicPlayer = new MediaPlayer(
            new Media(new File(row.getFullPath()).toURI().toString())
        );
        musicPlayer.setVolume(playVolume.getValue());
        double startTime = 0;
        if (muteTimeSkip.isSelected() && row.initData.startTime != null) {
            startTime = row.initData.startTime;
            musicPlayer.setStartTime(Duration.seconds(startTime));
        }
        if (introOnly.isSelected()) {
            musicPlayer.setStopTime(Duration.seconds(introTime.getValue() + startTime));
        }
        musicPlayer.play();

        // The play time goes into memory first so shuffle sees it even when the database write
        // fails, which is only reported.
        playDts.put(row.getId(), LocalDateTime.now());
        try (var cn = Main.localDb.cn()) {
            new TLocalItem(i -> {
                i.id = row.getId();
                i.playDt = LocalDateTime.now();
            }).upsert(cn, NoChangeThen.throwException);
            cn.commit();
        } catch (Exception e) {
            message.error(e);
        }
        FxUtils.setBackgroundColor(Color.PALEGREEN, row.getChangeColorTargets());
        playIcon.setIconLiteral("bx-stop");
        // When playback ends, nextMusic chooses what plays next.
        musicPlayer.setOnEndOfMedia(() -> {
            nextMusic();
        });
        musicPlayer.setOnError(() -> {try {
            message.warn("このファイルは再生できません。\n\n" + row.getNameOrPath());
            disposeMusic();
        } catch (Exception e1) {
            message.error(e1);
        }});
    } catch (Exception e) {
        message.error(e);
    }}
    public void nextMusic () {nextMusic(false);}
    /**
     * With skipAuto, or with auto off, no next row is chosen and playback ends. Shuffle draws at
     * random among audio rows not yet played since playStart; sequential play takes the audio row
     * with the smallest number above the current one.
     */
    public void nextMusic (boolean skipAuto) {try {
        if (selectItem == null || selectItem.getPlayRow() == null || musicPlayer == null) {
            return;
        }
        selectItem.getPlayRow().repaint(false);
        ItemRow nextRow = null;
        if (autoSwitch.isSelected() && !skipAuto) {
            if (shortSoundDelay.isSelected()) {
                // Short clips get a pause that fills up to one second: a 400 ms clip waits 600 ms.
                if (musicPlayer.getTotalDuration().toMillis() < 1000) {
                    Thread.sleep(1000 - (long)musicPlayer.getTotalDuration().toMillis());
                }
            }
            if (shuffleSwitch.isSelected()) {
                if (!selectItem.releaseLimitWithConfirm("ランダム再生")) {
                    return;
                }
                var targets = selectItem.rows.stream().filter(r -> {
                    // Never-played rows count as LocalDateTime.MIN, so they are always before
                    // playStart and stay in the draw.
                    return r.isAudio() && Utils.nvl(playDts.get(r.getId()), LocalDateTime.MIN).isBefore(playStart);
                }).toList();
                if (!targets.isEmpty()) {
                    nextRow = targets.get(new Random().nextInt(targets.size()));
                }
            } else {
                nextRow = selectItem.rows.stream().filter(r -> {
                    return r.isAudio() && r.getNumber() > selectItem.getPlayRow().getNumber();
                }).min(Comparator.comparing(ItemRow::getNumber)).orElse(null);
            }
        }
        if (nextRow != null) {
            playMusic(nextRow);
        } else {
            // No next row clears the play row but keeps the player; the nextPlay button then sees
            // the null row and disposes it.
            selectItem.setPlayRow(null);
            playIcon.setIconLiteral("bx-play");
        }
    } catch (Exception e) {
        message.error(e);
    }}
    /**
     * Also hides the triple-click cover whether or not music was playing.
     */
    public void disposeMusic () {try {
        if (musicPlayer != null) {
            musicPlayer.dispose();
            musicPlayer = null;
            if (selectItem.getPlayRow() != null) {
                selectItem.getPlayRow().repaint(false);
            }
            playIcon.setIconLiteral("bx-play");
        }
        tripleClickCover.setVisible(false);
    } catch (Exception e) {
        message.error(e);
    }}
    public void disposeVideo () {try {
        if (videoPlayer != null) {
            videoPlayer.dispose();
            videoPlayer = null;
        }
    } catch (Exception e) {
        message.error(e);
    }}
    /**
     * Removes any copy first, then appends with a space. "abc <used>" plus "<used>" becomes "abc
     * <used>"; changedFilter later folds the double space.
     */
    public void addFilter (String str) {try {
        filter.setValue(Utils.nvl(filter.getValue()).replace(str, "") + " " + str);
    } catch (Exception e) {
        message.error(e);
    }}
    public void deleteFilter (String str) {try {
        filter.setValue(Utils.nvl(filter.getValue()).replace(str, ""));
    } catch (Exception e) {
        message.error(e);
    }}
    /**
     * Works on the tokens from ItemTable.getSplitFilter, so only whole tokens with the prefix are
     * dropped.
     */
    public void deleteFilterStartWith (String filterStart) {try {
        var filters = ItemTable.getSplitFilter(filter.getValue());
        filters.removeIf(w -> w.startsWith(filterStart));
        filter.setValue(String.join(" ", filters));
    } catch (Exception e) {
        message.error(e);
    }}
    /**
     * While the filter box has focus, focus is moved on instead of calling changedFilter here.
     */
    public void changedFilterFromMenu () {
        if (filter.isFocused()) {
            FxUtils.focusNext(base);
        } else {
            changedFilter();
        }
    }
    public void changedFilter () {try{
        for (
            String filtered = Utils.nvl(filter.getValue()).replace("　", " ");
            true; filtered = filtered.replace("  ", " ")
        ) {
            if (!filtered.contains("  ")) {
                filter.setValue(filtered.trim());
                break;
            }
        }
        if (filter.getValue().isEmpty()) {
            reloadAll();
        } else {
            try (var cn = Main.localDb.cn()) {
            	String newFilter = filter.getValue();
            	
                new SFilterLog(o -> {o.text = newFilter;}).upsert(cn, NoChangeThen.throwException);
                cn.commit();
                // The value is set again after the list edit so the box keeps showing it.
                filter.getItems().remove(newFilter);
                filter.getItems().add(0, newFilter);
                filter.setValue(newFilter);
            }
            reloadAll();
        }
    } catch (Exception e) {
        message.error(e);
    }}
    
    public MenuItem getComboCopyMenu (CheckComboMenu combo) {
        return FxUtils.newMenuItem("コピー", () -> {try {
            combo.copyToClipboard();
        } catch (IllegalValueException e) {
            message.warn(e.getMessage());
        }});
    }

    /**
     * Fills the detail pane from a row while detailLoadOrSave blocks the change handlers from
     * saving back. Every view is hidden first, and the columns are reopened only for the row's
     * media type. A new row clears the fields, and the early return still resets the flag in
     * finally.
     */
    public void setDetail (ItemRow row) {
        if (detailLoadOrSave) {return;}
        detailLoadOrSave = true;
        try {
            detailRow = row;
            imageView.setVisible(false);
            videoView.setVisible(false);
            audioGrid.setVisible(false);
            imageColumn.setMaxWidth(0);
            audioColumn.setMaxWidth(0);
            disposeVideo();
            if (row.isNew()) {
                name.clear();
                path.clear();
                url.clear();
                description.clear();
                creatorChk.clear();
                tagChk.clear();
                imageView.setVisible(false);
                nameZoom.clear();
                return;
            }
            name.setText(row.name.getText());
            setDetailPath(row.getPath());
            url.setText(row.url.getText());
            // Descriptions are stored with "|" in place of line breaks; "a|b" shows as two lines.
            description.setText(Utils.nvl(row.description.getText()).replace("|", "\n"));
            creatorChk.clearAndCheck(true, row.creatorChk.getSelectedValues());
            tagChk.clearAndCheck(true, row.tagChk.getSelectedValues());
            nameZoom.setText(row.getNameOrPath());
            
            if (row.isImage()) {
                Image image = new Image(new File(row.getFullPath()).toURI().toString());
                imageView.setImage(image);
                imageView.setVisible(true);
                imageColumn.setMaxWidth(450);
            } else if (row.isVideo()) {
                String videoPathStr = new File(row.getFullPath()).toURI().toString();
                if (videoPlayer == null || !videoPathStr.equals(videoPlayer.getMedia().getSource())) {
                    Media media = new Media(videoPathStr);
                    videoPlayer = new MediaPlayer(media);
                    videoView.setMediaPlayer(videoPlayer);
                    videoPlayer.setVolume(playVolume.getValue());
                    videoPlayIcon.setIconLiteral("bx-play-circle");
                    videoPlayer.setOnPlaying(() -> {
                        videoPlayIcon.setIconLiteral("bx-stop-circle");
                        videoMenu.hide();
                    });
                    videoPlayer.setOnPaused(() -> {
                        videoPlayIcon.setIconLiteral("bx-play-circle");
                        videoMenu.hide();
                    });
                    videoPlayer.setOnStopped(() -> {
                        videoPlayIcon.setIconLiteral("bx-play-circle");
                    });
                    videoPlayer.setOnEndOfMedia(() -> {
                        videoPlayer.stop();
                    });
                    videoView.setVisible(true);
                    imageColumn.setMaxWidth(450);
                }
            } else if (row.isAudio()) {
                // The analysis values are shown with three decimals; the end time uses the default
                // format.
                endTime.setText(Utils.format(row.initData.endTime));
                startTime.setText(Utils.format(row.initData.startTime, 3));
                volume.setText(Utils.format(row.initData.volume, 3));
                loudness.setText(Utils.format(row.initData.loudness, 3));
                spectralFlux.setText(Utils.format(row.initData.spectralFlux, 3));
                spectralCentroid.setText(Utils.format(row.initData.spectralCentroid, 3));
                zeroCrossingRate.setText(Utils.format(row.initData.zeroCrossingRate, 3));
                mfcc.setText(Utils.format(row.initData.mfcc, 3));
                pitch.setText(Utils.format(row.initData.pitch, 3));
                pitchInstantaneousConfidence.setText(Utils.format(row.initData.pitchInstantaneousConfidence, 3));
                bpm.setText(Utils.format(row.initData.bpm, 3));
                onsetRate.setText(Utils.format(row.initData.onsetRate, 3));
                temporalCentroid.setText(Utils.format(row.initData.temporalCentroid, 3));
                hpcp.setText(Utils.format(row.initData.hpcp, 3));
                key.setText(Utils.nvl(row.initData.strKey));
                audioGrid.setVisible(true);
                audioColumn.setMaxWidth(400);
            }
        } finally {
            detailLoadOrSave = false;
        }
    }
    /**
     * Copies the detail fields back to detailRow, but only values that differ, so unchanged fields
     * cause no save. The path is normalised first: "bgm\a.wav" typed in is shown and saved as
     * "bgm/a.wav".
     */
    private void saveDetail () {try {
        if (detailLoadOrSave) {return;}
        detailLoadOrSave = true;
        setDetailPath(getDetailPath());
        ThrowableBiConsumer<FocusEvent, String> setTextNeed = (fcs, text) -> {
            if (!Utils.nvl(fcs.getText()).equals(Utils.nvl(text))) {
                // setTextWithEvents lets the row's own field handlers run for the change.
                fcs.setTextWithEvents(text);
            }
        };
        setTextNeed.accept(detailRow.nameFcs, name.getText());
        setTextNeed.accept(detailRow.pathFcs, path.getText());
        setTextNeed.accept(detailRow.urlFcs, url.getText());
        String newDescription = description.getText().replace("\n", "|");
        if (!Utils.nvl(detailRow.description.getText()).equals(Utils.nvl(newDescription))) {
            detailRow.description.setText(newDescription);
            detailRow.save();
        }
        ThrowableBiConsumer<CheckComboMenu, List<String>> setListNeed = (chk, values) -> {
            // List equals is order-sensitive, so the same values in another order are written
            // again.
            if (!chk.getSelectedValues().equals(values)) {
                chk.clearAndCheck(true, true, values);
            }
        };
        setListNeed.accept(detailRow.creatorChk, creatorChk.getSelectedValues());
        setListNeed.accept(detailRow.tagChk, tagChk.getSelectedValues());
        detailLoadOrSave = false;
    } catch (Exception e) {
        detailLoadOrSave = false;
        message.error(e);
    }}
    /**
     * Returns the first selected product, or empty when there is no product table yet or the
     * lookup fails.
     */
    public Optional<ProductRow> getSelectProduct () {
        try {
        if (productTable == null) {
            return Optional.empty();
        } else {
            return productTable.rows.stream().filter(ProductRow::isSelected).findFirst();
        }
        } catch (Exception e) {
            message.error(e);
        }return Optional.empty();
    }
    public void openDir (String dirPath) {try {
        var dir = new File(dirPath);
        if (!dir.exists()) {
            message.warn("フォルダがありません。");
            return;
        }
        FxUtils.desktop(d -> d.open(dir));
    } catch (Exception e) {
        message.error(e);
    }}

    /**
     * サーバー、ローカル のデータベースファイルをバックアップとしてコピーし、
     * データベースファイルがあるフォルダを開きます。
     */
    public void backupDb () {try {
        // Both copies share one suffix, so a matching pair can be found later.
        String suffix = Utils.getNow("_yyyy-MM-dd-HH-mm-ss");
        Files.copy(
            Path.of(Main.localDb.path),
            Path.of(Utils.getFileNameAdd(Main.localDb.path, suffix))
        );
        Files.copy(
            Path.of(Main.serverDb.path),
            Path.of(Utils.getFileNameAdd(Main.serverDb.path, suffix))
        );
        message.info(
            "2つのデータベースファイルをコピーしました。\n\n" +
            "素材ファイルはコピーしていません。\n" +
            "素材ファイルのバックアップが必要な場合は、別途コピーしてください。"
        );
        FxUtils.desktop(d -> d.open(new File(Main.localDb.path).getParentFile()));
        FxUtils.desktop(d -> d.open(new File(Main.serverDb.path).getParentFile()));
    } catch (Exception e) {
        message.error(e);
    }}
    /**
     * Each table goes to a CSV named after its class in a new uniquely named folder; importDataSub
     * looks files up by the same names.
     */
    public void exportAllData () {try {
        var chooser = new DirectoryChooser();
        chooser.setTitle("データの出力先フォルダを選択してください。");
        File outputDir = chooser.showDialog(stage);
        if (outputDir == null) {
            return;
        }
        String csvDir = outputDir.getPath() + File.separator + Utils.appPrp.getString("appName") + " Data";
        csvDir = Utils.getUniqueDirName(csvDir);
        Files.createDirectories(Path.of(csvDir));
        try (var cn = Main.serverDb.cn()) {
            new TItem().exportCsv(cn, TItem.class, csvDir + File.separator + "TItem.csv");
            new TProduct().exportCsv(cn, TProduct.class, csvDir + File.separator + "TProduct.csv");
            new MDirAlias().exportCsv(cn, MDirAlias.class, csvDir + File.separator + "MDirAlias.csv");
            new MUrl().exportCsv(cn, MUrl.class, csvDir + File.separator + "MUrl.csv");
            new MIgnore().exportCsv(cn, MIgnore.class, csvDir + File.separator + "MIgnore.csv");
        }
        try (var cn = Main.localDb.cn()) {
            new MAudioWeight().exportCsv(cn, MAudioWeight.class, csvDir + File.separator + "MAudioWeight.csv");
            new SConfig().exportCsv(cn, SConfig.class, csvDir + File.separator + "SConfig.csv");
            new SFilterLog().exportCsv(cn, SFilterLog.class, csvDir + File.separator + "SFilterLog.csv");
            new TLocalItem().exportCsv(cn, TLocalItem.class, csvDir + File.separator + "TLocalItem.csv");
        }
        message.info(exportMsg);
    } catch (Exception e) {
        message.error(e);
    }}
    public void exportFilterData () {try {
        // Reloads first so selectItem's data matches the current filter; only that data is
        // written, as TItem.csv.
        reloadAll();
        var chooser = new DirectoryChooser();
        chooser.setTitle("データの出力先フォルダを選択してください。");
        File outputDir = chooser.showDialog(stage);
        if (outputDir == null) {
            return;
        }
        String csvDir = outputDir.getPath() + File.separator + Utils.appPrp.getString("appName") + " Data";
        csvDir = Utils.getUniqueDirName(csvDir);
        Files.createDirectories(Path.of(csvDir));
        String tableCsvName = csvDir + File.separator + "TItem.csv";
        new TItem().exportCsv(selectItem.initData, tableCsvName);
        message.info(exportMsg);
    } catch (Exception e) {
        message.error(e);
    }}
    /**
     * Choosing backup runs backupDb first; closing the dialog cancels. Each CSV that is present is
     * imported in one go over both databases, and a success restarts the app.
     */
    public void importData (boolean rewrite) {try {
        switch (message.confirm(
            "データをインポートすると、アプリケーションが起動できなくなる恐れがあります。\n"+
            "データベースをバックアップすることをお勧めします。",
            new ButtonType("バックアップして続行", ButtonData.YES),
            new ButtonType("バックアップせずに続行", ButtonData.NO),
            new ButtonType("キャンセル", ButtonData.CANCEL_CLOSE)
        ).orElse(ButtonType.CANCEL).getButtonData()) {
            case CANCEL_CLOSE -> {return;}
            case YES -> {backupDb();}
            default -> {}
        }
        var chooser = new DirectoryChooser();
        chooser.setTitle("取り込むCSVファイルが入ったフォルダを選択してください。");
        File inputDir = chooser.showDialog(stage);
        if (inputDir == null) {
            return;
        }
        int counter = 0;
        try (
            var serverCn = Main.serverDb.cn();
            var localCn = Main.localDb.cn();
        ) {
            counter += importDataSub(serverCn, TItem.class, inputDir, rewrite, d -> {try {
                // Items with both dir and path get a unique path among live rows in that dir,
                // trying " (2)", then " (3)" and so on, through Utils.getFileNameAdd.
                if (
                    Utils.nvl(d.dir).isEmpty() == false &&
                    Utils.nvl(d.path).isEmpty() == false
                ) {
                    int pathNo = 1;
                    var samePath = new TItem(t -> {
                        t.deleteFlag = false;
                        t.dir = d.dir;
                        t.path = d.path;
                    });
                    while (samePath.exists(serverCn)) {
                        samePath.path = Utils.getFileNameAdd(
                            d.path, " (" + ++pathNo + ")"
                        );
                    }
                    d.path = samePath.path;
                }
                d.setUniqueId(serverCn, TItem.class);
            } catch (Exception e) {
                message.error(e);
            }});
            counter += importDataSub(serverCn, TProduct.class, inputDir, rewrite, d -> {
                d.setUniqueId(serverCn, TProduct.class);
            });
            counter += importDataSub(serverCn, MDirAlias.class, inputDir, rewrite);
            counter += importDataSub(serverCn, MUrl.class, inputDir, rewrite, d -> {
                d.setUniqueId(serverCn, MUrl.class);
            });
            counter += importDataSub(serverCn, MIgnore.class, inputDir, rewrite);
            counter += importDataSub(localCn, SConfig.class, inputDir, rewrite);
            counter += importDataSub(localCn, SFilterLog.class, inputDir, rewrite);
            counter += importDataSub(localCn, TLocalItem.class, inputDir, rewrite);

            // Both commits run only after every table has imported; any exception skips them and
            // shows a warning.
            serverCn.commit();
            localCn.commit();
        } catch (Exception e) {
            String msg;
            // A message with "UNIQUE constraint failed" is reported as duplicate data.
            if (e.getMessage().contains("UNIQUE constraint failed")) {
                msg = "データが重複しているため、インポートできませんでした。";
            } else {
                msg = "エラーが発生したため、インポートできませんでした。";
            }
            message.warn(
                msg + System.lineSeparator() + System.lineSeparator() + e.getMessage(), e.getMessage()
            );
            return;
        }
        if (counter == 0) {
            message.info(
                "取り込む対象となるデータがありませんでした。\n"+
                "ファイル名は 'TItem.csv' など、エクスポート時に出力されるファイル名と同じ名称にしてください。"
            );
        } else {
            message.info(counter + "件のデータを取り込みました。");
            if (!restart()) {
                message.error("アプリケーションを再起動しようとしましたが、実行ファイルが見つかりませんでした。");
                FxUtils.close(stage);
            }
        }
    } catch (Exception e) {
        message.error(e);
    }}
    /**
     * The CSV name is the simple class name, so TItem reads TItem.csv. A missing file counts 0.
     * With rewrite, the table is emptied before import.
     */
    private <S extends DbTableIdLess> int importDataSub (
    	Connection cn, Class<S> type, File csvDir, boolean rewrite, ThrowableConsumer<S> consumer
    ) throws SQLException, IllegalAccessException, IOException, NoSuchFieldException {
        String dataCsvName = csvDir.getPath() + File.separator + Utils.getLast(type.getName()) + ".csv";
        if (new File(dataCsvName).exists()) {
            var data = Utils.instance(type);
            if (rewrite) {
                data.deleteAll(cn);
            }
            return data.importCsv(cn, type, dataCsvName, true, consumer);
        }
        return 0;
    }
    private <S extends DbTableIdLess> int importDataSub (
    	Connection cn, Class<S> type, File csvDir, boolean rewrite
    ) throws SQLException, IllegalAccessException, IOException, NoSuchFieldException {
        return importDataSub(cn, type, csvDir, rewrite, d -> {});
    }
    /**
     * On Windows, NO runs the installer's uninstall and exits, while YES deletes local data first.
     * Elsewhere only local data can be deleted. An exception shows the error and exits.
     */
    private void uninstall() {try {
        String msiProductCode = "A7CDC0B0-A7AC-3134-B7E1-28A1A146BFEF";
        // Removes the preference node, then opens the app data folder for manual deletion, with an
        // extra warning when a default material folder is found there.
        ThrowableSupplier<Boolean> deleteData = () -> {
            Utils.pref.removeNode();
            boolean existsMaterialDir = false;
            for (var f : Objects.requireNonNullElse(new File(Utils.getAppData()).listFiles(), new File[0])) {
                if (f.getName().startsWith(DEF_ROOT_DIR)) {
                    existsMaterialDir = true;
                    break;
                }
            }
            if (new File(Utils.getAppData()).exists()) {
                message.info(
                    "ローカルデータのうち、レジストリの削除が完了しました。\n\n" +
                    "続いて、ローカルデータの入ったフォルダを開きます。\n" +
                    "中に必要な素材ファイルなどが含まれていないことを確認したのち、手作業で削除してください。" +
                    (existsMaterialDir ? "\n\n特に「素材フォルダ」の中は念入りに確認してください。" : "")
                );
                openDir(Utils.getAppData());
            } else {
                message.info("レジストリの削除が完了しました。\nローカルデータフォルダは既に存在しないため、これでローカルデータの削除は完了しました。");
            }
            return true;
        };
        ThrowableRunnable runMsiUninstall = () -> {
            Runtime.getRuntime().exec(
                "MsiExec.exe /X{" + msiProductCode + "}"
            );
        };
        if (Utils.getOs() == Utils.Os.windows) {
            switch (
                message.confirm(
                    Utils.appPrp.getString("appName") + "をアンインストールします。\n"+
                    "ローカルデータは削除しますか？\n\n"+
                    "ローカルデータには、個人設定・検索履歴・音楽再生履歴などが含まれます。",
                    new ButtonType("キャンセル", ButtonData.CANCEL_CLOSE),
                    new ButtonType("ローカルデータを削除してアンインストール", ButtonData.YES),
                    new ButtonType("ローカルデータを削除せずにアンインストール", ButtonData.NO)
                ).orElse(ButtonType.CANCEL).getButtonData()
            ) {
                case NO -> {
                    runMsiUninstall.run();
                    Platform.exit();
                    return;
                }
                case YES -> {
                    if (deleteData.get()) {
                        runMsiUninstall.run();
                        Platform.exit();
                    }
                    return;
                }
                default -> {return;}
            }
        } else {
            if (message.confirm(
                "Windows以外のPCではここからアンインストールできません。OS標準の手順でアンインストールしてください。\n"+
                "ここでは、ローカルデータの削除のみ可能です。\n\n"+
                "ローカルデータを削除しますか？\n\n"+
                "ローカルデータには、個人設定・検索履歴・音楽再生履歴などが含まれます。",
                new ButtonType("キャンセル", ButtonData.NO),
                new ButtonType("ローカルデータ削除", ButtonData.YES)
            ).orElse(ButtonType.CANCEL).getButtonData() != ButtonData.YES) {
                return;
            }
            if (deleteData.get()) {
                Platform.exit();
            }
        }
    } catch (Exception e) {
        message.error(e);
        Platform.exit();
    }}
    /**
     * The lock file holds the user name of whoever is editing this root.
     */
    private Path lckPath () {
        return Path.of(path() + File.separator + HUBS_DIR_NAME + File.separator + LOCK_FILE_NAME);
    }
    /**
     * Takes or releases the edit lock, then applies the mode to the server database and every
     * registered control. A lock held by another user name turns edit mode off and returns false;
     * a lock with this user's name counts as its own. Leaving edit mode deletes only this user's
     * lock.
     */
    private boolean editModeChanged () {try {
        String userName = System.getProperty("user.name");
        if (editable()) {
            if (!lckPath().toFile().exists()) {
                Files.createDirectories(lckPath().getParent());
                Files.write(lckPath(), List.of(userName));
            } else {
                String owner = Files.readString(lckPath()).trim();
                if (!owner.equals(userName)) {
                    editMode.setSelected(false);
                    message.warn(
                        "他のユーザーが編集しているため、編集できません。\n\n" +
                        "ユーザー : " + owner
                    );
                    // Applies the read-only state, which a start in edit mode has not yet done.
                    editModeChanged();
                    return false;
                }
            }
        } else {
            if (lckPath().toFile().exists()) {
                if (Files.readString(lckPath()).trim().equals(userName)) {
                    Files.delete(lckPath());
                }
            }
        }
        Main.serverDb.editable = editable();
        editableOnlyMenus.forEach(m -> m.setDisable(!editable()));
        editableOnlyTexts.forEach(t -> t.setEditable(editable()));
        editableOnlyCheckMenus.forEach(t -> t.setEditable(editable()));
        editableOnlyCheckBoxes.forEach(c -> c.setDisable(!editable()));
        editableOnlyButtons.forEach(b -> b.setDisable(!editable()));
        if (editable()) {
            // Audio analysis is started only in edit mode.
            audioAnalyze.run(true);
        }
        return true;
    } catch (Exception e) {
        message.error(e);
    }return false;}
    public boolean editable() {return editMode.isSelected();}
    /**
     * Returns the item so it can be wrapped inline in a menu list; it is disabled at once when
     * edit mode is off.
     */
    public MenuItem addEditableOnly(MenuItem menu) {
    	editableOnlyMenus.add(menu);
    	menu.setDisable(!editable());
    	return menu;
    }
    public void addEditableOnly(TextInputControl... texts) {
        for (var text : texts) {
        	editableOnlyTexts.add(text);
            text.setEditable(editable());
        }
    }
    public void addEditableOnly(CheckComboMenu... checkMenus) {
        for (var checkMenu : checkMenus) {
        	editableOnlyCheckMenus.add(checkMenu);
            checkMenu.setEditable(editable());
        }
    }
    public void addEditableOnly(CheckBoxSup... checkBoxes) {
        for (var checkBox : checkBoxes) {
        	editableOnlyCheckBoxes.add(checkBox);
            checkBox.setDisable(!editable());
        }
    }
    public void addEditableOnly(Button... buttons) {
        for (var button : buttons) {
        	editableOnlyButtons.add(button);
            button.setDisable(!editable());
        }
    }
    /**
     * Every tooltip under parent shows for 10 seconds in a 13-point font.
     */
    public static void toolTipSetter(Pane parent) {
        FxUtils.allToolTipRun(toolTip -> {
            toolTip.setShowDuration(Duration.seconds(10));
            toolTip.setFont(new Font(13));
        }, parent);
    }
    /**
     * Asks for a new page size, saves it, updates the menu labels and reloads; a cancelled input
     * changes nothing.
     */
    private void setLoadDataMax () {try {
        var newMaxOpt = InputBox.show(
            "一度に表示できる素材データの数を入力してください。\n"+
            "この数が多すぎるとクラッシュしやすくなります（目安 1000 ～ 2000）",
            String.valueOf(getLoadDataMax()), stage, Formatter.integer()
        );
        if (newMaxOpt.isPresent()) {
            try (var cn = Main.localDb.cn()) {
                SConfig.update(cn, Names.loadDataMax, newMaxOpt.get());
                cn.commit();
            }
            setLoadDataMaxMenuText();
            reloadAll();
        }
    } catch (Exception e) {
        message.error(e);
    }}
    public Integer getLoadDataMax () throws SQLException, IllegalAccessException{
        try (var cn = Main.localDb.cn()) {
            return getLoadDataMax(cn);
        }
    }
    public Integer getLoadDataMax (Connection cn) throws SQLException, IllegalAccessException{
        // Defaults to 1000 when no value is stored.
        return Utils.nvl(new SConfig.Data(cn).loadDataMax(), 1_000);
    }
    private void setLoadDataMaxMenuText () throws SQLException, IllegalAccessException {
        maxSettingMenu.setText("一度に表示できるデータ量 : " + getLoadDataMax() + " 件");
        for (var offsetMenu : offsetMenus) {
            offsetMenu.setText("次の " + getLoadDataMax() + " 件を表示");
        }
    }
    /**
     * Passes the current filter and the edit flag as "1" or "0"; callers treat false as a failed
     * relaunch and report it.
     */
    private boolean restart() throws IOException {
        return FxUtils.restart(stage, filter.getValue(), editable()?"1":"0", "1");
    }
}
