package Controladores;
import Herramientas.ContextoPosicionesManualesRed;
import Herramientas.GeneradorGraficosAnalisis;
import Modelo.Analisis.ConfiguracionRedRelacionalVisual;
import Modelo.Analisis.ConsultaReferenciasContextualesAnaliticas;
import Modelo.Analisis.ContextoConsultaReferenciasSolicitud;
import Modelo.Analisis.DocumentoFundamentoRedRelacional;
import Modelo.Analisis.EvidenciaCartograficaAnalitica;
import Modelo.Analisis.RedRelacionalIntegradaVisual;
import Modelo.Analisis.ResultadoAnalisisBase;
import Modelo.Analisis.ResultadoAnalisisUnificado;
import Modelo.Analisis.ResultadoEntidad360;
import Modelo.Analisis.ResultadoExploracionEntidad360;
import Modelo.Analisis.ResultadoRedMultirrelacionalUnificada;
import Modelo.Analisis.SnapshotRedRelacionalReporte;
import Modelo.Analisis.SolicitudEvidenciaCartograficaAnalitica;
import Servicios.ServicioAdaptadorRedRelacionalUnificadaVisual;
import Servicios.ServicioEvidenciasCartograficasAnaliticas;
import Servicios.ServicioFundamentoRedRelacional;
import Servicios.ServicioPaqueteAnalitico;

import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingWorker;
import javax.swing.table.DefaultTableModel;

/**
 * Capa de Control del módulo de ANÁLISIS.
 *
 * Esta clase coordina vistas y servicios del módulo.
 */
public class ControladorAnalisis {
    private final Component parent;
    private final JTabbedPane tabVistas, tabRelaciones, tabZonas,
            tabActividadCruzada, tabReporte;

    private final JLabel lblEstadoFiltros, lblRedRelaciones;
    private final JTable tablaEvidencias;
    private final JButton btnVerEventos, btnIncorporarReporte, btnQuitarReporte,
            btnVerEnMapa;
    private final AccionesAnalisisMapa accionesMapa;
    private final ServicioEvidenciasCartograficasAnaliticas servicioEvidencias;
    private final ServicioPaqueteAnalitico servicioPaquete;
    private List<EvidenciaCartograficaAnalitica> evidenciasMostradas;
    private SolicitudEvidenciaCartograficaAnalitica seleccionCartograficaActual;
    private ResultadoAnalisisBase ultimoResultado;
    private ResultadoAnalisisUnificado ultimoResultadoUnificado;
    private SwingWorker<?, Void> tareaPaquete;
    private ResultadoExploracionEntidad360 ultimoExplorador360;
    private boolean operacionEnCurso, resultadoAnaliticoDesactualizado;

    /** Vuelve a cargar la tabla de capturas cartográficas del análisis vigente. */
    private void recargarEvidencias() {
        DefaultTableModel m = modelo(tablaEvidencias);
        m.setRowCount(0);
        try {
            String idAnalisis = idAnalisisActual();
            // With no analysis id the list is emptied and the method returns early, skipping
            // actualizarFigurasHallazgos.
            if (idAnalisis.isEmpty()) {
                evidenciasMostradas = new ArrayList<>();
                actualizarEstadoAccionesCartograficas();
                return;
            }
            // Only the 500 most recent captures are listed. Row i of the table model always
            // matches evidenciasMostradas.get(i); selection lookups and reselection depend on
            // that.
            evidenciasMostradas = servicioEvidencias.listarUltimas(idAnalisis, 500);
            for (EvidenciaCartograficaAnalitica e : evidenciasMostradas) {
                m.addRow(new Object[]{e.getCodigo(), e.getTipo().getTextoVisible(), e.getEntidades(), e.getPeriodo(),
                        e.getCriterio(), e.isIncluidaReporte() ? "Sí" : "No"});
            }
        } catch (Exception ex) {
            // The table was already cleared before the query, so after a failure both the table
            // and the list are empty and the cause is shown in lblEstadoFiltros.
            evidenciasMostradas = new ArrayList<>();
            lblEstadoFiltros.setText("No se pudieron consultar las capturas cartográficas: " + ex.getMessage());
        }
        actualizarFigurasHallazgos();
        actualizarEstadoAccionesCartograficas();
    }

