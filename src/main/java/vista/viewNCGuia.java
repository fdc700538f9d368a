/*
 * Lists recent guia records in a read-only table and issues a credit note for the one the user
 * double-clicks. Construction loads the NOTA_CREDITO status options into the combo box and then
 * queries guias and fills an eleven-column table. Typing in the search box filters rows through
 * the sorter that the table build creates, so the table must be built before any typing reaches
 * the listener. A double click asks for confirmation, calls a database function inside a
 * transaction with the selected status code, and reports the first document it returns. All
 * queries go through the static Global.emt entity manager, which is cleared after each use.
 */
package vista;

import controlador.Global;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.regex.PatternSyntaxException;

import javax.persistence.Query;
import javax.persistence.Tuple;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.RowFilter;
import javax.swing.border.BevelBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableRowSorter;

import utilidades.GestionCeldas;
import utilidades.GestionEncabezadoTabla;
import utilidades.ModeloTabla;

/**
 * The dialog registers itself as listener on the table (mouse), the search document (typing) and
 * the status combo box (selection).
 */
public class viewNCGuia extends javax.swing.JDialog implements MouseListener, DocumentListener, ActionListener {

    private static final long serialVersionUID = 1L;

    private javax.swing.JTextField txtBuscar;
    /**
     * Set by each confirmed or cancelled double click to the guia number read from column 0 of the
     * model.
     */
    private String guia_no;

    private JPanel contentPane;
    private JScrollPane scrollPaneTabla;
    private JTable tabla;
    /**
     * Rows of the last guia query; obtenerMatrizDatos reads it, so it must be assigned before the
     * matrix is built.
     */
    private ArrayList<Tuple> listaTabla;
    ModeloTabla modelo;
    private int filasTabla;
    private int columnasTabla;
    /**
     * Built in construirTabla over the current model and reused by every search-text event to
     * apply its row filter.
     */
    TableRowSorter<DefaultTableModel> sorter;
    private JComboBox<Object> jEstado;
    private JLabel lbEstado;

    /**
     * Creates none of the components, so only the (JFrame, boolean) constructor yields a working
     * dialog.
     */
    public viewNCGuia() {
    }

    public static void main(String[] args) {
        // The dialog is modal, so setVisible blocks until it is closed and only then does the
        // process exit.
        new viewNCGuia(new JFrame(), true).setVisible(true);
        System.exit(0);
    }

    public viewNCGuia(JFrame parent, boolean modal) {
        super(parent, modal);
        this.setSize(1300, 500);
        iniciarComponentes();
        this.setLocationRelativeTo(null);
        //Estados
        ArrayList<Tuple> est = buscarEstados("REMESA", "NOTA_CREDITO");
        // Each status becomes an item "CODE-DESCRIPTION"; the first added item is selected
        // automatically, and the one whose code is NA replaces it when present.
        jEstado.removeAllItems();
        for (Tuple x : est) {
            String desc = x.get("CD_ESTADO").toString() + "-" +x.get("DESC_ESTADO");
            jEstado.addItem(desc);
            if (x.get("CD_ESTADO").toString().equals("NA")) {
                jEstado.setSelectedItem(desc);
            }
        }
        //Tabla
        construirTabla("%", "%");

    }

    private void iniciarComponentes() {

        contentPane = new JPanel();
        contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
        setContentPane(contentPane);
        // With no layout manager every component is placed by the absolute bounds given below.
        contentPane.setLayout(null);

        /* Iniciar el campo de busqueda */
        txtBuscar = new JTextField();
        txtBuscar.getDocument().addDocumentListener(this);
        // The listener methods check this document property, so only events from this field change
        // the table filter.
        txtBuscar.getDocument().putProperty("name", "txtBuscar");
        txtBuscar.setBounds(20, 10, 200, 30);
        contentPane.add(txtBuscar);

        ///ESTADO
        lbEstado = new JLabel("Estado", JLabel.LEFT);
        lbEstado.setBounds(240, 10, 45, 30);
        contentPane.add(lbEstado);

        jEstado = new JComboBox<Object>();
        jEstado.setBounds(290, 10, 250, 30);
        jEstado.addActionListener(this);
        contentPane.add(jEstado);

        JLabel lbltabla = new JLabel("Devolución de Guias");
        lbltabla.setBounds(20, 40, 1350, 30);
        lbltabla.setFont(new Font("Rockwell", Font.BOLD, 20));
        contentPane.add(lbltabla);

        scrollPaneTabla = new JScrollPane();
        scrollPaneTabla.setBounds(0, 80, 1350, 450);
        contentPane.add(scrollPaneTabla);

        tabla = new JTable();
        tabla.setBackground(Color.WHITE);
        tabla.setBorder(new BevelBorder(BevelBorder.RAISED, null, null, null, null));
        tabla.addMouseListener(this);
        tabla.setOpaque(false);
        // Columns keep their preferred widths and the scroll pane shows a horizontal bar instead
        // of squeezing them.
        tabla.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        scrollPaneTabla.setViewportView(tabla);

    }

