/*
 * Runs the analytic module end to end, as the main window wires it, against a base holding two
 * subscribers. Setup stores twelve events over three days and opens the window. It waits until the
 * controller exists and the progressive start has ended, then selects every subscriber and presses
 * the analysis button. The three tests share the finished result. One reads the contacts, direct
 * relations and travel tables. One opens the analytic map for the single trip. One generates the
 * PDF and spreadsheet package by calling a private method reflectively, which skips the folder
 * chooser. Reflection on private fields (`campo`) is how the tests observe progress and read
 * tables.
 */
package Controladores;

import static org.junit.jupiter.api.Assertions.*;

import BELDELOR.Pantalla_Principal;
import BaseDatos.ConexionSQLite;
import BaseDatos.InicializadorBaseDatos;
import DAO.EventoCeldaDAO;
import Modelo.Analisis.ResultadoAnalisisUnificado;
import Modelo.Analisis.ResultadoResolucionCartograficaAnalitica;
import Modelo.EventoCelda;
import Servicios.ServicioAbonados;
import VeldaVik.view.VentanaMapaAnalitico;
import java.awt.Window;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.table.AbstractTableModel;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * El Módulo Analítico tal como lo arma la ventana principal: dos abonados en la base, se marcan en
 * la lista y se pulsa el botón de análisis. Necesita un display (xvfb-run -a).
 */
class ControladorAnalisisTest {

    /**
     * Subscriber numbers, used both to create the subscribers and as the Origen and Destino of
     * their events.
     */
    private static final String A = "3415551111";
    private static final String B = "3415552222";

    @TempDir
    static Path home;
    private static String homeOriginal;
    private static Pantalla_Principal ventana;
    private static ControladorAnalisis controlador;

    @BeforeAll
    static void analizarDosAbonados() throws Exception {
        homeOriginal = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
        ConexionSQLite.actualizarBaseTrasRecuperacion15DX();
        InicializadorBaseDatos.inicializar();
        ServicioAbonados abonados = new ServicioAbonados();
        // The ids returned here are the owners passed to `asignarEvento` below.
        long a = abonados.obtenerOCrearAbonado(A, "MANUAL").getIdAbonado();
        long b = abonados.obtenerOCrearAbonado(B, "MANUAL").getIdAbonado();
        // Tres días: A llama a B y B responde en la misma celda de Rosario; por la tarde A está en
        // Buenos Aires y B sigue en Rosario.
        for (int dia = 1; dia <= 3; dia++) {
            // dia 1 gives "01/02/2024 ". The single leading zero works only because the loop stops
            // at 3.
            String f = "0" + dia + "/02/2024 ";
            // Each day adds four events, two for each subscriber. Over three days that is the 12
            // events the PDF reports. The six calls between A and B give the contact count of 6.
            // Only A moves between the two cells, so the one expected trip is A's.
            abonados.asignarEvento(evento("722-07-1-1", "-32.9468", "-60.6393", A, B, f + "10:00:00"), a, "MANUAL", null);
            abonados.asignarEvento(evento("722-07-1-1", "-32.9468", "-60.6393", B, A, f + "10:05:00"), b, "MANUAL", null);
            abonados.asignarEvento(evento("722-07-9-9", "-34.6037", "-58.3816", A, "3415553333", f + "18:00:00"), a, "MANUAL", null);
            abonados.asignarEvento(evento("722-07-1-1", "-32.9468", "-60.6393", B, "3415553333", f + "18:10:00"), b, "MANUAL", null);
        }

        SwingUtilities.invokeAndWait(() -> {
            try {
                ventana = new Pantalla_Principal();
                ventana.setVisible(true);
            } catch (ClassNotFoundException ex) {
                throw new IllegalStateException(ex);
            }
        });
        // The window builds the analysis controller once the progressive start has finished.
        long limite = System.currentTimeMillis() + 60000;
        // The controller field is read again on each pass. The loop also waits for
        // `preparandoArranque15DB` to turn false, so the module has finished starting, not merely
        // been created.
        while ((controlador = (ControladorAnalisis) campo(ventana, "controladorAnalisis")) == null
                || (Boolean) campo(ventana, "preparandoArranque15DB")) {
            // The deadline is checked before sleeping, so a stuck start fails with a message after
            // about 60 seconds instead of hanging.
            assertTrue(System.currentTimeMillis() < limite, "el Módulo Analítico no se inició");
            Thread.sleep(200);
        }
        SwingUtilities.invokeAndWait(() -> {
            JList<?> lista = (JList<?>) campo(controlador, "listaAbonados");
            // Selects rows 0 to size−1, which covers every subscriber listed.
            lista.setSelectionInterval(0, lista.getModel().getSize() - 1);
        });
        // A refusal opens a modal message, so the click is queued and the wait below times out.
        SwingUtilities.invokeLater(((JButton) campo(controlador, "btnActualizar"))::doClick);
        limite = System.currentTimeMillis() + 60000;
        // Completion means both that a unified result exists and that `tareaActual` has been
        // cleared. A non-null result alone could come before the task finishes updating the view.
        while (controlador.getUltimoResultadoUnificado() == null || campo(controlador, "tareaActual") != null) {
            assertTrue(System.currentTimeMillis() < limite, "el análisis no terminó");
            Thread.sleep(200);
        }
        // An empty task on the event thread runs after everything queued before it, so table
        // updates posted when the analysis ended are applied before the tests read them.
        SwingUtilities.invokeAndWait(() -> { });
    }

