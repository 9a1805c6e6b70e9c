package org.draberen.noxplorer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Button;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.draberen.common.Utils;
import org.draberen.common.fx.FxUtils;
import org.draberen.common.fx.Message;
import org.draberen.common.throwable.ThrowableSupplier;
import org.draberen.noxplorer.item.RootDir;

/**
 * Test helper: runs code on the FX thread (the toolkit under Xvfb) and answers the program's
 * dialogs as a user would, pressing the queued button texts or ButtonData names in order (the
 * first button when none is queued) and typing queued "input:" texts into an InputBox. Every
 * dialog text is kept in messages, errors in errors.
 */
public class Fx {
	/**
	 * Button texts, ButtonData names or "input:" texts, taken from the front as dialogs appear.
	 */
	public static final Deque<String> answers = new ArrayDeque<>();
	public static final List<String> messages = new ArrayList<>();
	public static final List<String> errors = new ArrayList<>();
	/**
	 * Platform.startup may be called only once per JVM, so later calls return early.
	 */
	private static boolean started = false;

	public static synchronized void start() throws Exception {
		if (started) return;
		started = true;
		Platform.startup(() -> {});
		// Otherwise closing the last window would end the FX toolkit, and later tests could open
		// no windows.
		Platform.setImplicitExit(false);
		Logger.getLogger("").addHandler(new Handler() {
			@Override public void publish(LogRecord r) {
				// Only log records with this prefix are dialog texts; everything else is ignored.
				if (r.getMessage() == null || !r.getMessage().startsWith("メッセージ: ")) return;
				synchronized (messages) { messages.add(r.getMessage()); }
				if (r.getLevel() == Level.SEVERE) synchronized (errors) { errors.add(r.getMessage()); }
			}
			@Override public void flush() {}
			@Override public void close() {}
		});
		// Polls every 150 ms. Windows are handled on the FX thread through runLater.
		var watcher = new Thread(() -> {
			while (true) {
				try { Thread.sleep(150); } catch (InterruptedException e) { return; }
				Platform.runLater(Fx::answerOpenDialogs);
			}
		});
		watcher.setDaemon(true);
		watcher.start();
	}

	private static void answerOpenDialogs() {
		for (Window w : new ArrayList<>(Window.getWindows())) {
			if (!(w instanceof Stage stage) || !stage.isShowing() || stage.getScene() == null) continue;
			if (stage.getScene().getRoot() instanceof DialogPane pane) {
				// An "input:" entry at the front is kept for an input box, and a dialog shown
				// meanwhile gets its first button.
				String answer = answers.peek() == null || answers.peek().startsWith("input:") ? null : answers.poll();
				// With no matching button the AssertionError is thrown on the FX thread, not in
				// the test.
				var button = pane.getButtonTypes().stream()
					.filter(b -> answer == null || b.getText().equals(answer) || b.getButtonData().name().equals(answer))
					.findFirst().orElseThrow(() -> new AssertionError("no button " + answer + " in " + pane.getButtonTypes()));
				((Button) pane.lookupButton(button)).fire();
			} else if (stage.getScene().lookup("#input") instanceof TextField input
					&& answers.peek() != null && answers.peek().startsWith("input:")) {
				input.setText(answers.poll().substring("input:".length()));
				input.fireEvent(new javafx.event.ActionEvent());
			}
		}
	}

	/** Runs on the FX thread and waits for the result. */
	public static <T> T call(ThrowableSupplier<T> code) throws Exception {
		var future = new CompletableFuture<T>();
		Platform.runLater(() -> {
			try { future.complete(code.get()); } catch (Throwable e) { future.completeExceptionally(e); }
		});
		// A hung FX thread fails the test after 60 s instead of blocking it.
		return future.get(60, TimeUnit.SECONDS);
	}

	public static void run(Runnable code) throws Exception {
		call(() -> { code.run(); return null; });
	}

	/** Waits until the condition holds on the FX thread; an exception counts as not yet. */
	public static void waitUntil(ThrowableSupplier<Boolean> condition) throws Exception {
		// 200 checks 50 ms apart: about 10 s plus the time of each call.
		for (int i = 0; i < 200; i++) {
			if (call(() -> {
				try {
					return condition.get();
				} catch (Exception e) {
					return false;
				}
			})) return;
			Thread.sleep(50);
		}
		throw new AssertionError("timed out");
	}

	/**
	 * Opens the main window on the current root as RootDir.load does after opening the databases
	 * (TestRoot opened them), and returns its controller.
	 */
	public static RootDir openRoot(String... answersToQueue) throws Exception {
		start();
		answers.addAll(List.of(answersToQueue));
		var opened = call(() -> {
			// Closes the windows of earlier tests; every window is assumed to be a Stage.
			for (var window : new ArrayList<>(Window.getWindows())) ((Stage) window).close();
			var stage = new Stage();
			Main.message = new Message(stage);
			AppUpdate.ofServer();
			var root = new RootDir(stage, null, null, null);
			var loader = new FXMLLoader(RootDir.class.getResource("RootDir.fxml"));
			loader.setController(root);
			root.scene = new Scene(loader.load());
			stage.setTitle(Utils.appPrp.getString("appName") + " - " + root.path());
			stage.setScene(root.scene);
			stage.show();
			return root;
		});
		// Under Xvfb the new window has no keyboard focus until xdotool gives it.
		focus(opened.stage.getTitle());
		return opened;
	}

