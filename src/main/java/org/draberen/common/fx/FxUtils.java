/*
 * Static JavaFX helpers shared by the application's screens. A single registry of per-stage close
 * callbacks runs in priority order when a window is asked to close and can veto the close;
 * appStart and loadWindowSize both register into it. Other helpers fill a text control from a
 * dropped file or a chooser dialog, tune and drive ScrollPane scrolling, and walk a node tree
 * depth-first. That tree walk drives header building, keyboard focus movement and tooltip passes.
 * Most event handlers catch their own exceptions and show them through Message.def().error.
 */
package org.draberen.common.fx;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.prefs.Preferences;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Accordion;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.TitledPane;
import javafx.scene.control.Tooltip;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.Border;
import javafx.scene.layout.BorderStroke;
import javafx.scene.layout.BorderStrokeStyle;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.layout.RowConstraints;
import javafx.scene.paint.Color;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.draberen.common.InputErrors;
import org.draberen.common.Log;
import org.draberen.common.Utils;
import org.draberen.common.db.NoChangeThen;
import org.draberen.common.db.SqlRunner;
import org.draberen.common.db.table.SWindow;
import org.draberen.common.exception.IllegalValueException;
import org.draberen.common.exception.UndefinedException;
import org.draberen.common.throwable.ThrowableConsumer;

public class FxUtils {
	/**
	 * Holds every stage's callbacks in one list; a stage's close handler sorts the whole list but
	 * runs only the entries whose stage matches its own.
	 */
	private static final List<CloseRequestEvent> closeRequestEvents = new ArrayList<>();

	public static void appStart(Stage stage, Class<? extends Application> appCls) {
		// The preference node is keyed by the package of appCls, so apps in different packages
		// keep separate preferences.
		Utils.pref = Preferences.userNodeForPackage(appCls);

		Log.addFileHandler();
		Log.write(Level.INFO, "アプリケーション起動");
		Message.setDef(stage, Utils.appPrp.getString("appName"));

		// Priority 9999 places the exit log after callbacks registered with lower numbers; the
		// callback returns false only when logging throws, which consumes the close request and
		// keeps the window open.
		addCloseRequestEvents(stage, 9999, false, () -> {
			try {
				Log.write(Level.INFO, "アプリケーション終了");
				return true;
			} catch (Exception ex) {
				Message.def().error(ex);
				return false;
			}
		});
	}

	public static void addCloseRequestEvents(Stage stage, int closeNum, boolean remove, Supplier<Boolean> event) {
		// The stage's onCloseRequest handler is installed only when the list has no entry for that
		// stage; it replaces any handler set on the stage earlier, and a later setOnCloseRequest
		// elsewhere would replace it.
		if (closeRequestEvents.stream().noneMatch(closeEvent -> closeEvent.stage.equals(stage))) {
			stage.setOnCloseRequest(windowEvent -> {
				//番号が若い順に実行
				closeRequestEvents.sort(Comparator.comparing(CloseRequestEvent::priority));
				Iterator<CloseRequestEvent> iterator = closeRequestEvents.iterator();
				while (iterator.hasNext()) {
					CloseRequestEvent closeEvent = iterator.next();
					if (!closeEvent.stage.equals(stage)) continue;
					// A false return consumes the event, which cancels the close and skips every
					// later callback; entries with afterDelete that already returned true have
					// been removed, so a one-shot entry is dropped even when a later callback
					// vetoes the close.
					if (!closeEvent.event.get()) {
						windowEvent.consume();
						return;
					} else if (closeEvent.afterDelete) iterator.remove();
				}
			});
		}
		closeRequestEvents.add(new CloseRequestEvent(stage, closeNum, remove, event));
	}

	/**
	 * Lower priority numbers run first; afterDelete removes the entry from the registry right
	 * after it returns true.
	 */
	private record CloseRequestEvent(Stage stage, int priority, boolean afterDelete, Supplier<Boolean> event) { }