    @AfterAll
    static void cerrar() throws Exception {
        // Every window goes, including dialogs and any analytic map a test left open.
        SwingUtilities.invokeAndWait(() -> {
            for (Window w : Window.getWindows()) {
                w.dispose();
            }
        });
        System.setProperty("user.home", homeOriginal);
    }

    @Test
    void elAnalisisMuestraLosContactosLasRelacionesYElViaje() throws Exception {
        List<String> contactos = new ArrayList<>();
        List<String> directas = new ArrayList<>();
        List<String> viajes = new ArrayList<>();
        SwingUtilities.invokeAndWait(() -> {
            // `filas` looks up columns by header name, so these checks do not depend on column
            // positions.
            contactos.addAll(filas((JTable) campo(controlador, "tablaContactos"), "Abonado", "Contacto", "Registros"));
            directas.addAll(filas((JTable) campo(controlador, "tablaRelacionesDirectas"),
                    "Entidad A", "Entidad B", "Registros", "Primera", "Última"));
            viajes.addAll(filas((JTable) campo(controlador, "tablaViajes"), "Entidad", "Origen", "Destino", "Distancia directa"));
        });
        assertTrue(contactos.contains(A + " | " + B + " | 6"), contactos.toString());
        // Only the first row is compared: the A–B pair spans from the first call on 01/02 at 10:00
        // to the last reply on 03/02 at 10:05.
        assertEquals(List.of(A + " | " + B + " | 6 | 01/02/2024 10:00:00 | 03/02/2024 10:05:00"),
                directas.subList(0, 1));
        // The one trip is A's move from the Rosario cell to the Buenos Aires cell. 278.4 km is the
        // direct distance the module reports between the two coordinates.
        assertEquals(List.of(A + " | 722-07-1-1 | 722-07-9-9 | 278.4 km"), viajes);
    }

