/*
 * Table model over the given rows and titles, whose editability is fixed per column by a flag
 * array.
 */
package utilidades;

import javax.swing.table.DefaultTableModel;

public class ModeloTabla extends DefaultTableModel {

    private static final long serialVersionUID = 1L;

    private Boolean[] edit;

    public ModeloTabla(Object[][] data, String[] titulos, Boolean[] edit) {
        super(data, titulos);
        this.edit = edit;
    }

    /* Una celda es editable solo si su columna lo permite */
    @Override
    public boolean isCellEditable(int row, int column) {
        // edit needs a non-null entry for every column; a shorter array or a null entry throws.
        return edit[column];
    }

}