    /**
     * Passing "%" as the guia makes the LIKE pattern "%%%", which matches every non-null guia
     * number in the date window.
     */
    private void construirTabla(String suc, String guia) {

        listaTabla = buscarGuia(suc, guia);

        ArrayList<String> titulosList = new ArrayList<String>();
        titulosList.add("Guia");
        titulosList.add("Fecha");
        titulosList.add("Id");
        titulosList.add("Nombre");
        titulosList.add("Dirección");
        titulosList.add("F.Pago");
        titulosList.add("Tipo");
        titulosList.add("Total");
        titulosList.add("Origen");
        titulosList.add("Destino");
        titulosList.add("Entregar");

        // Copies the titles into an array because the model constructor takes String[].
        String[] titulos = new String[titulosList.size()];

        for (int i = 0; i < titulos.length; i++) {
            titulos[i] = titulosList.get(i);
        }

        // The title list only sets the column count here; cell order is fixed inside
        // obtenerMatrizDatos and must match the titles above.
        Object[][] data = obtenerMatrizDatos(titulosList);

        construirTabla(titulos, data);
    }

    private ArrayList<Tuple> buscarEstados(String MODULO, String PROCESO) {

        // The two positional parameters bind the module and the process name, so one table serves
        // several status lists.
        String sql = "SELECT p.* FROM ESTADOS p WHERE ((p.MODULO = ?) AND (p.PROCESO = ?));";
        Query query = Global.emt.createNativeQuery(sql, Tuple.class);
        query.setParameter(1, MODULO);
        query.setParameter(2, PROCESO);
        ArrayList<Tuple> c = (ArrayList<Tuple>) query.getResultList();
        // Clearing detaches everything the query loaded, so the shared entity manager does not
        // keep growing between calls.
        Global.emt.clear();
        return c;

    }

