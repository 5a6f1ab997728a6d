package BELDELOR;

import Modelo.Abonado;
import Modelo.Analisis.RegistroCartograficoAnalitico;
import Modelo.FuenteOtra;
import Modelo.ResultadoRegistroValidacionForense;
import Servicios.ServicioCatalogoVersionesBeldelor;
import Servicios.ServicioMapaOtrasFuentes;
import Servicios.ServicioRevisionEventosSQLite;
import Servicios.ServicioSincronizacionMapa;
import Vista_Previa.controller.ControladorTemporalMapa;
import Vista_Previa.controller.VistaPreviaController;
import Vista_Previa.model.ModoTemporalMapa;
import Vista_Previa.model.PoligonoCoberturaVP;
import Vista_Previa.model.TipoMapaBase;
import Vista_Previa.service.ServicioMapaCalorGeneral;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Image;
import java.awt.Toolkit;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JFrame;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import org.jxmapviewer.viewer.GeoPosition;

public class Pantalla_Principal extends JFrame {

    // "TODAS" aplica siempre; otra regla se evalúa contra el catálogo de versiones.
    private boolean debeMostrarSegunVersion(String aplica, String versionCatalogo, String versionReferencia) {
        // A null rule counts as empty, and trimming plus upper-casing lets " todas " match.
        // Locale.ROOT keeps the case mapping the same on every default locale.
        String regla = aplica == null ? "" : aplica.trim().toUpperCase(Locale.ROOT);
        // "TODAS" is checked before the reference version, so it shows the message even when no
        // reference version is known.
        if (regla.equals("TODAS")) {
            return true;
        }
        // Any other rule needs both a non-empty rule and a non-blank reference version, or the
        // message stays hidden.
        if (regla.isEmpty() || versionReferencia == null || versionReferencia.isBlank()) {
            return false;
        }
        try {
            // The catalog is queried again on every call; nothing here caches it.
            ServicioCatalogoVersionesBeldelor.Catalogo catalogo = ServicioCatalogoVersionesBeldelor.consultar();
            return ServicioCatalogoVersionesBeldelor.aplicaMensaje(regla, versionReferencia, catalogo);
        } catch (Exception ex) {
            System.out.println("[MSJ][VERSIONES] Catálogo no disponible: " + ex.getClass().getSimpleName());
            return false;
        }
    }

    /**
     * Accepts "true", "1", "on", "si" and "sí" in any case and with surrounding spaces. Anything
     * else, including null, is false.
     */
    private boolean parseBool(String v) {
        String s = v == null ? "" : v.trim().toLowerCase(Locale.ROOT);
        return s.equals("true") || s.equals("1") || s.equals("on") || s.equals("si") || s.equals("sí");
    }

    /**
     * Takes "#RRGGBB" hex or a Spanish or English colour name, in any case. Null, unknown names
     * and malformed hex all end up blue.
     */
    private Color parsearColor(String v) {
        String s = v == null ? "" : v.trim().toUpperCase(Locale.ROOT);

        // Only a '#' followed by exactly six characters is tried as hex. If decoding fails, the
        // text falls through to the name switch and then to the default.
        if (s.startsWith("#") && s.length() == 7) {
            try {
                return Color.decode(s);
            } catch (Exception ignored) {
            }
        }

        switch (s) {
            case "ROJO":
            case "RED":
                return Color.RED;
            case "AZUL":
            case "BLUE":
                return Color.BLUE;
            case "AMARILLO":
            case "YELLOW":
                return Color.ORANGE;
            case "VERDE":
            case "GREEN":
                return new Color(0, 128, 0);
            case "GRIS":
            case "GRAY":
                return Color.DARK_GRAY;
            case "NEGRO":
            case "BLACK":
                return Color.BLACK;
            default:
                return Color.BLUE;
        }
    }

    private boolean actualizandoControlesTemporalesMapa = false;

    private final ButtonGroup grupoDireccionReproduccionMapa = new ButtonGroup();
    private boolean reproduccionTemporalReversaSeleccionada = false;
    private static final Color COLOR_REPRODUCCION_ACTIVA_MAPA = new Color(0xB9, 0xB9, 0xB9);
    private final DefaultListModel<String> modeloMonitorReproduccionMapa = new DefaultListModel<>();
    private final List<Integer> idsEventosMonitorReproduccionMapa = new ArrayList<>();
    private boolean actualizandoSeleccionMonitorReproduccionMapa = false;
    private Component separadorMonitorInferiorMapa;

    private VistaPreviaController.ResultadoSincronizacionMapa ultimoResultadoSincronizacionMapa;

    private enum ModoFiltroAbonadosMapa {
        TODOS,
        UNO,
        PERSONALIZADO
    }

