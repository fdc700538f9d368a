/*
 * Draws each column header as a new centered label with a raised bevel border, ignoring selection
 * and focus.
 */
package utilidades;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

public class GestionEncabezadoTabla implements TableCellRenderer {

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        // value must be non-null, since toString is called directly.
        JLabel encabezado = new JLabel(value.toString(), JLabel.CENTER);
        encabezado.setBorder(BorderFactory.createRaisedBevelBorder());
        return encabezado;
    }

}