    private ArrayList<Tuple> buscarGuia(String suc, String guia) {
        /* La fecha de la BD menos 4 dias */
        Date fecha = Global.FechaBDMenos(4);
        // The date is written into the SQL text as a quoted MM/dd/yyyy literal, for example
        // 03/07/2024, and not bound as a parameter.
        SimpleDateFormat formatear = new SimpleDateFormat("MM/dd/yyyy");
        String fechaqbe = formatear.format(fecha);

        String sql = "SELECT A.NO_REMESA AS GUIA_NO, \r\n"
                + "       A.FECHA, \r\n"
                + "       A.NIT_DESTINATARIO AS ID_DESTINATARIO, \r\n"
                + "       A.NOMBRE_DESTINATARIO, \r\n"
                + "       A.DIRECCION_DESTINATARIO AS DIR_DESTINATARIO,\r\n"
                + "       A.FORMA_PAGO,\r\n"
                + "       A.TIPO_REMESA AS TIPO,\r\n"
                + "       A.BRUTO AS FLETE,\r\n"
                + "       A.DOMICILIO,\r\n"
                + "       A.SEGURO,\r\n"
                + "       A.NETO AS TOTAL,\r\n"
                + "       A.CD_ORIGEN,\r\n"
                + "       A.ORIGEN,\r\n"
                + "       A.CD_DESTINO,\r\n"
                + "       A.DESTINO,\r\n"
                + "       A.CD_SUCURSAL,\r\n"
                + "       A.CD_SUCURSAL_DEST,\r\n"
                + "       A.CANT_MEDIDA AS PESO,\r\n"
                + "       A.CANTIDAD_ARTS,\r\n"
                + "       B.DESC_SUCURSAL AS DESC_SUCURSAL_ORIGEN,\r\n"
                + "       C.DESC_SUCURSAL AS DESC_SUCURSAL_DESTINO,\r\n"
                + "       'NA' AS DESC_ENTREGA \r\n"
                + "  FROM CREMESAS A, SUCS B, SUCS C, ESTADOS D \r\n"
                + "  WHERE (A.CD_SUCURSAL = B.CD_SUCURSAL) AND         (A.CD_SUCURSAL_DEST = C.CD_SUCURSAL) AND         (A.CD_ESTADO = D.CD_ESTADO) AND         (D.PROCESO NOT IN ('ANULADO','NOTA_CREDITO')) AND         (A.FECHA >= '" + fechaqbe + "') AND "
                + "        (A.NO_REMESA LIKE ?)\r\n"
                + "  ORDER BY A.FECHA DESC\r\n";

        Query query = Global.emt.createNativeQuery(sql, Tuple.class);
        // The guia text is wrapped in % on both sides, so "123" matches any guia number containing
        // 123.
        query.setParameter(1, "%" + guia + "%");

        ArrayList<Tuple> c = (ArrayList<Tuple>) query.getResultList();

        Global.emt.clear();

        return c;

    }

    /**
     * Builds one row per tuple with eleven string cells, picking only the displayed columns out of
     * the wider query result.
     */
    private Object[][] obtenerMatrizDatos(ArrayList<String> titulosList) {

        Object[][] informacion = new Object[listaTabla.size()][titulosList.size()];

        for (int x = 0; x < informacion.length; x++) {
            // The formatters are created fresh for each row and hold no state between rows.
            DecimalFormat df = new DecimalFormat("###############");
            DecimalFormat dfd = new DecimalFormat("###,###,###,###.##");
            informacion[x][0] = listaTabla.get(x).get("GUIA_NO") + "";
            informacion[x][1] = listaTabla.get(x).get("FECHA") + "";
            // The integer-only pattern prints the id without grouping or decimals, for example
            // 900123456.0 as "900123456"; DecimalFormat rejects a null or non-numeric value with
            // an IllegalArgumentException.
            informacion[x][2] = df.format(listaTabla.get(x).get("ID_DESTINATARIO"));
            informacion[x][3] = listaTabla.get(x).get("NOMBRE_DESTINATARIO") + "";
            informacion[x][4] = listaTabla.get(x).get("DIR_DESTINATARIO") + "";
            informacion[x][5] = listaTabla.get(x).get("FORMA_PAGO") + "";
            informacion[x][6] = listaTabla.get(x).get("TIPO") + "";
            // Groups thousands and keeps up to two decimals in the default locale's symbols, for
            // example 1234567.5 as "1,234,567.5" under US symbols.
            informacion[x][7] = dfd.format(listaTabla.get(x).get("TOTAL"));
            informacion[x][8] = listaTabla.get(x).get("ORIGEN") + "";
            informacion[x][9] = listaTabla.get(x).get("DESTINO") + "";
            informacion[x][10] = listaTabla.get(x).get("DESC_ENTREGA") + "";

        }
        return informacion;
    }

