/*
 * Drives viewNCGuia dialogs against the live database through Global's shared EntityManager, after
 * resetting the TEST-prefixed states, branches and guides before each test. Each test builds a
 * dialog, finds its widgets by walking the component tree, fires synthetic mouse events on the
 * table or header, and checks what the dialog shows or what the tables hold afterwards.
 * Confirmation dialogs are answered from a background thread that polls open windows, so the
 * double click can block on modal dialogs while the answers arrive. Every write goes through
 * ejecutar, each in its own committed transaction.
 */
package vista;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.persistence.PersistenceException;
import javax.persistence.Query;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.table.JTableHeader;

import org.junit.Before;
import org.junit.Test;

import controlador.Global;

/* Pruebas de la devolucion de guias contra la BD del README; solo tocan las guias TEST* */
public class viewNCGuiaTest {

    /**
     * Runs before each test and deletes in dependent-first order: notes naming a guide go before
     * the guides, and guides go before the branches and states they name.
     */
    @Before
    public void datos() {
        // Pins the default locale to US so that default-formatted numbers read like "1,234,567.5".
        Locale.setDefault(Locale.US);
        ejecutar("DELETE FROM NOTAS_CREDITO WHERE NO_REMESA LIKE ?", "TEST%");
        ejecutar("DELETE FROM CREMESAS WHERE NO_REMESA LIKE ?", "TEST%");
        ejecutar("DELETE FROM SUCS WHERE CD_SUCURSAL LIKE ?", "TEST%");
        ejecutar("DELETE FROM ESTADOS WHERE CD_ESTADO LIKE ?", "TEST%");
        // The fourth column is the one the listing test relies on: states with RECIBIDO there are
        // not offered in the combo, while the error test shows that one with NOTA_CREDITO is.
        ejecutar("INSERT INTO ESTADOS VALUES (?, ?, ?, ?)", "TESTRC", "RECIBIDA", "REMESA", "RECIBIDO");
        ejecutar("INSERT INTO ESTADOS VALUES (?, ?, ?, ?)", "TESTAN", "ANULADA", "REMESA", "ANULADO");
        ejecutar("INSERT INTO SUCS VALUES (?, ?)", "TEST01", "CALI");
        // Ages are days before CURRENT_DATE; the listing test expects the 0, 1 and 4 day guides to
        // be shown, the 5 day one to be hidden, and the TESTAN guide to be hidden despite being 0
        // days old.
        guia("TEST1", 1, "TESTRC");
        guia("TEST2", 0, "TESTRC");
        guia("TEST3", 4, "TESTRC");
        guia("TEST4", 5, "TESTRC");
        guia("TEST5", 0, "TESTAN");
    }

    @Test
    public void abrirListaLasGuiasRecientes() {
        viewNCGuia v = new viewNCGuia(new JFrame(), true);
        JComboBox<?> estados = buscar(v, JComboBox.class);
        List<Object> items = new ArrayList<Object>();
        for (int i = 0; i < estados.getItemCount(); i++) {
            items.add(estados.getItemAt(i));
        }
        // Combo items read as code-name pairs.
        assertTrue(items.contains("NC-DEVOLUCION"));
        assertFalse(items.contains("TESTRC-RECIBIDA"));

        JTable tabla = buscar(v, JTable.class);
        // Newest first: TEST2 (0 days), TEST1 (1), TEST3 (4).
        assertEquals(Arrays.asList("TEST2", "TEST1", "TEST3"), guiasDePrueba(tabla));
        assertEquals(11, tabla.getColumnCount());
        int fila = filaDe(tabla, "TEST1");
        assertEquals("900123456", tabla.getValueAt(fila, 2));
        // Column 7 shows NETO 1234567.5 with grouping commas, while column 2 shows the NIT without
        // them.
        assertEquals("1,234,567.5", tabla.getValueAt(fila, 7));
        for (int c = 0; c < tabla.getColumnCount(); c++) {
            assertFalse(tabla.isCellEditable(fila, c));
        }
    }

    @Test
    public void buscarFiltraYLimpiarMuestraTodo() {
        viewNCGuia v = new viewNCGuia(new JFrame(), true);
        JTable tabla = buscar(v, JTable.class);
        JTextField txtBuscar = buscar(v, JTextField.class);
        txtBuscar.setText("TEST1");
        // Filtering is expected on the text change alone, without any button or Enter.
        assertEquals(1, tabla.getRowCount());
        assertEquals("TEST1", tabla.getValueAt(0, 0));
        txtBuscar.setText("");
        // View and model counts are compared because a row filter narrows only the view, so an
        // empty filter must show every model row.
        assertEquals(tabla.getModel().getRowCount(), tabla.getRowCount());
    }

