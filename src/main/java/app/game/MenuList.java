/*
 * Holds one tab of a GameMenu: a title that can be changed and a growing list of string-array rows
 * whose first cell is the text shown. addItem wraps a single string as a one-cell row.
 */
package app.game;

import java.util.Vector;

/**
 * GameMenu的一个标签页:标题和若干行,每行第0项是显示的文字
 */
public final class MenuList {
    private String title;
    private final Vector rows = new Vector();

    public MenuList(String title) {
        this.title = title;
    }

    public final String getTitle() {
        return title;
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    public final void addItem(String item) {
        addRow(new String[]{item});
    }

    public final void addRow(String[] row) {
        rows.addElement(row);
    }

    public final String[] getRow(int index) {
        if (index < 0 || index >= rows.size()) {
            return null;
        }
        return (String[]) rows.elementAt(index);
    }

    public final String getItem(int index) {
        String[] row = getRow(index);
        // Gives an empty string rather than null when the index is out of range or the row's first
        // cell is null.
        return row == null || row[0] == null ? "" : row[0];
    }

    public final int size() {
        return rows.size();
    }
}
