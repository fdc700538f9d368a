/*
 * Renders table cells with the default look, then sets alignment from a kind fixed at
 * construction: right for "numerico", left for any other value.
 */
package utilidades;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class GestionCeldas extends DefaultTableCellRenderer {

    private static final long serialVersionUID = 1L;

    /**
     * Must be non-null, since it is compared on every render.
     */
    private String tipo;

    /* tipo: "texto" o "numerico" */
    public GestionCeldas(String tipo) {
        this.tipo = tipo;
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        // The superclass call sets text, colors and selection state first, so only alignment
        // changes afterwards.
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        // Los numeros a la derecha, el texto a la izquierda
        setHorizontalAlignment(tipo.equals("numerico") ? JLabel.RIGHT : JLabel.LEFT);
        return this;
    }

}