    private void construirTabla(String[] titulos, Object[][] data) {
        // One flag per column, all false, so no cell can be edited; its length must match the
        // eleven titles.
        Boolean[] edit = {false, false, false, false, false, false, false, false, false, false, false};

        modelo = new ModeloTabla(data, titulos, edit);
        tabla.setModel(modelo);

        // Recorded after the model is set, so the counts reflect the current query.
        filasTabla = tabla.getRowCount();
        columnasTabla = tabla.getColumnCount();

        // Columns 2 and 7 use the "numerico" renderer and the rest use "texto", matching the id
        // and total cells.
        tabla.getColumnModel().getColumn(0).setCellRenderer(new GestionCeldas("texto"));
        tabla.getColumnModel().getColumn(1).setCellRenderer(new GestionCeldas("texto"));
        tabla.getColumnModel().getColumn(2).setCellRenderer(new GestionCeldas("numerico"));
        tabla.getColumnModel().getColumn(3).setCellRenderer(new GestionCeldas("texto"));
        tabla.getColumnModel().getColumn(4).setCellRenderer(new GestionCeldas("texto"));
        tabla.getColumnModel().getColumn(5).setCellRenderer(new GestionCeldas("texto"));
        tabla.getColumnModel().getColumn(6).setCellRenderer(new GestionCeldas("texto"));
        tabla.getColumnModel().getColumn(7).setCellRenderer(new GestionCeldas("numerico"));
        tabla.getColumnModel().getColumn(8).setCellRenderer(new GestionCeldas("texto"));
        tabla.getColumnModel().getColumn(9).setCellRenderer(new GestionCeldas("texto"));
        tabla.getColumnModel().getColumn(10).setCellRenderer(new GestionCeldas("texto"));

        tabla.getTableHeader().setReorderingAllowed(false);

        tabla.setRowHeight(25);
        tabla.setGridColor(Color.BLACK);
        tabla.getColumnModel().getColumn(0).setPreferredWidth(120);
        tabla.getColumnModel().getColumn(1).setPreferredWidth(80);
        tabla.getColumnModel().getColumn(2).setPreferredWidth(100);
        tabla.getColumnModel().getColumn(3).setPreferredWidth(200);
        tabla.getColumnModel().getColumn(4).setPreferredWidth(200);
        tabla.getColumnModel().getColumn(5).setPreferredWidth(100);
        tabla.getColumnModel().getColumn(6).setPreferredWidth(70);
        tabla.getColumnModel().getColumn(7).setPreferredWidth(80);
        tabla.getColumnModel().getColumn(8).setPreferredWidth(120);
        tabla.getColumnModel().getColumn(9).setPreferredWidth(120);
        tabla.getColumnModel().getColumn(10).setPreferredWidth(100);

        // Header cells are drawn by GestionEncabezadoTabla while column dragging stays disabled.
        JTableHeader jtableHeader = tabla.getTableHeader();
        jtableHeader.setDefaultRenderer(new GestionEncabezadoTabla());
        tabla.setTableHeader(jtableHeader);

        scrollPaneTabla.setViewportView(tabla);

        // The automatic sorter is replaced at once by the explicit one below, which is the one the
        // search filter updates.
        tabla.setAutoCreateRowSorter(true);
        sorter = new TableRowSorter<DefaultTableModel>(modelo);
        tabla.setRowSorter(sorter);

    }

    @Override
    public void insertUpdate(DocumentEvent e) {
        String p = e.getDocument().getProperty("name").toString();
        if (p.equals("txtBuscar")) {
            String s = txtBuscar.getText();

            // The search text is applied as a regular expression over every column, so characters
            // like "." or "*" act as pattern symbols. An incomplete pattern, such as an open bracket,
            // keeps the last filter until it is completed.
            try {
                // A regex filter with no column indexes shows a row when any of its cells contains
                // a match; an empty text shows all rows.
                sorter.setRowFilter(RowFilter.regexFilter(s));
            } catch (PatternSyntaxException ex) {
            }

        }
    }

    @Override
    public void removeUpdate(DocumentEvent e) {
        // Runs on deletions, so clearing the field reapplies an empty pattern and brings back
        // every row.
        String p = e.getDocument().getProperty("name").toString();
        if (p.equals("txtBuscar")) {
            String s = txtBuscar.getText();

            try {
                sorter.setRowFilter(RowFilter.regexFilter(s));
            } catch (PatternSyntaxException ex) {
            }

        }

    }

