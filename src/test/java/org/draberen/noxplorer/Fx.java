package org.draberen.noxplorer;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.draberen.common.fx.Message;
import org.draberen.common.throwable.ThrowableSupplier;
import org.draberen.noxplorer.item.RootDir;

/**
 * Test helper: runs code on the FX thread (the toolkit under Xvfb) and answers the program's
 * dialogs as a user would, pressing the queued button texts in order (the first button when none
 * is queued) and typing queued "input:" texts into an InputBox. Every dialog text is kept in
 * messages, errors in errors.
 */
public class Fx {
	public static final Deque<String> answers = new ArrayDeque<>();
	public static final List<String> messages = new ArrayList<>();
	public static final List<String> errors = new ArrayList<>();
	private static boolean started = false;

	public static synchronized void start() throws Exception {
		if (started) return;
		started = true;
		Platform.startup(() -> {});
		Platform.setImplicitExit(false);
		Logger.getLogger("").addHandler(new Handler() {
			@Override public void publish(LogRecord r) {
				if (r.getMessage() == null || !r.getMessage().startsWith("メッセージ: ")) return;
				synchronized (messages) { messages.add(r.getMessage()); }
				if (r.getLevel() == Level.SEVERE) synchronized (errors) { errors.add(r.getMessage()); }
			}
			@Override public void flush() {}
			@Override public void close() {}
		});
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
				String answer = answers.poll();
				var button = pane.getButtonTypes().stream()
					.filter(b -> answer == null || b.getText().equals(answer)).findFirst().orElseThrow();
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
		return future.get(60, TimeUnit.SECONDS);
	}

	public static void run(Runnable code) throws Exception {
		call(() -> { code.run(); return null; });
	}

	public static void waitUntil(BooleanSupplier condition) throws Exception {
		for (int i = 0; i < 200; i++) {
			if (call(condition::getAsBoolean)) return;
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
		return call(() -> {
			var stage = new Stage();
			Main.message = new Message(stage);
			AppUpdate.ofServer();
			var root = new RootDir(stage, null, null, null);
			var loader = new FXMLLoader(RootDir.class.getResource("RootDir.fxml"));
			loader.setController(root);
			root.scene = new Scene(loader.load());
			stage.setScene(root.scene);
			stage.show();
			return root;
		});
	}
}
