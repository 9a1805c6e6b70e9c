/*
 * Fills one row's name, creator, tag and description fields by downloading the page at the row's
 * URL and applying the CSS selectors of the first URL master entry whose path is a prefix of that
 * URL. The same extraction is exposed to the URL test screen, which uses the table rows still
 * being edited and shows placeholder text for selectors that match nothing. Every path fetches
 * through fetchDocument, selects through getTexts, and reports failures through the shared message
 * helper instead of throwing.
 */
package org.draberen.noxplorer.item;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;

import org.jsoup.HttpStatusException;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.TextNode;
import org.draberen.common.Utils;
import org.draberen.common.fx.Message;
import org.draberen.noxplorer.Main;
import org.draberen.noxplorer.db.table.MUrl;
import org.draberen.noxplorer.master.UrlTest;

public class UrlData {

	static Message message = Main.message;

	/**
	 * スクレイピングして素材名、作者、タグ、説明を取得する。
	 */
	public static void get(ItemRow row) {
		try {
			String url = Utils.nvl(row.url.getText());
			if (url.isEmpty()) {
				//	URLが未入力の場合
				return;
			}

			List<MUrl> mUrls;
			try (Connection cn = Main.serverDb.cn()) {
				//	URLマスタ検索
				mUrls = new MUrl().selectAll(cn, MUrl.class);
			}
			//	入力URLが、URLマスタのパスに合致するもの
			var mUrlMatches = mUrls.stream().filter(e -> url.startsWith(e.url)).toList();

			if (mUrlMatches.isEmpty()) {
				//	URLマスタに見つからない場合
				return;
			}

			// When several master paths are prefixes of the URL, the first in the order returned
			// by selectAll is used.
			MUrl mUrl = mUrlMatches.get(0);
			// A null document means fetchDocument has already shown a warning or error, so the
			// method simply stops.
			Document doc = fetchDocument(url);
			if (doc == null) {
				return;
			}

			//	値取得
			var name = getJoinedText(doc, mUrl.name, mUrl.nameAttr);
			var creators = getTexts(doc, mUrl.creator, mUrl.creatorAttr);
			var tags = getTexts(doc, mUrl.tag, mUrl.tagAttr);
			var descKey = getJoinedText(doc, mUrl.description1, mUrl.description1Attr);
			var descValue = getJoinedText(doc, mUrl.description2, mUrl.description2Attr);
			// Newlines, including any inside the extracted text, become "|"; e.g. key "Size" and
			// value "10MB" give "Size|10MB", while an empty key gives just "10MB" because the
			// leading newline is trimmed away.
			var description = (descKey + "\n" + descValue).trim().replace("\n", "|");
			if (name.isEmpty() && creators.isEmpty() && tags.isEmpty() && description.isEmpty()) {
				//	取得値が何もない場合
				return;
			}

			// When every extracted value already equals the row, no dialog is shown and nothing is
			// saved.
			if (Utils.nvl(row.name.getText()).equals(name)
					&& Utils.exact(row.creatorChk.getSelectedValues(), creators)
					&& Utils.exact(row.tagChk.getSelectedValues(), tags)
					&& Utils.nvl(row.description.getText()).equals(description)) {
				//	項目が何も変わらない場合
				return;
			}

			//	確認メッセージ作成
			ButtonBar.ButtonData btnData;
			// A completely blank row is overwritten without asking.
			if (Utils.nvl(row.name.getText()).isEmpty()
					&& row.creatorChk.getSelectedValues().isEmpty()
					&& row.tagChk.getSelectedValues().isEmpty()
					&& Utils.nvl(row.description.getText()).isEmpty()) {
				//	入力値が空の場合、確認ダイアログを出さず上書き
				btnData = ButtonBar.ButtonData.YES;
			} else {
				// Closing the dialog without choosing yields ButtonType.CANCEL, whose data is
				// CANCEL_CLOSE, so it ends in the default branch and nothing is saved.
				btnData = message.confirm("素材名・作者・タグ・説明を、URLから取得したデータで置き換えますか？",
						new ButtonType("削除して置換", ButtonBar.ButtonData.YES),
						new ButtonType("後ろに追加", ButtonBar.ButtonData.NO),
						new ButtonType("変更しない", ButtonBar.ButtonData.CANCEL_CLOSE)
				).orElse(ButtonType.CANCEL)
						.getButtonData();
			}

			//	項目上書き（設定が無いものは取得しない）
			switch (btnData) {
				case YES -> {
					//	削除して置換
					row.name.setText(name);
					row.creatorChk.clearAndCheck(true, creators);
					row.tagChk.clearAndCheck(true, tags);
					row.description.setText(description);
				}
				// Appending joins old and new text with "|", the same separator used inside
				// description.
				case NO -> {
					//	後ろに追加
					row.name.setText(row.name.getText() + "|" + name);
					row.creatorChk.checkAll(true, creators);
					row.tagChk.checkAll(true, tags);
					row.description.setText(row.description.getText() + "|" + description);
				}
				default -> {
				}
			}

			// Only replace or append reach here; the extracted creators and tags are added to the
			// table-wide lists before the row is saved.
			if (btnData != ButtonBar.ButtonData.CANCEL_CLOSE) {
				//	キャンセル以外を押した場合
				row.table.allCreators.addAll(creators);
				row.table.allTags.addAll(tags);
				row.save();
			}
		} catch (Exception e) {
			message.error(e);
		}
	}