    private final List<Abonado> abonadosDisponiblesFiltroMapa = new ArrayList<>();
    private final Set<Long> idsAbonadosFiltroMapa = new LinkedHashSet<>();
    private boolean incluirSinAsignarFiltroMapa = false;
    private boolean haySinAsignarDisponibleMapa = false;
    private boolean actualizandoComboFiltroAbonadosMapa = false;
    private boolean sincronizacionMapaEnCurso = false;
    private boolean sincronizacionMapaProgramada = false;
    private boolean sincronizacionMapaPendiente = false;
    private boolean mostrarResultadoSincronizacionMapaPendiente = false;
    /**
     * Atomic so that a cancel request set on one thread is seen by a worker running on another.
     */
    private final AtomicBoolean cancelacionSincronizacionMapaSolicitada = new AtomicBoolean(false);
    private SwingWorker<ServicioSincronizacionMapa.DatosSincronizacionMapa, Void> workerLecturaSincronizacionMapa;
    private SwingWorker<PreparacionFinalMapa, Void> workerPreparacionFinalSincronizacionMapa;
    private Timer timerSincronizacionMapaProgresiva;
    private VistaPreviaController.SesionSincronizacionProgresiva sesionSincronizacionMapaProgresiva;
    private ServicioSincronizacionMapa.DatosSincronizacionMapa datosSincronizacionMapaProgresiva;
    private boolean mostrarResultadoSincronizacionMapaActual = false;

    private static final int LIMITE_HUELLAS_OTRAS_FUENTES_MAPA = 10_000;
    private final List<FuenteOtra> fuentesDisponiblesOtrasMapa = new ArrayList<>();
    private final Set<Long> idsFuentesOtrasMapa = new LinkedHashSet<>();
    private long[] clavesMomentosOtrasFuentesMapa = new long[0];
    private SwingWorker<ResultadoCargaOtrasFuentesMapa, Void> workerOtrasFuentesMapa;
    private SwingWorker<List<FuenteOtra>, Void> workerListadoFuentesOtrasMapa;
    private SwingWorker<long[], Void> workerCronologiaOtrasFuentesMapa;
    private boolean actualizandoControlOtrasFuentesMapa = false;
    private long totalHuellasOtrasFuentesMapa = 0L;
    private int huellasCargadasOtrasFuentesMapa = 0;
    private long secuenciaCargaOtrasFuentesMapa = 0L;
    private boolean universoAnaliticoMapaActivo = false;
    private final Set<Integer> idsEventosUniversoAnaliticoMapa = new LinkedHashSet<>();
    private final List<RegistroCartograficoAnalitico> registrosOtrasUniversoAnaliticoMapa = new ArrayList<>();
    private String referenciaUniversoAnaliticoMapa = "";
    private EstadoMapaCentralPrevio estadoMapaCentralPrevioAnalitico;
    private SwingWorker<ServicioMapaCalorGeneral.Resultado, Void> workerMapaCalorGeneral;
    private Timer timerRecargaMapaCalorGeneral;


    /**
     * Carries the message, whether the view should refresh, and the forensic record produced by
     * applying a revision.
     */
    private static final class ResultadoFinalRevision15DM {
        final String mensaje;
        final boolean actualizarVista;
        final ResultadoRegistroValidacionForense registro;

        ResultadoFinalRevision15DM(String mensaje, boolean actualizarVista,
                ResultadoRegistroValidacionForense registro) {
            this.mensaje = mensaje;
            this.actualizarVista = actualizarVista;
            this.registro = registro;
        }
    }

    /**
     * Counts secondary windows before and after the forensic preparation. Detail and residual
     * entries are kept in the order they were added.
     */
    private static final class InventarioVentanasForenses {
        int abiertas;
        int cerradas;
        int residualesVisibles;
        final List<String> detalle = new ArrayList<>();
        final List<String> residuales = new ArrayList<>();

        /**
         * The detail and residual sections are added only when their lists are non-empty, with
         * entries separated by " | ".
         */
        String describir() {
            StringBuilder sb = new StringBuilder("Ventanas secundarias abiertas antes del inicio: ")
                    .append(abiertas)
                    .append("; ventanas cerradas por preparación forense: ")
                    .append(cerradas)
                    .append("; ventanas visibles residuales: ")
                    .append(residualesVisibles);
            if (!detalle.isEmpty()) {
                sb.append("; detalle=").append(String.join(" | ", detalle));
            }
            if (!residuales.isEmpty()) {
                sb.append("; residuales=").append(String.join(" | ", residuales));
            }
            return sb.toString();
        }
    }

