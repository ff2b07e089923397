// Stand-in for the host platform's class of this name: an entry grid and its selected rows (0-based).
package kd.bos.form.control;

public class EntryGrid {
    private int[] selectRows = new int[0];

    public int[] getSelectRows() {
        return selectRows;
    }

    public void setSelectRows(int... rows) {
        this.selectRows = rows == null ? new int[0] : rows;
    }
}
