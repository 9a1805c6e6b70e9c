/*
 * Runs a modal dialog for editing the integer weights used to judge similar audio, stored as
 * records of MAudioWeight in the local database. Each text field's id must equal a declared field
 * name of MAudioWeight, because values are copied both ways by reflection through fieldMap. The
 * values loaded at start, or last saved, serve as the baseline that changed() compares against to
 * enable the save button and to decide whether closing needs a confirmation. Saving inserts a new
 * record instead of updating, and undo steps to an earlier record by comparing insert times, using
 * undoDt as the cursor.
 */
package org.draberen.noxplorer.master;

import java.lang.reflect.Field;
import java.net.URL;
import java.sql.Connection;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.draberen.common.Utils;
import org.draberen.common.fx.Formatter;
import org.draberen.common.fx.FxUtils;
import org.draberen.common.fx.Message;
import org.draberen.noxplorer.Main;
import org.draberen.noxplorer.db.table.MAudioWeight;
import org.draberen.noxplorer.item.RootDir;

public class AudioWeight implements Initializable {

	@FXML
	private AnchorPane base;
	@FXML
	private TextField endTime;
	@FXML
	private TextField loudness;
	@FXML
	private TextField spectralFlux;
	@FXML
	private TextField spectralCentroid;
	@FXML
	private TextField zeroCrossingRate;
	@FXML
	private TextField mfcc;
	@FXML
	private TextField pitch;
	@FXML
	private TextField bpm;
	@FXML
	private TextField onsetRate;
	@FXML
	private TextField temporalCentroid;
	@FXML
	private TextField hpcp;
	@FXML
	private TextField intKey;
	@FXML
	private Button save;
	@FXML
	private Button undo;
	@FXML
	private Button reset;
	@FXML
	private Label insertDt;

	/**
	 * 操作対象のテキストフィールド一覧（IDを設定してある物）
	 */
	private List<TextField> fieldControls;
	/**
	 * テキストフィールドからDBフィールドの変数を取得するMap
	 */
	private Map<TextField, Field> fieldMap;
	/**
	 * 画面へ表示しているテーブル型のデータ
	 */
	private MAudioWeight mAudioWeight;
	/**
	 * データを戻す際の基準となる一個前の更新日時
	 */
	private LocalDateTime undoDt;

	private final Message message = Main.message;
	/**
	 * Kept so the close handler and the Escape key can close this dialog.
	 */
	private final Stage stage;

	/**
	 * Private because instances are only created by show, which hands the controller to the FXML
	 * loader.
	 */
	private AudioWeight(final Stage stage) {
		this.stage = stage;
	}