    private String idAnalisisActual() {
        // The unified result takes precedence over the historical one. A null id becomes an empty
        // string, which callers treat as having no analysis.
        if (ultimoResultadoUnificado != null) {
            return ultimoResultadoUnificado.getIdAnalisis() == null ? ""
                    : ultimoResultadoUnificado.getIdAnalisis().trim();
        }
        if (ultimoResultado != null) {
            return ultimoResultado.getIdAnalisis() == null ? "" : ultimoResultado.getIdAnalisis().trim();
        }
        return "";
    }

    private EvidenciaCartograficaAnalitica evidenciaSeleccionada() {
        int fila = filaModeloSeleccionada(tablaEvidencias);
        // The bounds check keeps a selection left over from an earlier, longer list from indexing
        // past the current one.
        if (fila >= 0 && fila < evidenciasMostradas.size()) {
            return evidenciasMostradas.get(fila);
        }
        return null;
    }

    private void cambiarInclusionEvidencia(boolean incluir) {
        EvidenciaCartograficaAnalitica evidencia = evidenciaSeleccionada();
        if (evidencia == null) {
            return;
        }
        try {
            servicioEvidencias.establecerIncluidaReporte(evidencia, incluir);
            // Reloading rebuilds every row and drops the selection, so the capture is selected
            // again by its id.
            recargarEvidencias();
            seleccionarEvidencia(evidencia.getIdEvidencia());
        } catch (Exception ex) {
            mostrarError("No se pudo actualizar la captura.\n\nDetalle: " + ex.getMessage());
        }
    }

    private void seleccionarEvidencia(Long idEvidencia) {
        if (idEvidencia == null) {
            return;
        }
        for (int i = 0; i < evidenciasMostradas.size(); i++) {
            if (idEvidencia.equals(evidenciasMostradas.get(i).getIdEvidencia())) {
                // convertRowIndexToView returns -1 when the row is hidden by the table's sorter or
                // filter. In that case nothing is selected.
                int filaVista = tablaEvidencias.convertRowIndexToView(i);
                if (filaVista >= 0) {
                    tablaEvidencias.setRowSelectionInterval(filaVista, filaVista);
                    tablaEvidencias.scrollRectToVisible(tablaEvidencias.getCellRect(filaVista, 0, true));
                }
                return;
            }
        }
    }

