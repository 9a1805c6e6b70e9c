/*
 * JavaFX entry point: it opens the local SQLite database, upgrades it and makes sure at least one
 * root directory is registered. It then loads the root directories into the primary stage. main
 * keeps the command-line arguments so that start can pass them to RootDir.load when exactly three
 * are given. The public static fields are shared program-wide. If the stage is not showing when
 * start ends, whether by cancel, failure or a load that shows nothing, the application exits.
 */
package org.draberen.noxplorer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.prefs.Preferences;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.scene.control.ButtonBar.ButtonData;
import javafx.scene.control.ButtonType;
import javafx.stage.Stage;

import org.draberen.common.Utils;
import org.draberen.common.db.SqliteConvertor;
import org.draberen.common.db.SqliteRunner;
import org.draberen.common.fx.FxUtils;
import org.draberen.common.fx.Message;
import org.draberen.noxplorer.item.RootDir;

public class Main extends Application
{
	public static final List<String> audioExtensions = List.of("mp3","aac","aif","aiff","wav");
	public static final List<String> imageExtensions = List.of("bmp","gif","jpeg","jpg","png");
	public static final List<String> videoExtensions = List.of("mp4","m4a","m4v","fxm","flv");

	/**
	 * Kept statically because launch is called without arguments and start reads them later.
	 */
	private static String[] args;
	
	public static Message        message;
	public static Preferences    pref;
	public static SqliteRunner   localDb;
	public static SqliteRunner   serverDb;
	
	public static void main(String[] args)
	{
		Main.args = args;
		launch();
	}
	
	@Override
	public void start(Stage primaryStage)
	{
		try
		{
			FxUtils.appStart(primaryStage, Main.class);
			Main.message = new Message(primaryStage);
			
			Main.pref = Preferences.userNodeForPackage(Main.class);
			
			// ローカルデータベースオープン
			if(Utils.debugMode)
			{
				// Debug mode opens the database file in the source tree directly.
				Main.localDb = new SqliteRunner(
					new SqliteConvertor(),
					"Noxplorer/src/main/resources/org/draberen/noxplorer/Local.sqlite"
				);
			}
			else
			{
				// Otherwise it passes the bundled Local.sqlite resource together with a path under
				// the app data folder.
				Main.localDb = new SqliteRunner(
					new SqliteConvertor(),
					this.getClass().getResourceAsStream("Local.sqlite"),
					Utils.getAppData()+File.separator+"Local.sqlite"
				);
			}
			
			// Upgrades the local schema before any root directory lookup.
			AppUpdate.ofLocal();
	
			// ルートディレクトリ登録
			if(RootDir.getRootDirs().isEmpty())
			{
				var answer = Main.message.confirm(
					"""
					素材を入れるフォルダを選択してください。
					特に決まっていない場合は [規定の場所にフォルダを作成] を選んでください。""",
					new ButtonType("フォルダ選択", ButtonData.YES),
					new ButtonType("規定の場所にフォルダを作成", ButtonData.NO),
					new ButtonType("キャンセル", ButtonData.CANCEL_CLOSE)
				).orElse(ButtonType.CANCEL);
				
				// YES lets the user pick a folder and stops if none is chosen. NO creates a
				// uniquely named default folder under app data and registers it. A closed dialog
				// falls back to CANCEL, whose data is CANCEL_CLOSE, so it stops startup like the
				// cancel button.
				switch (answer.getButtonData())
				{
				case YES:
					if(!RootDir.openRootDirChooser(primaryStage)) return;
					break;
				case NO:
					var path = Utils.getUniqueDirName(Utils.getAppData()+File.separator+RootDir.DEF_ROOT_DIR);
					Files.createDirectories(Path.of(path));
					RootDir.addRootDir(path);
					break;
				case CANCEL_CLOSE:
					return;
				default:
					break;
				}
			}
			
			// ルートディレクトリ読み込み
			ButtonType bResetDirClick;
			// With three arguments, the first is passed as is and each of the other two becomes a
			// flag that is true only when it is exactly "1".
			if(args.length==3)
			{
				bResetDirClick = RootDir.load(primaryStage, args[0], args[1].equals("1"), args[2].equals("1"));
			}
			else
			{
				bResetDirClick = RootDir.load(primaryStage);
			}
			
			// A NO answer from load lets the user choose another root, and then loads once more.
			if(bResetDirClick.getButtonData().equals(ButtonData.NO))
			{
				if(!RootDir.openRootDirChooser(primaryStage)) return;
				else bResetDirClick = RootDir.load(primaryStage);
			}
		}
		catch(Exception e)
		{
			Message.def().error(e);
		}
		finally
		{
			// Exits when nothing is showing, so an early return or an error does not leave the
			// JavaFX runtime running with no window.
			if(!primaryStage.isShowing()) Platform.exit();
		}
	}
}