    @Test
    public void clicEnEncabezadoOrdena() {
        viewNCGuia v = new viewNCGuia(new JFrame(), true);
        JTable tabla = buscar(v, JTable.class);
        JTableHeader encabezado = tabla.getTableHeader();
        Rectangle guia = encabezado.getHeaderRect(0);
        // A single synthetic click five pixels inside the first header cell; only MOUSE_CLICKED is
        // sent, with no press or release.
        encabezado.dispatchEvent(new MouseEvent(encabezado, MouseEvent.MOUSE_CLICKED, 0, 0, guia.x + 5, guia.y + 5, 1, false, MouseEvent.BUTTON1));
        // Ascending text order on the guide column, unlike the default newest-first order.
        assertEquals(Arrays.asList("TEST1", "TEST2", "TEST3"), guiasDePrueba(tabla));
    }

    @Test
    public void dobleClicYSiGeneraLaNotaCredito() throws Exception {
        viewNCGuia v = new viewNCGuia(new JFrame(), true);
        // Answers yes to the confirmation, then OK to the success message.
        List<String> mensajes = dobleClic(v, "TEST2", JOptionPane.YES_OPTION, JOptionPane.OK_OPTION);
        int numero = numeroNC("TEST2");
        assertEquals("NC a la guia #: TEST2 por DEVOLUCION?", mensajes.get(0));
        // The new document number may be padded with spaces or a zero, so a regex is used, with
        // numero read back from NOTAS_CREDITO.
        assertTrue(mensajes.get(1), mensajes.get(1).matches(" Nota Credito generada correctamente NC-NC- *0?" + numero + "\\. para la guiaTEST2"));
        assertEquals("NC", estado("TEST2"));
        // Only the chosen guide changes state.
        assertEquals("TESTRC", estado("TEST1"));

        dobleClic(v, "TEST1", JOptionPane.YES_OPTION, JOptionPane.OK_OPTION);
        // Numbers are consecutive: the second note gets the next one.
        assertEquals(numero + 1, numeroNC("TEST1"));
        // A new dialog no longer lists the two guides now in state NC, which leaves only TEST3.
        assertEquals(Arrays.asList("TEST3"), guiasDePrueba(buscar(new viewNCGuia(new JFrame(), true), JTable.class)));
    }

    @Test
    public void dobleClicYNoNoCambiaNada() throws Exception {
        viewNCGuia v = new viewNCGuia(new JFrame(), true);
        // Answering no must end the flow after the confirmation, so only one dialog is seen.
        List<String> mensajes = dobleClic(v, "TEST2", JOptionPane.NO_OPTION);
        assertEquals(1, mensajes.size());
        assertEquals("TESTRC", estado("TEST2"));
        assertEquals(0L, ((Number) consulta("SELECT COUNT(*) FROM NOTAS_CREDITO WHERE NO_REMESA = ?", "TEST2")).longValue());
    }

    @Test
    public void errorDeLaBDNoDejaLaTransaccionAbierta() throws Exception {
        // Adds a selectable state, selects it, then deletes it from the database so that
        // generating a note with it fails.
        ejecutar("INSERT INTO ESTADOS VALUES (?, ?, ?, ?)", "TESTBR", "BORRADO", "REMESA", "NOTA_CREDITO");
        viewNCGuia v = new viewNCGuia(new JFrame(), true);
        JComboBox<?> estados = buscar(v, JComboBox.class);
        estados.setSelectedItem("TESTBR-BORRADO");
        ejecutar("DELETE FROM ESTADOS WHERE CD_ESTADO = ?", "TESTBR");
        try {
            // dispatchEvent runs listeners on the calling thread, so a failure while generating is
            // expected to escape dobleClic directly.
            dobleClic(v, "TEST2", JOptionPane.YES_OPTION);
            fail("El estado borrado no se rechaza");
        } catch (PersistenceException e) {
            // The failed attempt must leave no active transaction; otherwise the next begin on the
            // shared EntityManager would throw.
            assertFalse(Global.emt.getTransaction().isActive());
        }
        // Retrying with a valid state on the same dialog must then succeed.
        estados.setSelectedItem("NC-DEVOLUCION");
        dobleClic(v, "TEST2", JOptionPane.YES_OPTION, JOptionPane.OK_OPTION);
        assertEquals("NC", estado("TEST2"));
    }

