package BELDELOR;
import Controladores.ControladorTabsAbonados;

import Renvatix.ConfiguracionExportacionKMZ;
import Herramientas.AdaptadorPlanillaOperador;
import Modelo.ContextoLoteImportacion;
import Modelo.EventoCelda;
import Modelo.ModeloTablaEventosBeldelor;
import Modelo.PreparacionImportacionForense;
import Modelo.SesionModoForense;
import Servicios.ServicioEventos;
import Servicios.ServicioMarcadoresTraficoGeneral;
import Vista_Previa.controller.VistaPreviaController;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumnModel;

public class Pantalla_Principal extends JFrame {
    private ServicioEventos servicioEventos;
    private ControladorTabsAbonados controladorTabsAbonados;
    private ContextoLoteImportacion contextoLoteImportacionActivo;
    private VistaPreviaController vistaPreviaController;

    private static final class DatosGeneralesImportacionUI {
        private String empresa = "";
        private String causa = "";
        private boolean cancelado = false;
    }
    private String TipoDestino= "B";
    private String DuracionFin="A";
    private int s;
    private JTable PlanillaPPal;
    private JMenuItem SopMAIL;
    private JMenuItem SopMU;
    private JMenuItem SopWSP;
    private JMenuItem SopYT;
    private JLabel lblDestino;
    private JLabel lblFin;


    /**
     * Returns "" when there is no session or no case number, and otherwise the case number
     * trimmed.
     */
    private String obtenerCausaSesionForenseActiva() {
        SesionModoForense sesion = obtenerSesionForenseActivaParaImportacion();
        if (sesion != null && sesion.getNumeroCausaExpediente() != null) {
            return sesion.getNumeroCausaExpediente().trim();
        }
        return "";
    }

    private DatosGeneralesImportacionUI solicitarDatosGeneralesImportacion(String titulo, String descripcionFuente, boolean solicitarEmpresa) {
        DatosGeneralesImportacionUI datos = new DatosGeneralesImportacionUI();
        ContextoLoteImportacion contextoInicio = contextoLoteImportacionActivo;
        // When a batch is active and waiting for its start fails, the import is marked cancelled
        // before any session data is read.
        if (contextoInicio != null && contextoInicio.isActivo() && !esperarInicioLoteAntesDeProcesar(contextoInicio)) {
            datos.cancelado = true;
            return datos;
        }
        SesionModoForense sesionActiva = obtenerSesionForenseActivaParaImportacion();
        if (sesionActiva != null) {
            datos.causa = valorSeguro(sesionActiva.getNumeroCausaExpediente());
        } else {
            datos.causa = "";
        }
        // The company is always returned empty. The case number comes only from the active
        // forensic session.
        datos.empresa = "";
        datos.cancelado = false;
        return datos;
    }