    /** Actualiza la habilitación y los textos de ayuda de las acciones cartográficas
     * y de capturas según la vista activa y la selección analítica vigente. */
    private void actualizarEstadoAccionesCartograficas() {
        // Actions are available only when no operation is running and some analysis result exists.
        boolean disponible = !operacionEnCurso && (ultimoResultado != null || ultimoResultadoUnificado != null);
        ConsultaReferenciasContextualesAnaliticas consultaContextual = seleccionCartograficaActual == null
                ? null : ContextoConsultaReferenciasSolicitud.obtener(seleccionCartograficaActual);
        // Opening events accepts either a contextual query or persistent references, but showing
        // on the map requires references.
        boolean haySeleccionDocumental = disponible
                && seleccionCartograficaActual != null
                && (consultaContextual != null || seleccionCartograficaActual.tieneReferencias());
        boolean haySeleccionCartografica = disponible
                && seleccionCartograficaActual != null
                && seleccionCartograficaActual.tieneReferencias();
        String principal = tituloSeleccionado(tabVistas);
        String secundariaRelaciones = tituloSeleccionado(tabRelaciones);
        String secundariaTiempo = tituloSeleccionado(tabActividadCruzada);
        String secundariaZonas = tituloSeleccionado(tabZonas);
        // The views are identified by comparing tab titles without regard to case. Renaming a tab
        // title silently changes which buttons are enabled and which help texts are shown.
        boolean vistaMapaCalor = "ZONAS Y MOVILIDAD".equalsIgnoreCase(principal)
                && "Mapa de calor".equalsIgnoreCase(secundariaZonas);
        btnVerEventos.setEnabled(haySeleccionDocumental && accionesMapa != null);
        btnVerEnMapa.setEnabled(!vistaMapaCalor && haySeleccionCartografica && accionesMapa != null);
        boolean vistaAgrupamientos = "RELACIONES".equalsIgnoreCase(principal)
                && "Agrupamientos".equalsIgnoreCase(secundariaRelaciones);
        boolean vistaCoincidencias = "TIEMPO Y COINCIDENCIAS".equalsIgnoreCase(principal)
                && "Coincidencias".equalsIgnoreCase(secundariaTiempo);
        boolean vistaViajesCoincidentes = "ZONAS Y MOVILIDAD".equalsIgnoreCase(principal) && (
                "Viajes coincidentes".equalsIgnoreCase(secundariaZonas)
                        || "Patrones coincidentes".equalsIgnoreCase(secundariaZonas)
                        || "Grupos coincidentes".equalsIgnoreCase(secundariaZonas));
        if (btnVerEventos != null) {
            if (vistaMapaCalor) {
                btnVerEventos.setToolTipText("Abrir exactamente las referencias con geografía utilizable "
                        + "que construyen la vista actual del mapa de calor.");
            } else if (vistaCoincidencias || vistaViajesCoincidentes) {
                btnVerEventos.setToolTipText("Abrir exclusivamente las referencias persistentes que fundamentan "
                        + "la coincidencia seleccionada; no se incorpora el resto del universo.");
            } else if (vistaAgrupamientos) {
                btnVerEventos.setToolTipText("Abrir exclusivamente las referencias persistentes que fundamentan "
                        + "el agrupamiento seleccionado.");
            } else {
                btnVerEventos.setToolTipText("Abrir las referencias persistentes de la selección analítica actual.");
            }
        }
        if (btnVerEnMapa != null) {
            if (vistaMapaCalor) {
                btnVerEnMapa.setToolTipText("No disponible en Mapa de calor: la representación cartográfica "
                        + "ya está visible en esta subpestaña.");
            } else if (vistaAgrupamientos) {
                btnVerEnMapa.setToolTipText("Abrir exclusivamente el subconjunto de referencias que "
                        + "fundamenta el agrupamiento seleccionado. La salida cartográfica conserva el "
                        + "contexto y no incorpora el resto del universo analizado.");
            } else if (vistaCoincidencias) {
                btnVerEnMapa.setToolTipText("Abrir sólo las referencias que fundamentan la coincidencia "
                        + "seleccionada. Coincidencias temporales, espaciales históricas y espacio-temporales "
                        + "no fabrican recorridos ni reproductor.");
            } else if (vistaViajesCoincidentes) {
                btnVerEnMapa.setToolTipText("Abrir el subconjunto de la coincidencia de viajes seleccionada. "
                        + "Sólo las coincidencias de recorrido intermedio/parcial usan trazado temporal; "
                        + "convergencias de destino, salidas comunes, misma localidad/provincia u origen/destino compatibles se representan sin inventar una ruta común.");
            } else {
                btnVerEnMapa.setToolTipText("Abrir un mapa analítico independiente con la información geográfica "
                        + "disponible en LLAMADAS/SMS/GPRS y/o OTRAS FUENTES.");
            }
        }
        // Include and remove are enabled only on REPORTE > Capturas del reporte with a capture
        // selected. Each one is enabled only when it would change the capture's current state.
        boolean vistaCapturas = disponible && "REPORTE".equalsIgnoreCase(principal)
                && "Capturas del reporte".equalsIgnoreCase(tituloSeleccionado(tabReporte));
        EvidenciaCartograficaAnalitica evidencia = vistaCapturas ? evidenciaSeleccionada() : null;
        btnIncorporarReporte.setEnabled(evidencia != null && !evidencia.isIncluidaReporte());
        btnQuitarReporte.setEnabled(evidencia != null && evidencia.isIncluidaReporte());
    }