	/**
	 * URLテストの取得ボタン
	 */
	public static void test(UrlTest owner) {
		try {
			String url = Utils.nvl(owner.url.getText());
			if (url.isEmpty()) {
				return;
			}

			// Matches against the rows currently on the test screen rather than the database, so
			// settings can be tried before saving them.
			var urlMatchs = owner.table.rows.stream().filter(e -> e.isSaveTarget() && url.startsWith(e.url.getText())).toList();
			if (urlMatchs.isEmpty()) {
				message.warn("このURLと合致する設定はありません。");
				return;
			} else if (urlMatchs.size() > 1) {
				// Several matches only produce a warning; the first matching row is still used.
				message.warn("このURLと合致する設定が複数あります。");
			}

			var row = urlMatchs.get(0);
			Document doc = fetchDocument(url);
			if (doc == null) {
				return;
			}

			//	表示クリア
			var controls = List.of(owner.name, owner.creator, owner.tag, owner.description);
			// Clearing first means no stale result stays on screen if a later selector throws.
			controls.forEach(e -> e.clear());

			//	表示
			owner.name.setText(getTestTexts(doc, row.name.getText(), row.nameAttr.getText()));
			owner.creator.setText(getTestTexts(doc, row.creator.getText(), row.creatorAttr.getText()));
			owner.tag.setText(getTestTexts(doc, row.tag.getText(), row.tagAttr.getText()));
			var descKey = getTestTexts(doc, row.description1.getText(), row.description1Attr.getText());
			var descValue = getTestTexts(doc, row.description2.getText(), row.description2Attr.getText());
			// Unlike get, the newline between key and value is kept and not replaced by "|", and
			// only the value is trimmed.
			var descTexts = descKey + "\n" + descValue.trim();
			owner.description.setText(descTexts);
		} catch (Exception e) {
			message.error(e);
		}
	}

	/**
	 * URLテストのHTMLコピーボタン
	 */
	public static void copyHtml(UrlTest owner) {
		try {
			// An empty URL is not checked here; the exception Jsoup raises for it is reported
			// inside fetchDocument.
			Document doc = fetchDocument(owner.url.getText());
			if (doc == null) {
				return;
			}

			Utils.copyToClipboard(doc.html());
			message.info("HTMLをクリップボードにコピーしました。");
		} catch (Exception e) {
			message.error(e);
		}
	}

	/**
	 * Web取得する。
	 */
	private static Document fetchDocument(String urlStr) {
		try {
			return Jsoup.connect(urlStr).get();
		} catch (HttpStatusException e) {
			// Jsoup raises HttpStatusException for a non-success HTTP status, shown as a warning;
			// any other failure goes to the error dialog.
			message.warn("このWEBページは見つかりません。");
		} catch (Exception e) {
			message.error(e);
		}
		return null;
	}

	/**
	 * セレクタで抽出した文字列を連結して返す。
	 */
	private static String getJoinedText(Document doc, String selector, String attr) {
		// Two matched elements with texts "A" and "B" give "A, B"; no match or a blank selector
		// gives an empty string.
		return String.join(", ", getTexts(doc, selector, attr));
	}

	/**
	 * セレクタで抽出した文字列の、リストを返す。
	 */
	private static List<String> getTexts(Document doc, String selector, String attr) {
		List<String> list = new ArrayList<>();
		// A blank selector means the field is not configured, so nothing is extracted.
		if (Utils.nvl(selector).isEmpty()) {
			return list;
		}
		var elements = doc.select(selector);

		for (var elem : elements) {
			String text;
			if (Utils.nvl(attr).isEmpty()) {
				// Only the element's own text nodes are joined, so <p>a<b>x</b>c</p> yields "ac"
				// without the child's text.
				text = elem.textNodes().stream().map(TextNode::text).collect(Collectors.joining());
			} else {
				text = elem.attr(attr);
			}
			text = text.trim();
			// Blank results are dropped, so an element without text or without the attribute adds
			// nothing to the list.
			if (!text.isEmpty()) {
				list.add(text);
			}
		}
		return list;
	}

	/**
	 * 抽出文字列をテスト用に組み立てる。
	 */
	public static String getTestTexts(Document doc, String selector, String attr) {
		if (Utils.nvl(selector).isEmpty()) {
			return "";
		}
		// Separates "selector matched nothing" from "matched but every text was blank", which
		// getTexts alone reports the same way as an empty list.
		if (doc.select(selector).isEmpty()) {
			return "<要素が取得できませんでした>";
		}
		List<String> texts = getTexts(doc, selector, attr);
		if (texts.isEmpty()) {
			return "<要素は取得できましたが、文字が入っていませんでした>";
		}
		return String.join(", ", texts);
	}
}