    /**
     * Holds one set of central-map settings. Unless overwritten, it means all subscribers with the
     * general, coverage and antenna layers shown and the other layers off. The linked sets keep
     * insertion order and drop duplicate ids.
     */
    private static final class EstadoMapaCentralPrevio {
        private ModoFiltroAbonadosMapa modoFiltro = ModoFiltroAbonadosMapa.TODOS;
        private final Set<Long> idsAbonados = new LinkedHashSet<>();
        private boolean incluirSinAsignar;
        private boolean mostrarGeneral = true;
        private boolean mostrarOtrasFuentes;
        private final Set<Long> idsFuentesOtras = new LinkedHashSet<>();
        private boolean mostrarCoberturas = true;
        private boolean mostrarAntenas = true;
        private boolean mostrarMapaCalor;
        private boolean soloVisibles;
        private TipoMapaBase mapaBase;
        private ModoTemporalMapa modoTemporal;
        private Duration duracionVentana;
        private int posicionTemporal;
        private GeoPosition centro;
        private int zoom;
        private final Set<Integer> idsEventosSeleccionados = new LinkedHashSet<>();
    }

    private long secuenciaMapaCalorGeneral = 0L;
    private static final int DEBOUNCE_MAPA_CALOR_TEMPORAL_MS = 100;
    private boolean recargaMapaCalorGeneralPendiente = false;
    private long secuenciaBasePendienteMapaCalorGeneral = 0L;
    private List<PoligonoCoberturaVP> basePendienteMapaCalorGeneral = Collections.emptyList();
    private Cursor cursorAnteriorSincronizacionMapa;
    private boolean botonSincronizarMapaHabilitadoAnterior = true;
    private long inicioAplicacionMapaProgresivaNanos = 0L;
    private long inicioPreparacionSqliteMapaNanos = 0L;
    private long duracionPreparacionSqliteMapaMs = 0L;

    private long inicioPreparacionFinalMapaNanos = 0L;
    private int cantidadBloquesEdtSincronizacionMapa = 0;
    private long maxDuracionBloqueEdtMapaMs = 0L;
    private static final int TAMANO_LOTE_VISUAL_MAPA = 160;
    /**
     * 35 ms expressed in nanoseconds, i.e. 35,000,000 ns.
     */
    private static final long PRESUPUESTO_BLOQUE_EDT_MAPA_NANOS = TimeUnit.MILLISECONDS.toNanos(35L);
    /**
     * Volatile, so a change made on one thread is visible to reads on any other.
     */
    private volatile boolean importacionLibroMasivoEnCurso = false;
    private volatile boolean eliminacionTablaEnCurso = false;
    private SwingWorker<Void, Void> workerEliminacionTabla;

    private ModoFiltroAbonadosMapa modoFiltroAbonadosMapa = ModoFiltroAbonadosMapa.TODOS;

    /**
     * Resultado intermedio de la construcción del mapa nuevo.
     */
    private static final class PreparacionFinalMapa {
        private final VistaPreviaController.PreparacionPublicacionSincronizacion publicacion;
        private final ControladorTemporalMapa controladorTemporal;

        private PreparacionFinalMapa(VistaPreviaController.PreparacionPublicacionSincronizacion publicacion,
                ControladorTemporalMapa controladorTemporal) {
            this.publicacion = publicacion;
            this.controladorTemporal = controladorTemporal;
        }
    }

    /**
     * Result of loading the other-sources layer, with the total footprint count and whether the
     * load was capped.
     */
    private static final class ResultadoCargaOtrasFuentesMapa {
        private final ServicioMapaOtrasFuentes.CapaPreparada capa;
        private final long totalHuellas;
        private final boolean limitado;

        private ResultadoCargaOtrasFuentesMapa(
                ServicioMapaOtrasFuentes.CapaPreparada capa,
                long totalHuellas,
                boolean limitado
        ) {
            this.capa = capa;
            // Negative totals are clamped to zero, e.g. -5 is stored as 0.
            this.totalHuellas = Math.max(0L, totalHuellas);
            this.limitado = limitado;
        }
    }

    Antena Antena1 = new Antena();
    String Archivo_Guardar = "";
    private String TipoDestino = "B";
    private String DuracionFin = "A";
    private String Tipo = "";

    private boolean avisoR5YaPresentado;

    private transient SwingWorker<ServicioRevisionEventosSQLite.Analisis, Void> tareaRevisionDatos15DM;
    private transient SwingWorker<ResultadoFinalRevision15DM, Void> tareaAplicacionRevision15DM;
    private volatile boolean preparandoArranque15DB;

    @Override
    public Image getIconImage() {
        Image retValue = Toolkit.getDefaultToolkit().getImage(ClassLoader.getSystemResource("Imágenes/ANTENA.png"));
        return retValue;
    }

}