	public static void close(Stage stage) {
		// Firing the request instead of calling stage.close() routes the close through the
		// registered callbacks, so they run and can still veto it.
		stage.fireEvent(new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST));
	}

	public static<T extends TextInputControl> void setOnFileDropIn(T textField, Node dropTarget) {
		setDragOverMouse(dropTarget, TransferMode.COPY);
		// setOnDragDropped replaces any earlier drop handler on the target, while the drag-over
		// acceptance is added with addEventHandler and accumulates on repeated calls.
		dropTarget.setOnDragDropped(event -> {
			try {
				Dragboard dragboard = event.getDragboard();
				// Only the first file of a multi-file drop is used; a drop carrying no files, or
				// one already marked completed, is reported as not completed.
				if (!event.isDropCompleted() && dragboard.hasFiles()) {
					textField.setText(dragboard.getFiles().get(0).getPath());
					event.setDropCompleted(true);
				} else {
					event.setDropCompleted(false);
				}
			} catch (Exception ex) {
				Message.def().error(ex);
			}
		});
	}

	public static void setDragOverMouse(Node node, TransferMode transferMode) {
		// Only drags that carry files are accepted, so other content cannot be dropped on the
		// node.
		node.addEventHandler(DragEvent.DRAG_OVER, event -> {
			try {
				if (event.getDragboard().hasFiles()) {
					event.acceptTransferModes(transferMode);
				}
			} catch (Exception ex) {
				Message.def().error(ex);
			}
		});
	}

	public static<T extends TextInputControl> void setOnFileDropIn(T textField) {
		setOnFileDropIn(textField, textField);
	}

	/** こんな感じで使う
	 * FxUtils.openFileDialog(getWindow(), filePath, "指定ファイルの作成先",
	 *     new FileChooser.ExtensionFilter("指定ファイル", "*.io"),
	 *     new FileChooser.ExtensionFilter("指定ファイルPath", "*.iop")
	 * )
	 */
	public static<T extends TextInputControl> EventHandler<ActionEvent> openFileDialog(Stage stage, T textField, String title, FileChooser.ExtensionFilter... filters) {
		return actionEvent -> {
			try {
				FileChooser fileChooser = new FileChooser();
				fileChooser.setTitle(title + "を選択してください。");
				// The dialog starts in the parent folder of the current text when that folder
				// exists; for example, text "C:\data\a.io" opens the dialog in "C:\data".
				if (textField.getText() != null && !textField.getText().isEmpty()) {
					File parentFile = new File(textField.getText()).getParentFile();
					if (parentFile != null && parentFile.exists()) {
						fileChooser.setInitialDirectory(parentFile);
					}
				}
				fileChooser.getExtensionFilters().addAll(filters);
				// The all-files filter is appended after the caller's filters.
				fileChooser.getExtensionFilters().add(allFilesFilter());
				File file = fileChooser.showOpenDialog(stage);
				if (file != null) textField.setText(file.getPath());
			} catch (Exception ex) {
				Message.def().error(ex);
			}
		};
	}

	public static FileChooser.ExtensionFilter allFilesFilter() {
		return new FileChooser.ExtensionFilter("すべてのファイル", "*.*");
	}

	/** こんな感じで使う
	 * FxUtils.openDirDialog(getWindow(), filePath, "指定ファイルの作成先")
	 */
	public static<T extends TextInputControl> EventHandler<ActionEvent> openDirDialog(Stage stage, T textField, String title) {
		return actionEvent -> {
			try {
				DirectoryChooser dirChooser = new DirectoryChooser();
				dirChooser.setTitle(title + "を選択してください。");
				// The parent of the current path is used here too, so a text of "/home/u/out"
				// opens the dialog in "/home/u" rather than inside "out".
				if (textField.getText() != null && !textField.getText().isEmpty()) {
					File parentFile = new File(textField.getText()).getParentFile();
					if (parentFile != null && parentFile.exists()) {
						dirChooser.setInitialDirectory(parentFile);
					}
				}
				File file = dirChooser.showDialog(stage);
				if (file != null) textField.setText(file.getPath());
			} catch (Exception ex) {
				Message.def().error(ex);
			}
		};
	}

	/** マウスホイールを一段階上下ににスクロールする量を変更 */
	public static void setScrollUnit(int pixelByUnit, ScrollPane... scrollPaneArr) {
		// The handler sits on each pane's content. It consumes a wheel event only while the pane
		// can still move in that direction, so at the top or bottom the event bubbles on to any
		// outer scroll container.
		for(ScrollPane scrollPane : scrollPaneArr) {
			scrollPane.getContent().addEventHandler(ScrollEvent.SCROLL, scrollEvent -> {
				// A positive deltaY means wheel up, so it is handled only while vvalue is above 0;
				// a negative deltaY is handled only while vvalue is below 1.
				if(scrollEvent.getDeltaY() != 0  &&
					scrollPane.getContent().getBoundsInLocal().getHeight() > scrollPane.getHeight() &&
					((scrollPane.getVvalue() != 0 && scrollEvent.getDeltaY() > 0)
					|| (scrollPane.getVvalue() != 1 && scrollEvent.getDeltaY() < 0))) {
					// Consuming here keeps the event from bubbling up to the ScrollPane, so only
					// the step computed below is applied.
					scrollEvent.consume();
					// With the vertical bar policy NEVER, the event is still consumed but vvalue
					// is left unchanged.
					if(!scrollPane.getVbarPolicy().equals(ScrollPane.ScrollBarPolicy.NEVER)) {
						// Converts pixels per wheel notch into a change of vvalue in the 0..1
						// range. For example, with 100 px per unit, 1100 px of content and a 600
						// px pane, one notch is 100/500 = 0.2. Content not taller than the pane is
						// left to the outer pane, so the divisor is positive.
						double valuePerUnit = pixelByUnit /
							(scrollPane.getContent().getBoundsInLocal().getHeight() - scrollPane.getHeight());
						// deltaY divided by multiplierY gives signed wheel notches; for example,
						// deltaY 40 with multiplierY 40 is one notch up, taking vvalue 0.5 to 0.5
						// − 0.2 = 0.3 with the 0.2 step above.
						scrollPane.setVvalue(scrollPane.getVvalue() - valuePerUnit * scrollEvent.getDeltaY() / scrollEvent.getMultiplierY());
					}
				}
				if(scrollEvent.getDeltaX() != 0  &&
					scrollPane.getContent().getBoundsInLocal().getWidth() > scrollPane.getWidth() &&
					((scrollPane.getHvalue() != 0 && scrollEvent.getDeltaX() > 0)
					|| (scrollPane.getHvalue() != 1 && scrollEvent.getDeltaX() < 0))) {
					scrollEvent.consume();
					if(!scrollPane.getHbarPolicy().equals(ScrollPane.ScrollBarPolicy.NEVER)) {
						// The horizontal case mirrors the vertical one, dividing the pixel step by
						// how much wider the content is than the pane.
						double valuePerUnit = pixelByUnit /
							(scrollPane.getContent().getBoundsInLocal().getWidth() - scrollPane.getWidth());
						scrollPane.setHvalue(scrollPane.getHvalue() - valuePerUnit * scrollEvent.getDeltaX() / scrollEvent.getMultiplierX());
					}
				}
			});
		}
	}

	public static void setScrollUnit(ScrollPane... scrollPaneArr) {
		// The default step is 100 pixels per wheel notch.
		setScrollUnit(100, scrollPaneArr);
	}

	public static void scrollTo(Region reg, ScrollPane sc) {
		//コンテンツの範囲内で、scrollPaneが表示している開始値(上端)と終了値(下端)
		double max = sc.getContent().getBoundsInLocal().getHeight() - sc.getHeight();
		double start = max * sc.getVvalue();
		double end = start + sc.getHeight();

		//レイアウト位置 - (パネルの高さ × 予測値)までの間にパネルが収まるようにスクロール
		double loaded = reg.getLayoutY() - reg.getHeight() * 0.5;
		double willLoad = reg.getLayoutY() + reg.getHeight() * 1.5;
		// The pane scrolls by the smallest amount that brings the band into view; for example,
		// content 2000, pane 500, vvalue 0.2 gives a view of 300..800, and a region at 900 with
		// height 100 needs 1050, so vvalue rises by 250/1500 to about 0.367.
		if (start > loaded) sc.setVvalue(sc.getVvalue() + (loaded - start) / max);
		else if (end < willLoad) sc.setVvalue(sc.getVvalue() + (willLoad - end) / max);
	}

	public static void scrollUp(ScrollPane sc) {
		try {
			double max = sc.getContent().getBoundsInLocal().getHeight() - sc.getHeight();
			// One page is 90% of the viewport height, which leaves a 10% overlap; with a 500 px
			// pane and max 1500, vvalue falls by 450/1500 = 0.3.
			sc.setVvalue(sc.getVvalue() + -sc.getHeight() * 0.9 / max);
		} catch (Exception ex) {
			Message.def().error(ex);
		}
	}

	public static void scrollDown(ScrollPane sc) {
		try {
			double max = sc.getContent().getBoundsInLocal().getHeight() - sc.getHeight();
			sc.setVvalue(sc.getVvalue() + sc.getHeight() * 0.9 / max);
		} catch (Exception ex) {
			Message.def().error(ex);
		}
	}

	/**
	 * The walk is pre-order and depth-first with the node itself first; this order is the focus
	 * order used by focusNext and focusPrevious. A tab or titled pane without content adds a null
	 * entry, which the focus methods skip.
	 */
	public static List<Node> getAllChildren(Node node) {
		List<Node> children = new ArrayList<>();
		children.add(node);
		if (node instanceof Pane p) {
			p.getChildren().forEach(child -> children.addAll(getAllChildren(child)));
		} else if (node instanceof ScrollPane p) {
			children.addAll(getAllChildren(p.getContent()));
		} else if (node instanceof TabPane p) {
			p.getTabs().forEach(tab -> children.addAll(getAllChildren(tab.getContent())));
		} else if (node instanceof Accordion acc) {
			acc.getPanes().forEach(p -> children.addAll(getAllChildren(p)));
		} else if (node instanceof TitledPane p) {
			children.addAll(getAllChildren(p.getContent()));
		}
		return children;
	}

	/**
	 * A null margin passed through to AnchorPane clears all four anchors instead of setting them.
	 */
	public static void setAllAnchor(Node node, Double margin) {
		AnchorPane.setTopAnchor(node, margin);
		AnchorPane.setBottomAnchor(node, margin);
		AnchorPane.setLeftAnchor(node, margin);
		AnchorPane.setRightAnchor(node, margin);
	}

	public static void cnvToHeader(GridPane root, Consumer<Label> setting, String... lblTexts) {
		root.getChildren().removeAll();
		// The grid is given a single row at 100% height, so each header label fills the full
		// height of its column.
		root.getRowConstraints().clear();

		RowConstraints constraints = new RowConstraints();
		constraints.setPercentHeight(100);
		root.getRowConstraints().add(constraints);

		for (int idx = 0; idx < lblTexts.length; idx++) {
			// The check runs per label, so when there are more texts than columns, the labels for
			// the earlier columns are already in the grid when the exception is thrown.
			if (idx > root.getColumnCount() - 1) throw new IllegalValueException("引数 texts の数が GridPane の列数を超えています。");
			Label label = new Label(lblTexts[idx]);
			setting.accept(label);

			// Each label is wrapped in an AnchorPane anchored at 0 on every side, so it stretches
			// to its cell and its alignment setting takes effect.
			AnchorPane anchor = new AnchorPane();
			anchor.getChildren().add(label);
			setAllAnchor(label, 0.0);

			root.add(anchor, idx, 0);
		}
	}

	public static void setHeader(URL url, Pane pane, Consumer<Label> setting, String... texts) throws IOException {
		Node load = new FXMLLoader(url).load();
		if (load instanceof Pane loadPane) {
			loadPane.setMinHeight(pane.getMinHeight());
			loadPane.setPrefHeight(pane.getPrefHeight());
		}
		// Every loaded node other than the GridPane and AnchorPane layout frames is hidden. The
		// labels made by cnvToHeader are created afterwards, so they stay visible.
		for (Node loadChild : getAllChildren(load)) {
			if (!(loadChild instanceof GridPane) && !(loadChild instanceof AnchorPane))
				loadChild.setVisible(false);
		}
		// The target pane is cleared before the GridPane search, so it is left empty when the FXML
		// has no GridPane and the exception below is thrown.
		pane.getChildren().clear();
		for (Node loadChild : getAllChildren(load)) {
			// Only the first GridPane in pre-order receives the header labels.
			if (loadChild instanceof GridPane grid) {
				cnvToHeader(grid, setting, texts);
				pane.getChildren().add(load);
				return;
			}
		}
		throw new UndefinedException("渡された FXML には GridPane が含まれていません。");
	}

	public static void setHeader(URL url, Pane pane, String... texts) throws IOException {
		setHeader(url, pane, label -> label.setAlignment(Pos.CENTER), texts);
	}

	public static void setErrorText(InputErrors errors, Label lblErrorMessage) {
		if (errors.isNothing()) {
			lblErrorMessage.setVisible(false);
			lblErrorMessage.setText("");
		} else {
			lblErrorMessage.setVisible(true);
			// Only the first error is shown; a savable error is drawn in black and any other in
			// red.
			lblErrorMessage.setText(errors.get(0).text);
			lblErrorMessage.setTextFill(errors.get(0).savable ? Color.BLACK : Color.RED);
		}
	}

	public static MenuItem newMenuItem(String text, Runnable action) {
		return newMenuItem(text, null, null, action);
	}

	public static Menu newMenu(String text, Collection<MenuItem> items) {
		Menu menu = new Menu(text);
		menu.getItems().addAll(items);
		return menu;
	}

	public static MenuItem newMenuItem(String text, String accelerator, ShortcutSetter shortcutSetter, Runnable action) {
		MenuItem menu = new MenuItem(text);
		// When an accelerator is given, shortcutSetter must be non-null. The string is parsed by
		// KeyCombination.valueOf, and the same action is also registered as a shortcut.
		if (accelerator != null) {
			menu.setAccelerator(KeyCombination.valueOf(accelerator));
			shortcutSetter.add(accelerator, action);
		}
		menu.setOnAction(actionEvent -> action.run());
		return menu;
	}

	public static ContextMenu setRightClickMenu(Collection<? extends MenuItem> items, Control... cons) {
		// One ContextMenu instance is shared by every control passed in.
		ContextMenu menu = newContextMenu(items);
		for (Control con : cons) {
			con.setContextMenu(menu);
		}
		return menu;
	}

	public static ContextMenu setRightClickMenu(Collection<? extends MenuItem> items, Tab... tabs) {
		ContextMenu menu = newContextMenu(items);
		for (Tab tab : tabs) {
			tab.setContextMenu(menu);
		}
		return menu;
	}

	public static ContextMenu newContextMenu(Collection<? extends MenuItem> items) {
		ContextMenu menu = new ContextMenu();
		menu.getItems().addAll(items);
		return menu;
	}

	public static void setOnDoubleClick(Node node, Consumer<MouseEvent> event) {
		node.addEventHandler(MouseEvent.MOUSE_CLICKED, mouseEvent -> {
			if (mouseEvent.getButton().equals(MouseButton.PRIMARY)) {
				// Only a primary-button click counted as exactly two fires the consumer, so the
				// third click of a triple click does not fire it again.
				if (mouseEvent.getClickCount() == 2) {
					event.accept(mouseEvent);
				}
			}
		});
	}

	public static void setBackgroundColor(Color color, Color hover, List<? extends Control> controls) {
		for (Control con : controls) {
			con.setBackground(new Background(
				new BackgroundFill(color, new CornerRadii(3), null)
			));
		}
		// The second color is applied as a solid border with the same 3 px corner radius, not as a
		// hover state.
		setBorderColor(hover, controls);
	}

	public static void setBackgroundColor(Color color, List<? extends Control> controls) {
		setBackgroundColor(color, Color.SILVER, controls);
	}

	public static void setBackgroundColor(Color color, Control... controls) {
		setBackgroundColor(color, Color.SILVER, List.of(controls));
	}

	public static void setBorderColor(Color color, List<? extends Control> controls) {
		for (Control con : controls) {
			con.setBorder(new Border(new BorderStroke(color, BorderStrokeStyle.SOLID, new CornerRadii(3), null)));
		}
	}

	@SafeVarargs
	public static<P extends Pane, N extends Node> void setOnKeyMove(KeyCode code, P pane, N... nodes) {
		for (Node node : nodes) {
			// An event filter sees the key before the node's own handling; consuming it moves
			// focus forward, or backward with Shift, instead of letting the node act on the key.
			node.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
				try {
					if (event.getCode() == code) {
						if (event.isShiftDown()) focusPrevious(pane);
						else focusNext(pane);
						event.consume();
					}
				} catch (Exception ex) {
					Message.def().error(ex);
				}
			});
		}
	}

	public static<P extends Pane> void focusPrevious(P pane) {
		List<Node> children = getAllChildren(pane);
		for (int idx = 0; idx < children.size(); idx++) {
			if (children.get(idx) == null) continue;
			// The focus owner is located in the pre-order list; if it is not under this pane,
			// nothing moves.
			if (!children.get(idx).equals(pane.getScene().focusOwnerProperty().get())) continue;
			// The walk goes backward from the focused node and stops at the first
			// focus-traversable node.
			for (int idx2 = idx - 1; idx2 >= 0; idx2--) {
				if (focusSub(children, idx2)) break;
			}
		}
	}

	public static<P extends Pane> void focusNext(P pane) {
		try {
			List<Node> children = getAllChildren(pane);
			for (int idx = 0; idx < children.size(); idx++) {
				if (children.get(idx) == null) continue;
				if (!children.get(idx).equals(pane.getScene().focusOwnerProperty().get())) continue;
				// The walk goes forward from the focused node and stops at the first
				// focus-traversable node.
				for (int idx2 = idx + 1; idx2 < children.size(); idx2++) {
					if (focusSub(children, idx2)) break;
				}
			}
		} catch (Exception ex) {
			Message.def().error(ex);
		}
	}

	private static boolean focusSub(List<Node> children, int idx) {
		if (children.get(idx) == null) return false;
		// requestFocus is deferred with runLater until after the current key event finishes. The
		// return value tells the caller whether a candidate was found and the walk can stop.
		if (children.get(idx).isFocusTraversable()) Platform.runLater(children.get(idx)::requestFocus);
		return children.get(idx).isFocusTraversable();
	}

	public static void setCenter(Stage owner, Stage sender) {
		// The listener fires on the first change of showing and then removes itself, so the window
		// is centered only once; for example, owner x 100 and width 800 with sender width 400
		// gives x = 100 + 400 − 200 = 300.
		sender.showingProperty().addListener(new ChangeListener<>() {
			@Override
			public void changed(ObservableValue<? extends Boolean> observableValue, Boolean oldValue, Boolean newValue) {
				sender.setX(owner.getX() + owner.getWidth() / 2 - sender.getWidth() / 2);
				sender.setY(owner.getY() + owner.getHeight() / 2 - sender.getHeight() / 2);
				sender.showingProperty().removeListener(this);
			}
		});
	}

	//<editor-fold desc="LoadReturn">
	public static class LoadReturn<C> {
		public Pane pane;
		public C controller;
	}
	//</editor-fold>

	public static void expand(Accordion acc, String id) {
		// A null or empty id collapses every pane. Panes are matched by title text, and a missing
		// title also collapses every pane; when several panes share a title, the first one is
		// expanded.
		if (Utils.nvl(id).isEmpty()) {
			acc.setExpandedPane(null);
		} else {
			Optional<TitledPane> optional = acc.getPanes().stream().filter(pane -> pane.getText().equals(id)).findFirst();
			if (optional.isEmpty()) acc.setExpandedPane(null);
			else acc.setExpandedPane(optional.get());
		}
	}

	public static Runnable loadWindowSize(SqlRunner sqlRunner, Stage stage, String name, int priority) throws SQLException, IllegalAccessException {
		SWindow window;
		try (Connection cn = sqlRunner.cn()) {
			window = new SWindow(rec -> rec.name = name).select(cn, SWindow.class);
		}
		// Stored fields are applied one by one, so a null column leaves that property of the stage
		// unchanged.
		if (window != null) {
			if (window.windowX != null) stage.setX(window.windowX);
			if (window.windowY != null) stage.setY(window.windowY);
			if (window.windowWidth != null) stage.setWidth(window.windowWidth);
			if (window.windowHeight != null) stage.setHeight(window.windowHeight);
			if (window.windowMaximized != null) stage.setMaximized(window.windowMaximized);
		}

		Runnable saveWindowSize = () -> {
			try (Connection cn = sqlRunner.cn()) {
				new SWindow(rec -> {
					rec.name = name;
					// When maximized, only the maximized flag is put in the record, so the
					// maximized size is not recorded as the window geometry.
					if (!stage.isMaximized()) {
						rec.windowX = stage.getX();
						rec.windowY = stage.getY();
						rec.windowWidth = stage.getWidth();
						rec.windowHeight = stage.getHeight();
					}
					rec.windowMaximized = stage.isMaximized();
				}).upsert(cn, NoChangeThen.throwException);
				cn.commit();
			} catch (Exception ex) {
				Message.def().error(ex);
			}
		};

		addCloseRequestEvents(stage, priority, false, () -> {
			saveWindowSize.run();
			return true;
		});

		// The saver is returned so callers can also store the window geometry at times other than
		// closing.
		return saveWindowSize;
	}

	public static void setToolTipIntoText(TextInputControl... textFields) {
		for (TextInputControl textField : textFields) {
			// Each control must already have a tooltip. On every showing it takes the current
			// text, so a long value can be read in full; empty text leaves the previous tooltip
			// text in place.
			textField.getTooltip().setOnShowing(windowEvent -> {
				try {
					if (!Utils.nvl(textField.getText()).isEmpty()) {
						textField.getTooltip().setText(textField.getText());
					}
				} catch (Exception ex) {
					Message.def().error(ex);
				}
			});
		}
	}

	public static void setToolTipIntoText(Labeled... labeleds) {
		for (Labeled labeled : labeleds) {
			labeled.getTooltip().setOnShowing(windowEvent -> {
				try {
					if (!Utils.nvl(labeled.getText()).isEmpty()) {
						labeled.getTooltip().setText(labeled.getText());
					}
				} catch (Exception ex) {
					Message.def().error(ex);
				}
			});
		}
	}

	/* node 配下の全コントロールのツールチップに処理を実行 */
	public static void allToolTipRun(ThrowableConsumer<Tooltip> consumer, Node node) {
		for (Node child : getAllChildren(node)) {
			// Only Control nodes with a tooltip are passed to the consumer; other nodes and
			// controls without a tooltip are skipped.
			if (child instanceof Control con) {
				Tooltip tip = con.getTooltip();
				if (tip != null) consumer.accept(tip);
			}
		}
	}

	/** exe が存在すれば画面を閉じ、引数付きで起動し直す */
	public static boolean restart(Stage stage, String... argArr) throws IOException {
		// The exe path is relative to the working directory. The new process is started after the
		// close request is fired, whether or not a close callback vetoed that request.
		String exePath = Utils.appPrp.getString("appNameEn") + ".exe";
		if (new File(exePath).exists()) {
			FxUtils.close(stage);
			List<String> args = new ArrayList<>();
			args.add(exePath);
			args.addAll(List.of(argArr));
			new ProcessBuilder(args).start();
			return true;
		}
		return false;
	}

	/**
	 * Runs a Desktop action (open a file or folder, browse a URL) on a thread of its own: on Linux,
	 * AWT's Desktop blocks for good when it is called on the FX thread. A failure is shown through
	 * Message, or handed to onError on the FX thread.
	 */
	public static void desktop(ThrowableConsumer<Desktop> action, Consumer<Exception> onError) {
		// Each call starts a new thread, and onError is sent back to the FX thread with runLater,
		// so it can touch the UI.
		new Thread(() -> {
			try {
				action.accept(Desktop.getDesktop());
			} catch (Exception ex) {
				Platform.runLater(() -> onError.accept(ex));
			}
		}).start();
	}

	public static void desktop(ThrowableConsumer<Desktop> action) {
		desktop(action, ex -> Message.def().error(ex));
	}
}