    private void generarPaqueteAnalitico() {
        // A stale result blocks generation before any dialog opens.
        if (resultadoAnaliticoDesactualizado) {
            mostrarError("El resultado visible corresponde a un cálculo anterior."
                    + " Actualice el análisis antes de generar el Paquete Analítico.");
            return;
        }
        if (ultimoResultadoUnificado == null && ultimoResultado == null) {
            mostrarError("Primero debe calcular un análisis vigente con registros para generar el Paquete Analítico.");
            return;
        }
        // While a package task is still running, further requests are ignored without notice.
        if (tareaPaquete != null && !tareaPaquete.isDone()) {
            return;
        }
        JFileChooser selector = new JFileChooser();
        selector.setDialogTitle("Seleccionar carpeta para el Paquete Analítico BELDELOR");
        selector.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        selector.setAcceptAllFileFilterUsed(false);
        selector.setApproveButtonText("GENERAR AQUÍ");
        if (selector.showDialog(parent, selector.getApproveButtonText()) != JFileChooser.APPROVE_OPTION) return;
        File carpetaElegida = selector.getSelectedFile();
        if (carpetaElegida == null) return;
        Path carpeta = carpetaElegida.toPath();

        // The timestamp has one-second resolution, so two emissions within the same second resolve
        // to the same names. The replacement confirmation below covers that case.
        String fechaArchivo = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss"));
        String idAnalisisPaquete = ultimoResultadoUnificado != null ? ultimoResultadoUnificado.getIdAnalisis() : (ultimoResultado == null ? "" : ultimoResultado.getIdAnalisis());
        // The id is trimmed only for the emptiness test. Hyphens are removed and the rest is cut
        // to 10 characters; for example, "3f2a-91bc-77de" becomes "3f2a91bc77". A missing or blank
        // id gives "ANALISIS".
        String corto = idAnalisisPaquete == null || idAnalisisPaquete.trim().isEmpty() ? "ANALISIS" : idAnalisisPaquete.replace("-", "");
        if (corto.length() > 10) corto = corto.substring(0, 10);
        String nombreBase = "PAQUETE_ANALITICO_BELDELOR_" + corto + "_" + fechaArchivo;
        Path pdf = servicioPaquete.resolverPdf(carpeta, nombreBase);
        Path xlsx = servicioPaquete.resolverXlsx(carpeta, nombreBase);
        if (!confirmarReemplazoSiExiste(pdf, xlsx,
                "Ya existe al menos uno de los archivos del Paquete Analítico. ¿Desea reemplazar la emisión existente?")) {
            return;
        }
        iniciarGeneracionPaqueteAnaliticoGeneral(carpeta, nombreBase, false);
    }

    /**
     * Returns null when the user cancels or closes the dialog. With no reportable directed result
     * the general package is used. With a current analysis but no active directed analysis, the
     * general package is used as well.
     */
    private String resolverModoGeneracionPaqueteAnalitico() {
        boolean completo = hayResultadoAnaliticoVigente();
        boolean dirigido = hayResultadoDirigidoReportable();
        if (!dirigido) {
            return "PAQUETE_GENERAL";
        }
        if (!completo) {
            Object[] opciones = {"PAQUETE DIRIGIDO", "REPORTE DIRIGIDO (PDF)", "CANCELAR"};
            int opcion = JOptionPane.showOptionDialog(parent,
                    "Existe un resultado vigente del ANÁLISIS DIRIGIDO.\nSeleccione la salida a generar.",
                    "Generación dirigida", JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE,
                    null, opciones, opciones[0]);
            if (opcion == 0) return "PAQUETE_DIRIGIDO";
            if (opcion == 1) return "REPORTE_DIRIGIDO";
            // Closing the dialog returns -1 and is treated as cancelling.
            return null;
        }
        if (estaAnalisisDirigidoActivo()) {
            Object[] opciones = {"PAQUETE DIRIGIDO", "REPORTE DIRIGIDO (PDF)",
                    "PAQUETE ANALÍTICO VIGENTE", "CANCELAR"};
            int opcion = JOptionPane.showOptionDialog(parent,
                    "Está activo ANÁLISIS DIRIGIDO y también existe un análisis vigente.\nSeleccione qué desea generar.",
                    "Salida analítica", JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE,
                    null, opciones, opciones[0]);
            if (opcion == 0) return "PAQUETE_DIRIGIDO";
            if (opcion == 1) return "REPORTE_DIRIGIDO";
            if (opcion == 2) return "PAQUETE_GENERAL";
            return null;
        }
        return "PAQUETE_GENERAL";
    }