    @Override
    public void changedUpdate(DocumentEvent e) {
        // Same filtering as on insert and remove, so attribute changes on the document leave the
        // filter consistent with the text.
        String p = e.getDocument().getProperty("name").toString();
        if (p.equals("txtBuscar")) {
            String s = txtBuscar.getText();

            try {
                sorter.setRowFilter(RowFilter.regexFilter(s));
            } catch (PatternSyntaxException ex) {
            }

        }
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        if (e.getClickCount() == 2) {
            // The clicked row is a view index; converting it to the model index keeps the right
            // guia when the table is sorted or filtered.
            int filaSort = tabla.rowAtPoint(e.getPoint());
            int fila = tabla.convertRowIndexToModel(filaSort);
            guia_no = (String) modelo.getValueAt(fila, 0); //Guia
            String fecha = (String) modelo.getValueAt(fila, 1); //Fecha
            // The split on "-" gives the status code in element 0 and the description in element
            // 1; for an item "X1-Sample" the code sent is "X1".
            String[] estado = jEstado.getSelectedItem().toString().split("-");

            int resp = JOptionPane.showConfirmDialog(null, "NC a la guia #: " + guia_no + " por " + estado[1] + "?", "Aviso", JOptionPane.YES_NO_OPTION);
            if (resp != JOptionPane.YES_OPTION) {
                return;
            }
            /* Nota Credito */
            String sql = "SELECT p.* FROM FACTURA_ELECTRONICA_GUIA_24(?, ?, ?, ?, ?, ?, ?, ?, ?, -1) p";
            // The credit note is produced inside an explicit transaction, and the results are read
            // before the commit. The clear() that follows detaches anything the call loaded.
            // A failed call rolls the transaction back, so the next begin does not find it active.
            Global.emt.getTransaction().begin();
            ArrayList<Tuple> listaNC;
            try {
                Query query = Global.emt.createNativeQuery(sql, Tuple.class);
                // The guia's date fills the first two parameters, its number the third, and the
                // selected status code the ninth.
                query.setParameter(1, fecha);
                query.setParameter(2, fecha);
                query.setParameter(3, guia_no);
                query.setParameter(4, "%");
                query.setParameter(5, "(A.CD_USUARIO LIKE '%')");
                query.setParameter(6, "(A.NO_APERTURA >= 0)");
                query.setParameter(7, null);
                query.setParameter(8, null);
                query.setParameter(9, estado[0]);
                listaNC = (ArrayList<Tuple>) query.getResultList();
                Global.emt.getTransaction().commit();
            } finally {
                // After a successful commit the transaction is no longer active, so this rollback
                // runs only when the call or commit threw.
                if (Global.emt.getTransaction().isActive()) {
                    Global.emt.getTransaction().rollback();
                }
            }
            Global.emt.clear();

            for (Tuple c : listaNC) {
                // The formatter prints the number with no grouping, at least two integer digits
                // and a trailing dot, and %12s pads it on the left; for example 345.0 becomes
                // "345." and then nine spaces plus "345.", giving TYPE-PREFIX-"         345.".
                DecimalFormat decimalFormatter = (DecimalFormat) NumberFormat.getInstance(Locale.US);
                decimalFormatter.applyPattern("#########");
                decimalFormatter.setDecimalSeparatorAlwaysShown(true);
                decimalFormatter.setMinimumIntegerDigits(2);
                String TIPO_DOCUMENTO = c.get("TIPO_DOCUMENTO").toString();
                String PREFIJO = c.get("PREFIJO").toString();
                Double NUMERO_DOCUMENTO = Double.parseDouble(c.get("NUMERO_DOCUMENTO").toString());

                String DOC = String.format("%12s", decimalFormatter.format(NUMERO_DOCUMENTO));
                DOC = TIPO_DOCUMENTO + "-" + PREFIJO + "-" + DOC;

                String msg = " Nota Credito generada correctamente " + DOC + " para la guia" + guia_no;
                JOptionPane.showMessageDialog(null, msg);
                // Only the first returned row is reported; an empty result shows no message at
                // all.
                break;
            }

        }
    }

    /**
     * Empty handlers required by MouseListener; only double clicks are acted on.
     */
    @Override
    public void mousePressed(MouseEvent e) {

    }

    @Override
    public void mouseReleased(MouseEvent e) {

    }

    @Override
    public void mouseEntered(MouseEvent e) {

    }

    @Override
    public void mouseExited(MouseEvent e) {

    }

    /**
     * Selection changes need no action because the combo box value is read only when a guia is
     * double-clicked.
     */
    @Override
    public void actionPerformed(ActionEvent e) {

    }

}