	/**
	 * 音声重み画面を表示する。
	 * 
	 * @param parent 親ステージ
	 */
	public static void show(final Stage parent) {
		try {
			Stage stage = new Stage();
			FXMLLoader loader = new FXMLLoader(AudioWeight.class.getResource("AudioWeight.fxml"));
			loader.setController(new AudioWeight(stage));
			stage.setTitle(Utils.appPrp.getString("appName") + " - 似ている音声判定の比重設定");
			stage.setScene(new Scene(loader.load()));
			stage.setMinWidth(330);
			stage.setMinHeight(330);
			// Restores the stored window size keyed by this class name; centering over the parent
			// is skipped when the window comes back maximized.
			FxUtils.loadWindowSize(Main.localDb, stage, AudioWeight.class.getName(), 20);
			if (!stage.isMaximized()) {
				FxUtils.setCenter(parent, stage);
			}
			stage.initModality(Modality.APPLICATION_MODAL);
			// Blocks the caller until the dialog closes.
			stage.showAndWait();
		} catch (Exception e) {
			Main.message.error(e);
		}
	}

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		try {
			//	部品組み立て
			fieldControls = List.of(endTime, loudness, spectralFlux, spectralCentroid, zeroCrossingRate, mfcc, pitch, bpm, onsetRate, temporalCentroid, hpcp, intKey);
			fieldMap = new HashMap<>();
			for (var control : fieldControls) {
				// Throws NoSuchFieldException when an id has no same-named field, which aborts the
				// rest of initialization and is reported below.
				fieldMap.put(control, MAudioWeight.class.getDeclaredField(control.getId()));
			}

			//	値取得
			try (Connection cn = Main.localDb.cn()) {
				mAudioWeight = MAudioWeight.select(cn);
			}

			//	値を画面へ表示
			setValues(mAudioWeight);

			//	イベント設定
			for (var entry : fieldMap.entrySet()) {
				// Listeners are attached after setValues, so the initial fill does not fire them;
				// save is disabled explicitly just below.
				entry.getKey().setTextFormatter(Formatter.integer());
				entry.getKey().textProperty().addListener((observable, oldValue, newValue) -> {
					save.setDisable(!changed());
				});
			}
			save.setDisable(true);
			save.setOnAction(e -> save());

			//	× で終了できるイベント
			FxUtils.addCloseRequestEvents(stage, 0, false, () -> {
				// Returning true lets the window close and false keeps it open.
				try {
					//	保存判定
					if (!changed()) {
						//	何も値を触っていない場合はスルー
						return true;
					}

					Optional<ButtonType> optionalButtonType;
					// With a blank field saving would fail, so only cancel and discard are
					// offered.
					if (getEmptyField() == null) {
						//	空白項目が無い場合
						optionalButtonType = message.confirm("変更は保存されていません。",
								new ButtonType("保存して終了", ButtonBar.ButtonData.YES),
								new ButtonType("保存せずに終了", ButtonBar.ButtonData.NO),
								new ButtonType("キャンセル", ButtonBar.ButtonData.CANCEL_CLOSE));
					} else {
						//	空白項目が存在する場合
						optionalButtonType = message.confirm("入力されていない項目があるため、保存できません。",
								new ButtonType("キャンセル", ButtonBar.ButtonData.CANCEL_CLOSE),
								//	入力されていない項目は保存しても登録されないので、「保存して終了」の選択肢は設けない
								new ButtonType("保存せずに終了", ButtonBar.ButtonData.NO));
					}
					return switch (optionalButtonType.orElse(ButtonType.CANCEL).getButtonData()) {
						case YES -> {
							//	保存して終了 (保存に失敗した場合は保存ボタンが使用可能のまま残り、閉じない)
							save();
							// save leaves the button enabled when it fails, so the window stays
							// open in that case.
							yield save.isDisable();
						}
						case NO -> {
							//	保存せずに終了
							yield true;
						}
						default -> false;
					};
				} catch (Exception e) {
					message.error(e);
					return false;
				}
			});
			//	エスケープで終了
			base.addEventFilter(KeyEvent.KEY_PRESSED, e -> {
				// Escape goes through FxUtils.close, which presumably routes through the same
				// close check for unsaved changes.
				if (e.getCode() == KeyCode.ESCAPE) {
					FxUtils.close(stage);
				}
			});

			undo.setOnAction(e -> {
				//	一個前のデータを表示
				try (Connection cn = Main.localDb.cn()) {
					// Takes the first undeleted record, in selectAll order, whose insert time is
					// earlier than the one shown; when none exists the default values are shown
					// instead.
					MAudioWeight record = new MAudioWeight(t -> t.deleteFlag = false).selectAll(cn, MAudioWeight.class).stream()
							.filter(t -> t.insertDt.isBefore(undoDt)).findFirst().orElse(MAudioWeight.getDefault());
					setValues(record);
					// The baseline record is left unchanged, so the loaded older values count as
					// edits until saved.
					save.setDisable(!changed());
				} catch (Exception ex) {
					message.error(ex);
				}
			});
			reset.setOnAction(e -> {
				try {
					//	初期値反映
					setValues(MAudioWeight.getDefault());
					// Like undo, reset only changes the screen; nothing is stored until save is
					// pressed.
					save.setDisable(!changed());
				} catch (Exception ex) {
					message.error(ex);
				}
			});

			//	ツールチップ設定
			RootDir.toolTipSetter(base);
		} catch (Exception e) {
			message.error(e);
		}
	}

	/**
	 * 引数の値を画面へ表示
	 */
	private void setValues(MAudioWeight record) throws IllegalAccessException {
		for (var entry : fieldMap.entrySet()) {
			// String.valueOf gives the same text form that changed() compares against.
			entry.getKey().setText(String.valueOf(entry.getValue().get(record)));
		}
		setInsertDt(record);
	}

	/**
	 * 更新日時を画面へ表示
	 */
	private void setInsertDt(MAudioWeight record) {
		// Moving undoDt to the shown record's time makes repeated undo presses step further back.
		undoDt = record.insertDt;
		insertDt.setText("更新日時 : " + (record.insertDt == null
				? "なし（初期値）" : DateTimeFormatter.ofPattern("y/M/d HH:mm:ss").format(record.insertDt)));
		// A record without an insert time has nothing older to go to, so undo is disabled.
		undo.setDisable(undoDt == null);
	}

	/**
	 * 値の変更有無
	 * 
	 * @return true:変更あり false:変更なし
	 */
	private boolean changed() {
		try {
			for (var entry : fieldMap.entrySet()) {
				// Compares text, so "05" counts as a change from a stored 5.
				if (!entry.getKey().getText().equals(String.valueOf(entry.getValue().get(mAudioWeight)))) {
					return true;
				}
			}
		} catch (Exception e) {
			message.error(e);
		}
		// No differing field, or a reflection failure already reported, both count as unchanged.
		return false;
	}

	/**
	 * データの保存
	 */
	private void save() {
		try {
			//	入力チェック
			TextField emptyField = getEmptyField();
			// Focuses the first blank field, in fieldControls order, so the user sees what is
			// missing.
			if (emptyField != null) {
				message.warn("値が入力されていません。");
				emptyField.requestFocus();
				return;
			}

			//	テーブルオブジェクトに値を設定
			mAudioWeight = new MAudioWeight();
			for (var entry : fieldMap.entrySet()) {
				// A value that Integer.valueOf cannot parse throws here and is reported by the
				// catch below, before anything is written.
				entry.getValue().set(mAudioWeight, Integer.valueOf(entry.getKey().getText()));
			}

			//	DB保存
			try (Connection cn = Main.localDb.cn()) {
				// Always inserts a new record, so earlier weights stay available for undo.
				mAudioWeight.insert(cn);
				cn.commit();
			}

			//	保存ボタンを使用不可へ変更
			save.setDisable(true);

			//	更新日時を表示
			setInsertDt(mAudioWeight);
		} catch (Exception e) {
			message.error(e);
		}
	}

	/**
	 * Returns the first field with empty text, in fieldControls order, or null when every field is
	 * filled.
	 */
	private TextField getEmptyField() {
		return fieldControls.stream().filter(t -> t.getText().isEmpty()).findFirst().orElse(null);
	}
}
