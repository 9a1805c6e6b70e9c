/*
 * Holds per-URL settings in the server database: a URL with material name, creator, tag and two
 * descriptions, plus an attribute-name column, numbered 52 to 56, for each of those five. The UUID
 * id and delete flag come from DbTableCommon.
 */
package org.draberen.noxplorer.db.table;

import org.draberen.common.db.Column;
import org.draberen.common.db.SqlRunner;
import org.draberen.common.db.Table;
import org.draberen.noxplorer.Main;
import org.draberen.noxplorer.db.DbTableCommon;

@Table(logicalName = "URLデータ取得設定")
public class MUrl extends DbTableCommon {

	@Column(number = 1, logicalName = "URL", order = 1)
	public String url;

	@Column(number = 2, logicalName = "素材名")
	public String name;

	@Column(number = 3, logicalName = "作者")
	public String creator;

	@Column(number = 4, logicalName = "タグ")
	public String tag;

	@Column(number = 5, logicalName = "説明1")
	public String description1;

	@Column(number = 6, logicalName = "説明2")
	public String description2;

	@Column(number = 52, logicalName = "素材名の属性名")
	public String nameAttr;

	@Column(number = 53, logicalName = "作者の属性名")
	public String creatorAttr;

	@Column(number = 54, logicalName = "タグの属性名")
	public String tagAttr;

	@Column(number = 55, logicalName = "説明1の属性名")
	public String description1Attr;

	@Column(number = 56, logicalName = "説明2の属性名")
	public String description2Attr;

	@Override
	public SqlRunner sqlRunner() {
		return Main.serverDb;
	}
}