    private String escaparHtml(String valor) {
        if (valor == null) {
            return "";
        }
        // '&' is escaped first so the entities added after it are not escaped again. For example,
        // "<" becomes "&lt;", not "&amp;lt;".
        return valor
                .replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

    /**
     * This only checks anything when a forensic session was already open. In that case it requires
     * an active preparation with a session, a session id and a main source, and otherwise throws
     * to abort the import.
     */
    private void validarPreparacionForenseObligatoria(boolean habiaSesionForenseActiva, PreparacionImportacionForense preparacion) {
        if (!habiaSesionForenseActiva) {
            return;
        }
        if (preparacion == null || !preparacion.isActiva()) {
            throw new IllegalStateException("Existe una sesión forense abierta, pero no pudo iniciarse la trazabilidad de la importación. La operación fue cancelada.");
        }
        if (preparacion.getSesion() == null
                || preparacion.getSesion().getIdSesion() == null
                || preparacion.getFuentePrincipal() == null) {
            throw new IllegalStateException("La preparación de trazabilidad forense quedó incompleta. La operación fue cancelada.");
        }
    }

    /** Setea SOLO los headers (NO toca el tamaño/ruido de columnas). */
    private void aplicarEncabezadosSoloHeaderForzado(String modo) {
        // A null or unrecognised mode falls through to the calls/SMS layout. Matching ignores case
        // and surrounding spaces.
        final String m = (modo == null) ? "" : modo.trim().toUpperCase(Locale.ROOT);

        final String[] nuevasColumnas;
        if (m.equals("GPRS")) {
            // Tabla estándar con columna "Ord." (17 columnas)
            nuevasColumnas = new String[]{
                "Ord.", "ID Celda", "Calle", "Nro", "Localidad", "Provincia",
                "Latitud", "Longitud", "Azimut", "RadioCob",
                "Apertura", "", "", "Origen",
                "Tipo", "Inicio", "Duración"
            };

            lblDestino.setText("Tipo");
            lblFin.setText("Duración");
            TipoDestino = "Tipo";
            DuracionFin = "Duración";

        } else {
            // Llamadas/SMS por defecto LLAMADAS con columna "Ord."
            nuevasColumnas = new String[]{
                "Ord.", "ID Celda", "Calle", "Nro", "Localidad", "Provincia",
                "Latitud", "Longitud", "Azimut", "RadioCob",
                "Apertura", "", "", "Origen",
                "Destino", "Inicio", "Fin"
            };

            lblDestino.setText("Destino");
            lblFin.setText("Fin");
            TipoDestino = "Destino";
            DuracionFin = "Fin";
        }

        // 1) NO agregar ni eliminar columnas
        DefaultTableModel modeloActual = (DefaultTableModel) PlanillaPPal.getModel();
        int columnasActuales = modeloActual.getColumnCount();
        int columnasNuevas = nuevasColumnas.length;
        // Solo se tocan los headers si coincide el conteo de columnas
        if (columnasActuales == columnasNuevas) {
            // 2) Cambiar SOLO el texto visible del header
            TableColumnModel cm = PlanillaPPal.getColumnModel();
            for (int i = 0; i < columnasNuevas; i++) {
                cm.getColumn(i).setHeaderValue(nuevasColumnas[i]);
            }

            // 3) Refrescar el header
            JTableHeader header = PlanillaPPal.getTableHeader();

            Font fuenteHeader = new Font("Arial", Font.PLAIN, 14);
            header.setFont(fuenteHeader);

            // The current header width is kept and only the height is fixed at 28 px.
            header.setPreferredSize(new Dimension(header.getWidth(), 28));

            header.revalidate();
            header.repaint();
        }
        if (controladorTabsAbonados != null) {
            // The tabs are resynchronised even when the headers were left untouched.
            controladorTabsAbonados.sincronizarAparienciaConGeneral();
        }
    }

    /**
     * Inserta filas adaptadas de Llamadas/SMS en el modelo (NO cambia estructura).
     *
     * Headers esperados:
     *  Ord. | ID Celda | Calle | Nro | Localidad | Provincia | Latitud | Longitud | Azimut | RadioCob | Apertura | (vacías) |
     *  Origen | Destino | Inicio | Fin
     */
    private void agregarFilasOperadorLlamadasSMS(List<AdaptadorPlanillaOperador.FilaBeldelor> filas, int ordInicial) {
        DefaultTableModel model = (DefaultTableModel) PlanillaPPal.getModel();

        // Ord. values are consecutive from ordInicial, one per added row.
        int ord = ordInicial;
        for (AdaptadorPlanillaOperador.FilaBeldelor fs : filas) {
            Object inicioTxt  = (fs.inicio != null) ? fs.inicio : "";
            Object finTxt     = (fs.fin != null) ? fs.fin : "";
            Object radio      = (fs.radioCobertura != null) ? fs.radioCobertura : "";
            // normalizarEntero returns null for text it cannot parse. A non-null but unreadable
            // apertura or azimut therefore ends up as a null cell, not "".
            Object apertura   = (fs.apertura != null) ? normalizarEntero(fs.apertura) : "";
            Object az         = (fs.azimut != null) ? normalizarEntero(fs.azimut) : "";
            Object lat        = (fs.lat != null) ? fs.lat : "";
            Object lon        = (fs.lon != null) ? fs.lon : "";

            Object empresa    = (fs.empresa != null) ? fs.empresa : "";
            Object expediente = (fs.causaExpediente != null) ? fs.causaExpediente : "";


            Object origen     = (fs.origen != null) ? fs.origen : "";
            Object destino    = (fs.destino != null) ? fs.destino : "";

            // The array order must match the 17 headers. empresa and expediente fill the two
            // columns with blank headers at indexes 11 and 12.
            model.addRow(new Object[]{
                    ord,
                    safeStr(fs.celda),
                    safeStr(fs.calle),
                    safeStr(fs.nro),
                    safeStr(fs.localidad),
                    safeStr(fs.provincia),
                    lat,
                    lon,
                    az,
                    radio,
                    apertura,
                    empresa,
                    expediente,
                    origen,                       //Origen
                    destino,                        // Destino
                    inicioTxt,   // Inicio
                    finTxt       // Fin
            });
            // model.getRowCount() - 1 is the row just added because addRow appends at the end. The
            // mode is stored only when the model is a ModeloTablaEventosBeldelor.
            if (model instanceof ModeloTablaEventosBeldelor) {
                ((ModeloTablaEventosBeldelor) model).establecerModoOperacionEnFilaModelo(
                        model.getRowCount() - 1,
                        determinarModoOperacionFilaAdaptada(fs)
                );
            }

            ord++;
        }
    }

    /**
     * Inserta filas adaptadas de GPRS en el modelo (NO cambia estructura).
     *
     * Headers esperados:
     *  Ord. | ID Celda | Calle | Nro | Localidad | Provincia | Latitud | Longitud | Azimut | RadioCob | Apertura | (vacías) |
     *  Origen | Tipo | Inicio | Duración
     */
    private void agregarFilasOperadorGPRS(List<AdaptadorPlanillaOperador.FilaBeldelor> filas, int ordInicial) {
        DefaultTableModel model = (DefaultTableModel) PlanillaPPal.getModel();

        int ord = ordInicial;
        for (AdaptadorPlanillaOperador.FilaBeldelor fs : filas) {
            Object inicioTxt  = (fs.inicio != null) ? fs.inicio : "";
            Object duracion   = (fs.duracionSeg != null) ? fs.duracionSeg : "";
            Object radio      = (fs.radioCobertura != null) ? fs.radioCobertura : "";
            Object apertura   = (fs.apertura != null) ? normalizarEntero(fs.apertura) : "";
            Object az         = (fs.azimut != null) ? normalizarEntero(fs.azimut) : "";
            Object lat        = (fs.lat != null) ? fs.lat : "";
            Object lon        = (fs.lon != null) ? fs.lon : "";

            Object empresa    = (fs.empresa != null) ? fs.empresa : "";
            Object expediente = (fs.causaExpediente != null) ? fs.causaExpediente : "";


            Object origen     = (fs.origen != null) ? fs.origen : "";

            // Si no viene tipo, se usa “GPRS”
            Object tipo = (fs.tipo != null && !fs.tipo.trim().isEmpty()) ? fs.tipo : "GPRS";

            model.addRow(new Object[]{
                    ord,
                    safeStr(fs.celda),
                    safeStr(fs.calle),
                    safeStr(fs.nro),
                    safeStr(fs.localidad),
                    safeStr(fs.provincia),
                    lat,
                    lon,
                    az,
                    radio,
                    apertura,
                    empresa,
                    expediente,
                    origen,                       //Origen
                    tipo,                        // Tipo
                    inicioTxt,   // Inicio
                    duracion       // Duración
            });
            // GPRS rows always get the "GPRS" mode, whatever value fs.tipo holds.
            if (model instanceof ModeloTablaEventosBeldelor) {
                ((ModeloTablaEventosBeldelor) model).establecerModoOperacionEnFilaModelo(
                        model.getRowCount() - 1,
                        "GPRS"
                );
            }

            ord++;
        }
    }

    /**
     * A null row defaults to "LLAMADAS". Otherwise the mode comes from tipo and celda.
     */
    private String determinarModoOperacionFilaAdaptada(AdaptadorPlanillaOperador.FilaBeldelor fila) {
        if (fila == null) {
            return "LLAMADAS";
        }
        return ServicioMarcadoresTraficoGeneral.modoParaImportacion(fila.tipo, fila.celda);
    }

    /** Toma el máximo de "Ord." ya existente en la tabla y devuelve el siguiente. */
    private int obtenerSiguienteOrdDesdeTabla() {
        try {
            DefaultTableModel model = (DefaultTableModel) PlanillaPPal.getModel();
            int rows = model.getRowCount();
            // An empty table starts numbering at 1.
            if (rows <= 0) return 1;

            int max = 0;
            for (int r = 0; r < rows; r++) {
                Object v = model.getValueAt(r, 0); // Ord.
                Integer n = parseIntSafe(v);
                if (n != null && n > max) max = n;
            }
            // The next Ord. is the highest numeric Ord. plus one, ignoring gaps. For example, 3
            // and 7 give 8. If no row has a positive number, numbering restarts at 1.
            return (max <= 0) ? 1 : (max + 1);
        } catch (Exception ex) {
            // fallback: ord = filas + 1
            DefaultTableModel model = (DefaultTableModel) PlanillaPPal.getModel();
            // If reading the table fails, numbering continues from the row count plus one.
            return model.getRowCount() + 1;
        }
    }

    private Integer parseIntSafe(Object v) {
        if (v == null) return null;
        try {
            if (v instanceof Integer) return (Integer) v;
            if (v instanceof Long) return ((Long) v).intValue();
            // intValue truncates toward zero, so 7.9 gives 7 and -2.5 gives -2.
            if (v instanceof Double) return ((Double) v).intValue();
            if (v instanceof Float) return ((Float) v).intValue();

            String s = String.valueOf(v).trim();
            if (s.isEmpty()) return null;
            s = s.replace(",", ".");
            // The comma is turned into a dot first, and everything from the first dot on is
            // dropped. So "12,7" gives 12 and "1.234" gives 1.
            if (s.contains(".")) s = s.substring(0, s.indexOf('.'));
            // Only digits and minus signs survive, so "a-5" becomes -5. A lone "-" or an
            // out-of-range number returns null through the check below or the catch.
            s = s.replaceAll("[^0-9\\-]", "");
            if (s.isEmpty() || s.equals("-")) return null;

            return Integer.parseInt(s);
        } catch (Exception e) {
            return null;
        }
    }

    /** Normaliza a entero (quita decimales) para Apertura/Azimut. */
    private Integer normalizarEntero(Object v) {
        // Unlike parseIntSafe, types other than String and the four number classes return null
        // instead of being parsed from their text.
        if (v == null) return null;
        try {
            if (v instanceof Integer) return (Integer) v;
            if (v instanceof Double) return ((Double) v).intValue();
            if (v instanceof Float) return ((Float) v).intValue();
            if (v instanceof Long) return ((Long) v).intValue();
            if (v instanceof String) {
                String s = ((String) v).trim();
                if (s.isEmpty()) return null;
                s = s.replace(",", ".");
                if (s.contains(".")) s = s.substring(0, s.indexOf('.'));
                s = s.replaceAll("[^0-9\\-]", "");
                if (s.isEmpty() || s.equals("-")) return null;
                return Integer.parseInt(s);
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Nulls become "" and surrounding spaces are trimmed before the value goes into a cell.
     */
    private String safeStr(String s) {
        return (s == null) ? "" : s.trim();
    }

    private List<EventoCelda> obtenerEventosPorOrdsDesdeTabla(int[] ords) {
        List<EventoCelda> eventosFiltrados = new ArrayList<>();

        if (ords == null || ords.length == 0) {
            return eventosFiltrados;
        }

        // The service is created lazily on first use and kept afterwards.
        if (servicioEventos == null)  {
            servicioEventos = new ServicioEventos();
        }

        // Zero, negative and duplicate ords are dropped. The result follows the order of the table
        // conversion, not the order of the ords array.
        Set<Integer> conjuntoOrds = new HashSet<>();
        for (int ord : ords) {
            if (ord > 0) {
                conjuntoOrds.add(ord);
            }
        }

        if (conjuntoOrds.isEmpty()) {
            return eventosFiltrados;
        }

        // The whole table is converted on every call, and the matching events are then filtered
        // from that list.
        List<EventoCelda> todosLosEventos = servicioEventos.convertirTablaAEventos(PlanillaPPal);

        if (todosLosEventos == null || todosLosEventos.isEmpty()) {
            return eventosFiltrados;
        }

        for (EventoCelda evento : todosLosEventos) {
            if (evento != null &&
                    evento.getOrden() != null &&
                    conjuntoOrds.contains(evento.getOrden())) {
                eventosFiltrados.add(evento);
            }
        }

        return eventosFiltrados;
    }

    private ConfiguracionExportacionKMZ crearConfiguracionKMZVistaPrevia(String nombreDocumento, int cantidadEventos) {
        ConfiguracionExportacionKMZ configuracion = crearConfiguracionKMZ(nombreDocumento);

        // Grouping is turned off for zero or one event.
        if (cantidadEventos <= 1) {
            configuracion.desactivarAgrupacion();
        }

        return configuracion;
    }

    private void metodoOcultarMostrarSeleccionadosVP() {
        if (vistaPreviaController == null) {
            return;
        }

        vistaPreviaController.toggleOcultarMostrarSeleccionados();
        // The map summary is refreshed after every preview change. Nothing happens when there is
        // no preview controller.
        actualizarResumenEventosMapa();
    }

    private void metodoQuitarTodoVP() {
        if (vistaPreviaController == null) {
            return;
        }

        vistaPreviaController.quitarTodo();
        actualizarResumenEventosMapa();
    }

    private void metodoQuitarSeleccionadosVP() {
        if (vistaPreviaController == null) {
            return;
        }

        vistaPreviaController.quitarSeleccionados();
        actualizarResumenEventosMapa();
    }

    private void metodoQuitarSeleccionVP() {
        if (vistaPreviaController == null) {
            return;
        }

        vistaPreviaController.quitarSeleccion();
        actualizarResumenEventosMapa();
    }

    private int buscarColumnaPorHeaderVisible(JTable tabla, String headerEsperado) {
        if (tabla == null || headerEsperado == null) return -1;

        String buscado = normalizarHeader(headerEsperado);

        TableColumnModel cm = tabla.getColumnModel();
        for (int viewCol = 0; viewCol < cm.getColumnCount(); viewCol++) {
            Object hv = cm.getColumn(viewCol).getHeaderValue();
            String header = (hv == null) ? "" : hv.toString();
            if (normalizarHeader(header).equals(buscado)) {
                // Returns the model index, not the view index, so the result stays valid after
                // columns are reordered. The first match wins, and -1 means no header matched.
                return tabla.convertColumnIndexToModel(viewCol);
            }
        }
        return -1;
    }

    private String normalizarHeader(String s) {
        if (s == null) return "";

        // 1) mayúsculas + trim
        s = s.trim().toUpperCase();

        // 2) quitar acentos (DURACIÓN -> DURACION, etc.)
        s = Normalizer.normalize(s, Normalizer.Form.NFD)
                .replaceAll("\\p{InCombiningDiacriticalMarks}+", "");

        // 3) unificar espacios raros (NBSP)
        s = s.replace('\u00A0', ' ');

        // 4) colapsar múltiples espacios
        s = s.replaceAll("\\s+", " ");

        return s;
    }

    private String valorModelo(JTable tabla, int modelRow, int modelCol) {
        Object v = tabla.getModel().getValueAt(modelRow, modelCol);
        return (v == null) ? "" : v.toString().trim();
    }

    private Integer parseIntSeguro(String s) {
        try {
            s = (s == null) ? "" : s.trim();
            // Decimals are not accepted here, so "3.0" gives null, unlike parseIntSafe, which
            // would give 3.
            return s.isEmpty() ? null : Integer.parseInt(s);
        } catch (Exception e) {
            return null;
        }
    }

    private Double parseDoubleSeguro(String s) {
        try {
            s = (s == null) ? "" : s.trim();
            if (s.isEmpty()) return null;
            // A decimal comma is accepted, so "12,5" gives 12.5.
            return Double.parseDouble(s.replace(",", "."));
        } catch (Exception e) {
            return null;
        }
    }
    public void SopMAIL(){
         // ✅ CONFIRMACIÓN ANTES DE ABRIR EL MAIL
        int r = JOptionPane.showConfirmDialog(
                this,
                "Estás por abrir tu cliente de correo para escribir a soporte@ayuda.example.\n\n" +
                "¿Deseas continuar?",
                "Confirmar acción",
                JOptionPane.YES_NO_OPTION,
                JOptionPane.QUESTION_MESSAGE
        );
        // Any answer other than Yes cancels, including closing the dialog.
        if (r != JOptionPane.YES_OPTION) return;

        String asunto = "Consulta BELDELOR";
        // The line breaks are already encoded as %0D%0A because enviarMail inserts the body
        // without encoding it.
        String cuerpo =
                "Hola soporte,%0D%0A%0D%0A" +
                        "Mi nombre: __________________%0D%0A" +
                        "Institución / Dependencia: __________________%0D%0A" +
                        "Teléfono de contacto: __________________%0D%0A" +
                        "Correo alternativo: __________________%0D%0A%0D%0A" +
                        "Versión de BELDELOR: ____%0D%0A" +
                        "Descripción del problema: ____%0D%0A%0D%0A" +
                        "Gracias.";

        if (!enviarMail("soporte@ayuda.example", asunto, cuerpo)) {
            // The fallback copies the decoded text, with real line breaks, so it can be pasted by
            // hand.
            copiarAlPortapapeles(
                    "Para: soporte@ayuda.example\n" +
                            "Asunto: " + asunto + "\n\n" +
                            "Cuerpo:\n" + decodePercent(cuerpo)
            );

            JOptionPane.showMessageDialog(
                    this,
                    "No se pudo abrir el cliente de correo.\nSe copió el texto del mail al portapapeles.",
                    "BELDELOR",
                    JOptionPane.INFORMATION_MESSAGE
            );
        }
    }
   public void SopWSP(){
         // ✅ CONFIRMACIÓN
        int r = JOptionPane.showConfirmDialog(
                this,
                "Se abrirá WhatsApp Web para comunicarte con soporte.\n\n" +
                        "¿Deseas continuar?",
                "Confirmar acción",
                JOptionPane.YES_NO_OPTION,
                JOptionPane.QUESTION_MESSAGE
        );
        if (r != JOptionPane.YES_OPTION) return;
        // Line breaks are pre-encoded as %0A and the text is appended to the URL without further
        // encoding.
        String texto =
                "Hola BELDELOR,%0A%0A" +
                        "Mi nombre: __________________%0A" +
                        "Institución / Dependencia: __________________%0A" +
                        "Teléfono de contacto: __________________%0A" +
                        "Correo alternativo: __________________%0A%0A" +
                        "Versión de BELDELOR: ____%0A" +
                        "Descripción del problema: ____";

        String url = "https://wa.me/5490000000000?text=" + texto;

        if (!abrirURL(url)) {
            copiarAlPortapapeles("WhatsApp: +54 9 0000 00 0000\n\n" + decodePercent(texto));
            JOptionPane.showMessageDialog(
                    this,
                    "No se pudo abrir WhatsApp automáticamente.\nSe copió el número y el mensaje al portapapeles.",
                    "BELDELOR",
                    JOptionPane.INFORMATION_MESSAGE
            );
        }
   }
    public void SopYT(){
        int r = JOptionPane.showConfirmDialog(
                this,
                "Se abrirá el canal de tutoriales en YouTube.\n\n" +
                        "¿Deseas continuar?",
                "Confirmar acción",
                JOptionPane.YES_NO_OPTION,
                JOptionPane.QUESTION_MESSAGE
        );
        if (r != JOptionPane.YES_OPTION) return;
        String url = "https://www.youtube.com/@CanalDeTutoriales";
        if (!abrirURL(url)) {
            JOptionPane.showMessageDialog(
                    this,
                    "No se pudo abrir YouTube.\nURL: " + url,
                    "BELDELOR",
                    JOptionPane.ERROR_MESSAGE
            );
        }
    }

    public void SopMU(){
         int r = JOptionPane.showConfirmDialog(
                 this,
                 "Se abrirá el Manual de Usuario en el sitio oficial de BELDELOR.\n\n" +
                 "¿Deseas continuar?",
                 "Confirmar acción",
                 JOptionPane.YES_NO_OPTION,
                 JOptionPane.QUESTION_MESSAGE
         );
         if (r != JOptionPane.YES_OPTION) return;

         String url = "https://sitio-oficial.example/manual-de-usuario/";
         if (!abrirURL(url)) {
        JOptionPane.showMessageDialog(
                this,
                "No se pudo abrir el Manual de Usuario.\nURL: " + url,
                "BELDELOR",
                JOptionPane.ERROR_MESSAGE
        );
         }
    }
    /** Abre el navegador con la URL dada. Devuelve true si pudo. */
    private static boolean abrirURL(String url) {
        // 1) Intento con Desktop API
        try {
            // If Desktop is supported but browse throws, the exception is swallowed and the OS
            // command is tried next.
            if (Desktop.isDesktopSupported()) {
                Desktop.getDesktop().browse(new URI(url));
                // true means the browse call returned or the process started. It does not confirm
                // that a browser or mail client actually showed the page.
                return true;
            }
        } catch (Exception ignored) {}

        // 2) Fallbacks por SO
        String os = System.getProperty("os.name", "").toLowerCase();
        try {
            if (os.contains("win")) {
                // The empty string is the window title argument of "start". Without it, start
                // would take the URL as the title and open nothing.
                new ProcessBuilder("cmd", "/c", "start", "", url).start();
                return true;
            } else if (os.contains("mac")) {
                new ProcessBuilder("open", url).start();
                return true;
            } else {
                // Linux: intento xdg-open
                new ProcessBuilder("xdg-open", url).start();
                return true;
            }
        } catch (Exception ignored) {}

        return false;
    }

    // ---------- MAIL ----------

    /** Abre el cliente de correo con destinatario/asunto/cuerpo (cuerpo con CRLF). */
    private static boolean enviarMail(String para, String asuntoPlano, String cuerpoPlanoCRLF) {
        // mailto: usa %20 para espacios y %0D%0A para CRLF
        String mailto = "mailto:" + para
                + "?subject=" + urlEnc(asuntoPlano)
                + "&body=" + cuerpoPlanoCRLF; // <-- NO lo codifico, se respeta %0D%0A

        // 1) Intento con Desktop.mail()
        try {
            // Three attempts are made in order: Desktop.mail, then Desktop.browse with the mailto
            // URI, then the OS URL handler. The first one that does not throw wins.
            if (Desktop.isDesktopSupported()) {
                Desktop d = Desktop.getDesktop();
                if (d.isSupported(Desktop.Action.MAIL)) {
                    d.mail(new URI(mailto));
                    return true;
                }
            }
        } catch (Exception ignored) {}

        // 2) Intento con Desktop.browse(mailto:)
        try {
            if (Desktop.isDesktopSupported()) {
                Desktop.getDesktop().browse(new URI(mailto));
                return true;
            }
        } catch (Exception ignored) {}

        // 3) Fallback por sistema operativo (abre el handler de URL del SO)
        String os = System.getProperty("os.name", "").toLowerCase();
        try {
            if (os.contains("win")) {
                new ProcessBuilder("cmd", "/c", "start", "", mailto).start();
                return true;
            } else if (os.contains("mac")) {
                new ProcessBuilder("open", mailto).start();
                return true;
            } else {
                new ProcessBuilder("xdg-open", mailto).start();
                return true;
            }
        } catch (Exception ignored) {}

        return false;
    }

    private static String urlEnc(String s) {
        try {
            // usamos UTF-8 y luego reemplazamos '+' por %20
            return URLEncoder.encode(s, StandardCharsets.UTF_8.name()).replace("+", "%20");
        } catch (Exception e) {
            return s; // fallback
        }
    }

    /** Decodifica %0D%0A -> CRLF, útil solo para mostrar en dialogs/portapapeles. */
    private static String decodePercent(String s) {
        try {
            String normalized = s.replace("%0D%0A", "\r\n");
            // URLDecoder also turns every '+' into a space. A stray '%' that is not followed by
            // two hex digits throws, and then the undecoded text is returned. Templates passed
            // here should avoid both.
            return URLDecoder.decode(normalized, StandardCharsets.UTF_8.name());
        } catch (Exception e) {
            return s;
        }
    }

    private static void copiarAlPortapapeles(String texto) {
        try {
            // Clipboard failures are ignored, and no owner is registered for the copied text.
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(texto), null);
        } catch (Exception ignored) {}
    }
}