    @Test
    void elMapaAnaliticoDelViajeMuestraSusRegistros() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            ((JTable) campo(controlador, "tablaViajes")).setRowSelectionInterval(0, 0);
        });
        // Queued so the test thread is free to poll for the new window while the event thread
        // opens it.
        SwingUtilities.invokeLater(((JButton) campo(controlador, "btnVerEnMapa"))::doClick);
        VentanaMapaAnalitico mapa = null;
        long limite = System.currentTimeMillis() + 30000;
        // Each pass scans all windows and keeps the last showing analytic map it finds.
        while (mapa == null) {
            assertTrue(System.currentTimeMillis() < limite, "no se abrió el Mapa Analítico");
            Thread.sleep(200);
            for (Window w : Window.getWindows()) {
                if (w instanceof VentanaMapaAnalitico && w.isShowing()) mapa = (VentanaMapaAnalitico) w;
            }
        }
        ResultadoResolucionCartograficaAnalitica resolucion = mapa.getResolucionUnificada();
        TreeSet<String> celdas = new TreeSet<>();
        resolucion.getRegistros().forEach(r -> celdas.add(r.getCelda()));
        // A has six events assigned, three in each of the two cells, which matches six geolocated
        // records over the two cell ids below.
        assertEquals(6, resolucion.getConGeografia());
        assertEquals(List.of("722-07-1-1", "722-07-9-9"), new ArrayList<>(celdas));
        // Identity, not equality: the map must receive the controller's own result object.
        assertSame(controlador.getUltimoResultadoUnificado(), mapa.getResultadoUnificado());
        VentanaMapaAnalitico abierta = mapa;
        SwingUtilities.invokeAndWait(abierta::dispose);
    }

    @Test
    void elPaqueteAnaliticoEscribeElReporteConSusSecciones() throws Exception {
        // The output folder sits inside the shared temporary home, so it goes away with the other
        // test data.
        Path carpeta = home.resolve("paquete");
        Files.createDirectories(carpeta);
        // The folder chooser of GENERAR PAQUETE is answered by handing its folder straight on.
        SwingUtilities.invokeAndWait(() -> {
            try {
                // The private entry point takes the target folder, a file-name prefix and a
                // boolean flag, and is looked up with exactly that signature.
                Method generar = ControladorAnalisis.class.getDeclaredMethod(
                        "iniciarGeneracionPaqueteAnaliticoGeneral", Path.class, String.class, boolean.class);
                generar.setAccessible(true);
                generar.invoke(controlador, carpeta, "PAQUETE_PRUEBA", false);
            } catch (ReflectiveOperationException ex) {
                throw new IllegalStateException(ex);
            }
        });
        long limite = System.currentTimeMillis() + 120000;
        SwingWorker<?, ?> tarea;
        // Waits until `tareaPaquete` has been assigned and its worker reports done, with a limit
        // of 120 seconds.
        while ((tarea = (SwingWorker<?, ?>) campo(controlador, "tareaPaquete")) == null || !tarea.isDone()) {
            assertTrue(System.currentTimeMillis() < limite, "el paquete no terminó");
            Thread.sleep(200);
        }
        // Any message left open when the package finishes is closed, so it does not block the
        // windows closed in `cerrar`.
        SwingUtilities.invokeAndWait(() -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing()) w.dispose();
            }
        });
        // Both outputs are named from the prefix: "PAQUETE_PRUEBA_DETALLE.xlsx" and
        // "PAQUETE_PRUEBA.pdf".
        assertTrue(Files.size(carpeta.resolve("PAQUETE_PRUEBA_DETALLE.xlsx")) > 0);
        String texto;
        // The document is closed by try-with-resources once its text has been extracted.
        try (PDDocument pdf = PDDocument.load(carpeta.resolve("PAQUETE_PRUEBA.pdf").toFile())) {
            texto = new PDFTextStripper().getText(pdf);
        }
        ResultadoAnalisisUnificado resultado = controlador.getUltimoResultadoUnificado();
        // The PDF must include the analysis id of the same result the controller holds, the event
        // count of 12 (3 days × 4), and the A > B relation.
        for (String esperado : List.of("REPORTE", "ID de análisis: " + resultado.getIdAnalisis(),
                "Eventos analizados: 12", "1. Objeto, alcance y criterios del análisis",
                "3. Resumen analítico ejecutivo", "5. Red de relaciones",
                "6. Geografía, movilidad y capturas cartográficas", A + " > " + B)) {
            assertTrue(texto.contains(esperado), "falta en el PDF: " + esperado);
        }
    }

    /**
     * Inserts through the DAO and returns `getIdEvento()`, which the DAO fills in on insert. Start
     * and end are the same instant.
     */
    private static int evento(String celda, String lat, String lon, String origen, String destino, String inicio) {
        EventoCelda e = new EventoCelda();
        e.setIdCelda(celda);
        e.setLatitud(lat);
        e.setLongitud(lon);
        e.setAzimut("90");
        e.setApertura("120");
        e.setRadioCobertura("1");
        e.setEmpresa("Claro");
        e.setOrigen(origen);
        e.setDestino(destino);
        e.setInicio(inicio);
        e.setFin(inicio);
        e.setModoOperacion("VOZ");
        new EventoCeldaDAO().insertar(e);
        return e.getIdEvento();
    }

    /**
     * Reads the model, not the view, so sorting or filtering in the table does not change the
     * rows. Each row's values are joined with " | " in the order of the requested headers.
     */
    private static List<String> filas(JTable tabla, String... columnas) {
        List<String> filas = new ArrayList<>();
        for (int f = 0; f < tabla.getModel().getRowCount(); f++) {
            StringBuilder sb = new StringBuilder();
            for (String c : columnas) {
                if (sb.length() > 0) sb.append(" | ");
                sb.append(tabla.getModel().getValueAt(f, ((AbstractTableModel) tabla.getModel()).findColumn(c)));
            }
            filas.add(sb.toString());
        }
        return filas;
    }

    /**
     * Same reflective field reader as in the main-window tests: only fields declared on the
     * runtime class itself are found.
     */
    private static Object campo(Object objeto, String nombre) {
        try {
            Field f = objeto.getClass().getDeclaredField(nombre);
            f.setAccessible(true);
            return f.get(objeto);
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