    /**
     * Returns null when the user cancels, and FALSE when the package is not unified or there is no
     * reportable directed result.
     */
    private Boolean resolverInclusionDirigidoPaqueteGeneral() {
        boolean paqueteUnificado = ultimoResultadoUnificado != null;
        if (paqueteUnificado && hayResultadoDirigidoReportable()) {
            int opcion = JOptionPane.showConfirmDialog(parent,
                    "Existe un resultado vigente del ANÁLISIS DIRIGIDO.\n\n"
                    + "¿Desea incorporarlo también al Paquete Analítico vigente?",
                    "Incorporar ANÁLISIS DIRIGIDO", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
            if (opcion == JOptionPane.CANCEL_OPTION || opcion == JOptionPane.CLOSED_OPTION) return null;
            return opcion == JOptionPane.YES_OPTION;
        }
        return Boolean.FALSE;
    }

    private String tituloDialogoGeneracion(String modoGeneracion) {
        if ("PAQUETE_DIRIGIDO".equals(modoGeneracion)) return "Seleccionar carpeta para el Paquete Analítico Dirigido";
        if ("REPORTE_DIRIGIDO".equals(modoGeneracion)) return "Seleccionar carpeta para el Reporte Analítico Dirigido PDF";
        return "Seleccionar carpeta para el Paquete Analítico BELDELOR";
    }

    private String aprobacionDialogoGeneracion(String modoGeneracion) {
        if ("REPORTE_DIRIGIDO".equals(modoGeneracion)) return "GENERAR REPORTE AQUÍ";
        return "GENERAR AQUÍ";
    }

    /**
     * Null paths count as absent. When either file exists, only an explicit YES allows it to be
     * overwritten; closing the dialog counts as NO.
     */
    private boolean confirmarReemplazoSiExiste(Path pdf, Path xlsx, String mensaje) {
        boolean existePdf = pdf != null && Files.exists(pdf);
        boolean existeXlsx = xlsx != null && Files.exists(xlsx);
        if (!existePdf && !existeXlsx) return true;
        int opcion = JOptionPane.showConfirmDialog(parent, mensaje,
                "Salida analítica BELDELOR", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
        return opcion == JOptionPane.YES_OPTION;
    }

    /**
     * The name is built from the first entity's original query, falling back to its visible name
     * and then to "DIRIGIDO". Characters other than ASCII letters and digits are removed, the
     * result is cut to 10 characters and uppercased; for example, "abc-123 xyz" gives "ABC123XYZ".
     */
    private String identificadorCortoDirigido() {
        if (ultimoExplorador360 == null || ultimoExplorador360.getEntidades().isEmpty()) return "DIRIGIDO";
        String base = ((ResultadoEntidad360) ultimoExplorador360.getEntidades().get(0)).getConsultaOriginal();
        if (base == null || base.trim().isEmpty()) {
            base = ((ResultadoEntidad360) ultimoExplorador360.getEntidades().get(0)).getEntidadVisible();
        }
        if (base == null || base.trim().isEmpty()) base = "DIRIGIDO";
        base = base.replaceAll("[^A-Za-z0-9]", "");
        if (base.isEmpty()) base = "DIRIGIDO";
        if (base.length() > 10) base = base.substring(0, 10);
        // Locale.ROOT keeps the uppercasing independent of the default locale.
        return base.toUpperCase(Locale.ROOT);
    }

    private BufferedImage copiarRasterRedRelacionalActual() {
        if (lblRedRelaciones == null || lblRedRelaciones.getIcon() == null) {
            return null;
        }
        Icon icono = lblRedRelaciones.getIcon();
        int ancho = icono.getIconWidth();
        int alto = icono.getIconHeight();
        // Icons of 1 pixel or less in either dimension are treated as having no network to copy.
        if (ancho <= 1 || alto <= 1) {
            return null;
        }
        // The icon is painted into an ARGB image, so the copy does not change if the label's icon
        // is replaced later. The graphics context is disposed even if painting fails.
        BufferedImage copia = new BufferedImage(ancho, alto, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = copia.createGraphics();
        try {
            icono.paintIcon(lblRedRelaciones, g, 0, 0);
        } finally {
            g.dispose();
        }
        return copia;
    }

    /**
     * Construye el snapshot de la Red Relacional para el reporte. Si no se recibe
     * una imagen y el paquete es unificado, la red se vuelve a generar con el
     * adaptador visual y las posiciones manuales indicadas. Devuelve null si no
     * hay imagen o fundamento disponibles, o ante cualquier error.
     */
    private SnapshotRedRelacionalReporte construirSnapshotRedRelacionalReporte(BufferedImage raster,
            boolean paqueteUnificado, ResultadoAnalisisBase resultadoHistorico,
            ResultadoAnalisisUnificado resultadoUnificado, RedRelacionalIntegradaVisual redHistorica,
            ConfiguracionRedRelacionalVisual configuracion, String universo, Map<String, Point> posicionesManuales,
            int anchoPreferido, int altoPreferido) {
        try {
            BufferedImage rasterEfectivo = raster;
            RedRelacionalIntegradaVisual redAvanzadaUnificada = null;
            // The network is rebuilt only when no raster was passed, the package is unified and
            // its multirelational network has results. In every other case the given raster,
            // possibly null, is used as it is.
            if (rasterEfectivo == null && paqueteUnificado && resultadoUnificado != null
                    && resultadoUnificado.getRedMultirrelacional() != null
                    && resultadoUnificado.getRedMultirrelacional().tieneResultados()) {
                redAvanzadaUnificada = new ServicioAdaptadorRedRelacionalUnificadaVisual().construir(resultadoUnificado);
                if (redAvanzadaUnificada != null && redAvanzadaUnificada.tieneResultados()) {
                    // The manual positions are published through ContextoPosicionesManualesRed
                    // only while the network is rendered. The finally block clears them even if
                    // rendering throws, so they never outlive this call.
                    ContextoPosicionesManualesRed.establecer(posicionesManuales == null ? Collections.emptyMap()
                            : posicionesManuales);
                    try {
                        GeneradorGraficosAnalisis.RenderRedRelacionalInteractiva render =
                                GeneradorGraficosAnalisis.generarRedRelacionalInteractiva(redAvanzadaUnificada,
                                        configuracion, Math.max(1180, anchoPreferido), Math.max(680, altoPreferido));
                        if (render != null && render.getIcono() != null) {
                            Icon icono = render.getIcono();
                            rasterEfectivo = new BufferedImage(icono.getIconWidth(), icono.getIconHeight(),
                                    BufferedImage.TYPE_INT_ARGB);
                            Graphics2D g = rasterEfectivo.createGraphics();
                            try {
                                icono.paintIcon(null, g, 0, 0);
                            } finally {
                                g.dispose();
                            }
                        }
                    } finally {
                        ContextoPosicionesManualesRed.limpiar();
                    }
                }
            }
            if (rasterEfectivo == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // ImageIO.write returns false when no PNG writer accepts the image. That case, and an
            // empty byte array, yield no snapshot rather than an empty image.
            if (!ImageIO.write(rasterEfectivo, "png", out)) {
                return null;
            }
            byte[] png = out.toByteArray();
            if (png.length == 0) {
                return null;
            }
            ServicioFundamentoRedRelacional servicio = new ServicioFundamentoRedRelacional();
            int nodos = 0;
            int relaciones = 0;
            DocumentoFundamentoRedRelacional fundamento;
            if (paqueteUnificado) {
                // A unified package needs the unified result, and a historical one needs both the
                // result and its network. Without them no snapshot is built, even if a raster
                // exists.
                if (resultadoUnificado == null) {
                    return null;
                }
                fundamento = servicio.construirUnificado("PAQUETE-" + resultadoUnificado.getIdAnalisis(), universo,
                        resultadoUnificado, configuracion);
                // Node and relation counts come from the network after filtering with the same
                // configuration, so they describe what the snapshot shows. Without a
                // multirelational network both counts stay 0.
                if (resultadoUnificado.getRedMultirrelacional() != null) {
                    ResultadoRedMultirrelacionalUnificada visible = servicio.filtrarUnificada(
                            resultadoUnificado.getRedMultirrelacional(), configuracion);
                    nodos = visible.getNodos().size();
                    relaciones = visible.getAristas().size();
                }
            } else {
                if (resultadoHistorico == null || redHistorica == null) {
                    return null;
                }
                fundamento = servicio.construirHistorico("PAQUETE-" + resultadoHistorico.getIdAnalisis(), universo,
                        redHistorica, resultadoHistorico);
                nodos = redHistorica.getNodos().size();
                relaciones = redHistorica.getAristas().size();
            }
            // The default configuration only feeds the view and filter labels. The foundation and
            // the filtering above received the configuration exactly as passed, even when it is
            // null.
            ConfiguracionRedRelacionalVisual cfg = configuracion == null ? new ConfiguracionRedRelacionalVisual()
                    : configuracion;
            String vista = cfg.getVista() == null ? "Integrada" : cfg.getVista().getTextoVisible();
            String filtros = "mínimo de eventos=" + cfg.getMinimoEventos() + " · máximo contactos="
                    + cfg.getMaximoContactos() + " · nexos=" + (cfg.isMostrarNexos() ? "sí" : "no");
            return new SnapshotRedRelacionalReporte(png, fundamento, vista, filtros, nodos, relaciones);
        } catch (Exception ex) {
            System.err.println("[PaqueteAnalitico][RED][ERROR_SNAPSHOT] " + ex);
            ex.printStackTrace(System.err);
            return null;
        }
    }
}
