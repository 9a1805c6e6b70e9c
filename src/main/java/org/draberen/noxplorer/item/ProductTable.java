/*
 * Lists the product rows loaded from TProduct records whose deleteFlag is false. The constructor
 * sets up the container and row factory, loads the rows from the server database and builds the
 * header. The other methods restore a selection by id, renumber the rows, and count the products
 * whose folder holds a given item.
 */
package org.draberen.noxplorer.item;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Comparator;

import org.draberen.common.Utils;
import org.draberen.common.fx.FxUtils;
import org.draberen.common.fx.VBoxTable;
import org.draberen.noxplorer.Main;
import org.draberen.noxplorer.db.table.TItem;
import org.draberen.noxplorer.db.table.TProduct;

public class ProductTable extends VBoxTable<TProduct, ProductRow> {

    public final RootDir root;

    @Override
    protected Class<TProduct> getTableClass() {
        return TProduct.class;
    }

    public ProductTable(RootDir root) throws IOException, SQLException, IllegalAccessException {
        this.root = root;
        // root is assigned first because every row built by this factory reads table.root in its
        // constructor.
        setTableProperties(root.productRow, root.productScroll, () -> new ProductRow(this));
        // Rows deleted through ProductRow.delete are only flagged, so this filter keeps them out
        // of later loads.
        setWhere(new TProduct(product -> product.deleteFlag = false));
        addNew();
        try (Connection cn = Main.serverDb.cn()) {
            selectAll(cn);
        }
        FxUtils.setScrollUnit(root.productScroll);
        // This ProductRow is not kept in rows; it is created only to call setHeader.
        new ProductRow(this).setHeader(root.productHeader, "", "", "", "", "", "作品名", "フォルダパス", "メモ");
    }

    /**
     * A null id, or an id that matches no row, does nothing; changed=false selects the row without
     * writing the id back to the config.
     */
    public void setSelect(String productId, boolean changed) {
        if (productId == null) return;
        rows.stream().filter(row -> Utils.nvl(row.getId()).equals(productId)).findFirst().ifPresent(row -> {
            row.setSelected(true);
            row.selectAfter(changed);
        });
    }

    /**
     * Example: numbers 0, 2 and 5 become 0, 1 and 2, in the same order.
     */
    public void fillMissingNumber() {
        int i = 0;
        for (var p : rows.stream().sorted(Comparator.comparing(ProductRow::getNumber)).toList()) {
            p.setNumber(i++);
        }
    }

    /**
     * Counts the products whose folder holds the item, using each row's aliases and folder
     * options.
     */
    public long getUsedCount(TItem item) {
        return rows.stream().filter(productRow -> productRow.existsItem(item)).count();
    }

}