    /* Doble clic en la fila de la guia; contesta con los valores dados los dialogos que salen y devuelve sus mensajes */
    private List<String> dobleClic(viewNCGuia v, String guia, Object... respuestas) throws Exception {
        // Started before the click, because the click blocks while a modal dialog is open; the
        // poller answers each dialog in turn.
        Future<List<String>> mensajes = Executors.newSingleThreadExecutor().submit(() -> {
            List<String> vistos = new ArrayList<String>();
            // Polls up to 100 times, 100 ms apart (about 10 seconds), and stops once every answer
            // has been used.
            for (int i = 0; i < 100 && vistos.size() < respuestas.length; i++) {
                for (Window w : Window.getWindows()) {
                    // Finds JOptionPane dialogs by their first content component; isShowing skips
                    // dialogs already closed but not disposed.
                    if (w.isShowing() && w instanceof JDialog && ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane) {
                        JOptionPane dialogo = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
                        Object respuesta = respuestas[vistos.size()];
                        // setValue runs on the event thread and closes the dialog; the message is
                        // recorded after that.
                        SwingUtilities.invokeAndWait(() -> dialogo.setValue(respuesta));
                        vistos.add(dialogo.getMessage().toString());
                    }
                }
                Thread.sleep(100);
            }
            return vistos;
        });
        JTable tabla = buscar(v, JTable.class);
        // Cell rectangle of column 0 in the guide's view row, including intercell spacing.
        Rectangle celda = tabla.getCellRect(filaDe(tabla, guia), 0, true);
        tabla.dispatchEvent(new MouseEvent(tabla, MouseEvent.MOUSE_CLICKED, 0, 0, celda.x + 5, celda.y + 5, 2, false, MouseEvent.BUTTON1));
        // Waits at most 20 seconds for the poller; past that, get throws TimeoutException.
        return mensajes.get(20, TimeUnit.SECONDS);
    }

    /**
     * Keeps only TEST-prefixed guide numbers from column 0, in view order, so other rows in the
     * database do not affect the checks.
     */
    private static List<String> guiasDePrueba(JTable tabla) {
        List<String> guias = new ArrayList<String>();
        for (int f = 0; f < tabla.getRowCount(); f++) {
            if (tabla.getValueAt(f, 0).toString().startsWith("TEST")) {
                guias.add(tabla.getValueAt(f, 0).toString());
            }
        }
        return guias;
    }

    /**
     * Returns the first view row whose column 0 equals the guide, and fails the test if there is
     * none.
     */
    private static int filaDe(JTable tabla, String guia) {
        for (int f = 0; f < tabla.getRowCount(); f++) {
            if (tabla.getValueAt(f, 0).equals(guia)) {
                return f;
            }
        }
        throw new AssertionError("No se lista la guia " + guia);
    }

    /**
     * Depth-first search of the component tree that returns the first match in child order, or
     * null.
     */
    private static <T> T buscar(Container c, Class<T> tipo) {
        for (Component h : c.getComponents()) {
            if (tipo.isInstance(h)) {
                return tipo.cast(h);
            }
            if (h instanceof Container) {
                T t = buscar((Container) h, tipo);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    /**
     * Inserts a guide dated dias days before CURRENT_DATE, with every other field fixed: NIT
     * 900123456, NETO 1234567.5, branch TEST01 as both origin and destination.
     */
    private static void guia(String no, int dias, String estado) {
        ejecutar("INSERT INTO CREMESAS (NO_REMESA, FECHA, NIT_DESTINATARIO, NOMBRE_DESTINATARIO, FORMA_PAGO, NETO,"
                + " CD_SUCURSAL, CD_SUCURSAL_DEST, CD_ESTADO, CD_USUARIO, NO_APERTURA)"
                + " VALUES (?, CURRENT_DATE - ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                no, dias, 900123456L, "ANA PEREZ", "CONTADO", 1234567.5, "TEST01", "TEST01", estado, "ADMIN", 1);
    }

    private static String estado(String guia) {
        return consulta("SELECT CD_ESTADO FROM CREMESAS WHERE NO_REMESA = ?", guia).toString();
    }

    private static int numeroNC(String guia) {
        return ((Number) consulta("SELECT NUMERO_DOCUMENTO FROM NOTAS_CREDITO WHERE NO_REMESA = ?", guia)).intValue();
    }

    /**
     * Single-row native query with one positional parameter; getSingleResult throws if no row or
     * several rows match.
     */
    private static Object consulta(String sql, Object valor) {
        Query query = Global.emt.createNativeQuery(sql);
        query.setParameter(1, valor);
        return query.getSingleResult();
    }

    /**
     * Binds the values to positions 1 to n in order and commits, so each statement is visible to
     * the dialog's later queries.
     */
    private static void ejecutar(String sql, Object... valores) {
        Global.emt.getTransaction().begin();
        Query query = Global.emt.createNativeQuery(sql);
        for (int i = 0; i < valores.length; i++) {
            query.setParameter(i + 1, valores[i]);
        }
        query.executeUpdate();
        Global.emt.getTransaction().commit();
    }

}
