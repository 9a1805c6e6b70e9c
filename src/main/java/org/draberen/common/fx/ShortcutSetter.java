/*
 * Registers keyboard shortcuts by text label, such as "Ctrl+S", and installs them as KEY_PRESSED
 * filters on nodes. add stores one handler per label. set attaches every stored handler to every
 * node. On each key press a handler re-parses its label, and when the modifiers match exactly and
 * the key matches it runs the action and consumes the event.
 */
package org.draberen.common.fx;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

/**
 * ショートカットキーの登録を効率化するクラス
 */
public class ShortcutSetter {
  private final Map<String, EventHandler<KeyEvent>> shortcutKeyEvents = new HashMap<>();

  /**
   * ショートカットキーと処理を登録する
   *
   * @param shortcutString ショートカットキーの文字ラベル(修飾子は「+」で接続)
   * @param action         処理
   */
  public void add(String shortcutString, Runnable action) {
    // Because the map is keyed by the label, adding the same label again replaces the earlier
    // action.
    shortcutKeyEvents.put(shortcutString, event -> {
      if (shortcutIs(shortcutString, event)) {
        action.run();
        event.consume();
      }
    });
  }

  /**
   * イベントのキーがショートカットキーの文字ラベルと一致するかを判定する
   *
   * @param shortcutString ショートカットキーの文字ラベル
   * @param event          イベント
   * @return 一致したらtrue
   */
  private boolean shortcutIs(String shortcutString, KeyEvent event) {
    List<String> s = List.of(shortcutString.split("\\+")).stream().map(String::toLowerCase).toList();
    // 修飾子のチェック
    if (event.isShiftDown() != s.contains("shift")) return false;
    if (event.isControlDown() != s.contains("ctrl")) return false;
    if (event.isAltDown() != s.contains("alt")) return false;
    // キーのチェック
    for (String keyStr : shortcutString.split("\\+")) {
      if (List.of("shift", "ctrl", "alt").contains(keyStr.toLowerCase())) continue;
      // The other parts are looked up by KeyCode name as written, e.g. "S"; an unknown name gives
      // null, which never equals the pressed key's code.
      if (event.getCode() != KeyCode.getKeyCode(keyStr)) return false;
    }
    return true;
  }

  /**
   * このショートカットキー設定機能の有効化
   *
   * @param nodes ノードの一覧
   */
  public void set(List<Node> nodes) {
    // Only handlers added before this call are installed, and calling it again on the same node
    // adds each handler a second time.
    for (EventHandler<KeyEvent> e : shortcutKeyEvents.values())
      for (Node node : nodes)
        node.addEventFilter(KeyEvent.KEY_PRESSED, e);
  }

  /**
   * このショートカットキー設定機能の有効化
   *
   * @param nodes ノードの配列
   */
  public void set(Node... nodes) {
    set(Arrays.stream(nodes).toList());
  }
}