	/** Gives the window with this title the keyboard focus, as a click on it does. */
	public static void focus(String title) throws Exception {
		for (var id : xdotool("search", "--name", title).lines().toList()) {
			xdotool("windowfocus", "--sync", id);
		}
		waitUntil(() -> Window.getWindows().stream().anyMatch(w -> w.isFocused()));
	}

	/** Starts code that opens a modal window, without waiting for it to close. */
	public static void open(Runnable code) {
		// Not waited for, because showAndWait in the code blocks until the window closes.
		Platform.runLater(code);
	}

	/** Fires the main menu's item with this text, as a click on it does. */
	public static void menu(RootDir root, String text) {
		menu(root.scene, text);
	}

	public static void menu(Scene scene, String text) {
		open(() -> find(((MenuButton) scene.lookup("#menu")).getItems(), text).fire());
	}

	private static MenuItem find(List<MenuItem> items, String text) {
		for (var item : items) {
			if (text.equals(item.getText())) return item;
			// Searches submenus too. Returns null when no item has the text, and fire then fails
			// on the FX thread.
			if (item instanceof Menu m && find(m.getItems(), text) instanceof MenuItem found) return found;
		}
		return null;
	}

	/** Waits for a shown window whose title holds this text. */
	public static Stage window(String title) throws Exception {
		waitUntil(() -> Window.getWindows().stream().anyMatch(w -> w instanceof Stage s && Utils.nvl(s.getTitle()).contains(title)));
		return call(() -> (Stage) Window.getWindows().stream()
			.filter(w -> w instanceof Stage s && Utils.nvl(s.getTitle()).contains(title)).findFirst().orElseThrow());
	}

	@SuppressWarnings("unchecked")
	public static <N extends Node> N node(Node parent, String id) {
		return (N) parent.lookup("#" + id);
	}

	@SuppressWarnings("unchecked")
	public static <N extends Node> N node(Stage stage, String id) {
		return (N) stage.getScene().lookup("#" + id);
	}

	/** Closes a window as its close button does, running the program's close steps. */
	public static void close(Stage stage) throws Exception {
		run(() -> FxUtils.close(stage));
	}

	/** Waits until the opener stand-in (stubs/desktop) has been handed this file or folder. */
	public static final Path OPENED = Path.of(Utils.nvl(System.getenv("NOXPLORER_OPENED"), "/tmp/noxplorer-opened.log"));

	public static void waitOpened(Path path) throws Exception {
		var log = OPENED;
		var expected = path.toAbsolutePath().normalize().toString();
		for (int i = 0; i < 200; i++) {
			// The log holds absolute normalized paths, so the expected path is normalized the same
			// way.
			if (Files.exists(log) && Files.readAllLines(log).contains(expected)) return;
			Thread.sleep(50);
		}
		throw new AssertionError("not opened: " + expected);
	}

	/**
	 * Answers the native folder or file chooser with this title as a user would, typing the path
	 * into its location bar (xdotool, under Xvfb). A slow chooser may lose the keys: while it
	 * stays open after Return, it is focused and the path typed again.
	 */
	public static void choose(String title, Path path) throws Exception {
		String id = "";
		// Waits up to about 10 s for the chooser to appear.
		for (int i = 0; i < 100 && id.isEmpty(); i++) {
			Thread.sleep(100);
			id = xdotool("search", "--onlyvisible", "--name", title).lines().findFirst().orElse("");
		}
		if (id.isEmpty()) throw new AssertionError("no chooser: " + title);
		for (int attempt = 0; attempt < 5; attempt++) {
			xdotool("windowfocus", "--sync", id);
			Thread.sleep(800);
			// leave the "Recent" view, where nothing can be chosen; type the path, drop the completion
			for (var key : List.of("alt+Home", "ctrl+l", "ctrl+a", "type", "Delete", "Return")) {
				if (key.equals("type")) xdotool("type", "--window", id, path.toString());
				else xdotool("key", "--window", id, key);
				Thread.sleep(300);
			}
			for (int i = 0; i < 30; i++) {
				// The chooser closing is taken as the path being accepted.
				if (!xdotool("search", "--onlyvisible", "--name", title).lines().toList().contains(id)) return;
				Thread.sleep(100);
			}
		}
		throw new AssertionError("chooser not answered: " + title);
	}

	private static String xdotool(String... args) throws Exception {
		var command = new ArrayList<>(List.of("xdotool"));
		command.addAll(List.of(args));
		var process = new ProcessBuilder(command).redirectErrorStream(true).start();
		// Output is read before waitFor, so the child cannot block on a full pipe.
		var out = new String(process.getInputStream().readAllBytes());
		process.waitFor();
		return out.trim();
	}
}
