package Controladores;
import Modelo.Analisis.ConfiguracionCoincidenciasViajes;
import Modelo.Analisis.ConsultaReferenciasContextualesAnaliticas;
import Modelo.Analisis.ContextoConsultaReferenciasResultadoAnalitico;
import Modelo.Analisis.ContextoConsultaReferenciasSolicitud;
import Modelo.Analisis.DetalleRecorridoCoincidenciaViajeAnalitico;
import Modelo.Analisis.FirmaTerritorialCoincidenciaViajeAnalitico;
import Modelo.Analisis.ResultadoAnalisisBase;
import Modelo.Analisis.ResultadoAnalisisUnificado;
import Modelo.Analisis.ResultadoCoincidenciaViajeAnalitico;
import Modelo.Analisis.ResultadoGrupoViajesCoincidentesAnalitico;
import Modelo.Analisis.ResultadoPatronViajesCoincidentesAnalitico;
import Modelo.Analisis.ResultadoViajeAnalitico;
import Modelo.Analisis.ResultadoViajeUnificado;
import Modelo.Analisis.ResultadoViajesCoincidentesAnalitico;
import Modelo.Analisis.SolicitudEvidenciaCartograficaAnalitica;
import Modelo.Analisis.TipoCoincidenciaViajeAnalitico;
import Servicios.CacheDetallesRecorridoCoincidenciasViajesAnalisis;
import Servicios.CacheFirmasCoincidenciasViajesAnalisis;
import Servicios.ContextoSegmentacionRecorridoAnalitico;
import Servicios.ServicioCoincidenciasViajesAnaliticos;
import Servicios.ServicioMapaCoincidenciasViajes;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CancellationException;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingWorker;
import javax.swing.table.DefaultTableModel;

public class ControladorAnalisis {

    // ── Estado ──────────────────────────────────────────────────────────────────

    private final JTabbedPane tabZonas;

    // ── UI: Viajes coincidentes / VIAJES COINCIDENTES ──
    private JTable tablaViajesCoincidentesVisual;
    private JComboBox<String> cmbNivelViajesCoincidentesVisual;
    private JComboBox<String> cmbAlcanceViajesCoincidentesVisual;
    private JTextField txtVentanaViajesCoincidentesVisual;
    private JTextField txtProximidadViajesCoincidentesVisual;
    private JButton btnRecalcularViajesCoincidentesVisual;
    private JLabel lblEstadoViajesCoincidentesVisual;
    private JTable tablaPatronesViajesCoincidentesVisual;
    private JTable tablaOcurrenciasPatronViajesCoincidentesVisual;
    private JLabel lblEstadoPatronesViajesCoincidentesVisual;
    private JTable tablaGruposViajesCoincidentesVisual;
    private JLabel lblEstadoGruposViajesCoincidentesVisual;

    private final ServicioCoincidenciasViajesAnaliticos servicioCoincidenciasViajes;
    private List<ResultadoCoincidenciaViajeAnalitico> viajesCoincidentesMostrados;
    private ResultadoViajesCoincidentesAnalitico ultimoResultadoViajesCoincidentesVisual;
    private List<ResultadoPatronViajesCoincidentesAnalitico> patronesViajesCoincidentesMostrados;
    private List<ResultadoCoincidenciaViajeAnalitico> ocurrenciasPatronViajesCoincidentesMostradas;
    private List<ResultadoGrupoViajesCoincidentesAnalitico> gruposViajesCoincidentesMostrados = new ArrayList<>();
    private boolean viajesCoincidentesVistaAcotada;
    private SolicitudEvidenciaCartograficaAnalitica seleccionCartograficaActual;

    private ResultadoAnalisisBase ultimoResultado;
    private ResultadoAnalisisUnificado ultimoResultadoUnificado;
    private SwingWorker<ResultadoViajesCoincidentesAnalitico, Void> tareaViajesCoincidentes;
    private long revisionViajesCoincidentes;

    private void actualizarViajesCoincidentesVisual() {
        if (tablaViajesCoincidentesVisual == null) return;

        final ConfiguracionCoincidenciasViajes cfg;
        try {
            cfg = leerConfiguracionViajesCoincidentes();
        } catch (IllegalArgumentException ex) {
            modelo(tablaViajesCoincidentesVisual).setRowCount(0);
            viajesCoincidentesMostrados = new ArrayList<>();
            ultimoResultadoViajesCoincidentesVisual = null;
            viajesCoincidentesVistaAcotada = false;
            actualizarPatronesViajesCoincidentesVisual();
            actualizarGruposViajesCoincidentesVisual();
            if (lblEstadoViajesCoincidentesVisual != null) lblEstadoViajesCoincidentesVisual.setText(ex.getMessage());
            habilitarTabPorTitulo(tabZonas, "Viajes coincidentes", true);
            return;
        }

        limpiarSnapshotViajesCoincidentesActual();

        // Preferir la capa unificada cuando existe; si no, usar los viajes de movilidad generales.
        final boolean usarUnificado = ultimoResultadoUnificado != null
                && ultimoResultadoUnificado.getEspacialMovilidad() != null;
        // The trip lists are copied on the event thread before the worker starts. The background
        // comparison then reads a fixed list even if the analysis results are replaced meanwhile.
        final List<ResultadoViajeUnificado> viajesUnificados = usarUnificado
                ? new ArrayList<>(ultimoResultadoUnificado.getEspacialMovilidad().getViajes())
                : Collections.<ResultadoViajeUnificado>emptyList();
        // General trips are only taken when the unified layer is absent. At most one of the two
        // lists is non-empty, and usarUnificado decides which service method runs.
        final List<ResultadoViajeAnalitico> viajesGenerales = (!usarUnificado && ultimoResultado != null
                && ultimoResultado.getMovilidad() != null)
                ? new ArrayList<>(ultimoResultado.getMovilidad().getViajes())
                : Collections.<ResultadoViajeAnalitico>emptyList();

        if (viajesUnificados.isEmpty() && viajesGenerales.isEmpty()) {
            modelo(tablaViajesCoincidentesVisual).setRowCount(0);
            viajesCoincidentesMostrados = new ArrayList<>();
            ultimoResultadoViajesCoincidentesVisual = null;
            viajesCoincidentesVistaAcotada = false;
            actualizarPatronesViajesCoincidentesVisual();
            actualizarGruposViajesCoincidentesVisual();
            if (lblEstadoViajesCoincidentesVisual != null) {
                lblEstadoViajesCoincidentesVisual.setText("Calcule primero VIAJES / MOVILIDAD para comparar recorridos.");
            }
            // With no trips from either source, there is nothing to compare, so the tab is
            // disabled. Invalid input, by contrast, leaves it enabled.
            habilitarTabPorTitulo(tabZonas, "Viajes coincidentes", false);
            return;
        }

        // cancel(true) interrupts the previous background comparison. Its done() callback is still
        // called afterwards, so the revision check is what actually discards it.
        if (tareaViajesCoincidentes != null && !tareaViajesCoincidentes.isDone()) tareaViajesCoincidentes.cancel(true);
        // Each run gets a new revision number. done() still runs on the event thread for a worker
        // that was cancelled or replaced, so it compares this number and returns early if a newer
        // run has started. Without the counter, a late result could overwrite a newer one.
        final long revision = ++revisionViajesCoincidentes;
        if (btnRecalcularViajesCoincidentesVisual != null) btnRecalcularViajesCoincidentesVisual.setEnabled(false);
        if (lblEstadoViajesCoincidentesVisual != null) {
            // The count reported comes from whichever source feeds the comparison.
            int cantidad = usarUnificado ? viajesUnificados.size() : viajesGenerales.size();
            lblEstadoViajesCoincidentesVisual.setText("Comparando " + cantidad
                    + " viaje(s) por ventana temporal y compatibilidad territorial...");
        }
        // Patterns and groups from the previous result are cleared before the new run starts. This
        // keeps stale rows from being shown during the calculation.
        if (tablaPatronesViajesCoincidentesVisual != null) modelo(tablaPatronesViajesCoincidentesVisual).setRowCount(0);
        if (tablaOcurrenciasPatronViajesCoincidentesVisual != null) modelo(tablaOcurrenciasPatronViajesCoincidentesVisual).setRowCount(0);
        patronesViajesCoincidentesMostrados = new ArrayList<>();
        ocurrenciasPatronViajesCoincidentesMostradas = new ArrayList<>();
        if (tablaGruposViajesCoincidentesVisual != null) modelo(tablaGruposViajesCoincidentesVisual).setRowCount(0);
        gruposViajesCoincidentesMostrados = new ArrayList<>();
        if (lblEstadoPatronesViajesCoincidentesVisual != null) lblEstadoPatronesViajesCoincidentesVisual.setText("Esperando el nuevo cálculo de VIAJES COINCIDENTES...");
        if (lblEstadoGruposViajesCoincidentesVisual != null) lblEstadoGruposViajesCoincidentesVisual.setText("Esperando el nuevo cálculo de VIAJES COINCIDENTES...");
        habilitarTabPorTitulo(tabZonas, "Viajes coincidentes", true);
        habilitarTabPorTitulo(tabZonas, "Grupos coincidentes", true);

        tareaViajesCoincidentes = new SwingWorker<ResultadoViajesCoincidentesAnalitico, Void>() {
            @Override protected ResultadoViajesCoincidentesAnalitico doInBackground() {
                return usarUnificado
                        ? servicioCoincidenciasViajes.analizarUnificados(viajesUnificados, cfg)
                        : servicioCoincidenciasViajes.analizarGenerales(viajesGenerales, cfg);
            }

            @Override protected void done() {
                if (revision != revisionViajesCoincidentes) return; // una comparación posterior reemplazó a esta
                // The button is re-enabled before the cancellation check. A current run that ends
                // cancelled therefore does not leave Recalculate disabled.
                if (btnRecalcularViajesCoincidentesVisual != null) btnRecalcularViajesCoincidentesVisual.setEnabled(true);
                if (isCancelled()) return;
                try {
                    ResultadoViajesCoincidentesAnalitico r = get();
                    ultimoResultadoViajesCoincidentesVisual = r;
                    // A truncated result marks the view as bounded. The status line then asks the
                    // user to narrow filters or the window.
                    viajesCoincidentesVistaAcotada = r.isResultadosTruncados();
                    refrescarTablaViajesCoincidentesDesdeResultado(r);
                    habilitarTabPorTitulo(tabZonas, "Viajes coincidentes", true);
                } catch (CancellationException ignorado) {
                    // Un recálculo posterior canceló esta comparación.
                } catch (Exception ex) {
                    // get() wraps exceptions from doInBackground in an ExecutionException. The
                    // cause is unwrapped so the label shows the service's own message. If the
                    // message is null, toString() is shown instead.
                    Throwable causa = ex.getCause() == null ? ex : ex.getCause();
                    if (lblEstadoViajesCoincidentesVisual != null) {
                        lblEstadoViajesCoincidentesVisual.setText("No se pudieron comparar los viajes: "
                                + (causa.getMessage() == null ? causa.toString() : causa.getMessage()));
                    }
                }
            }
        };
        tareaViajesCoincidentes.execute();
    }

    private void refrescarTablaViajesCoincidentesDesdeResultado(ResultadoViajesCoincidentesAnalitico resultado) {
        if (tablaViajesCoincidentesVisual == null) return;
        DefaultTableModel m = modelo(tablaViajesCoincidentesVisual);
        m.setRowCount(0);
        viajesCoincidentesMostrados = new ArrayList<>();
        // The rows are rebuilt, so any previous map selection no longer refers to a shown row.
        seleccionCartograficaActual = null;

        List<ResultadoCoincidenciaViajeAnalitico> todas =
                resultado == null ? Collections.<ResultadoCoincidenciaViajeAnalitico>emptyList() : resultado.getCoincidencias();
        int alcance = cmbAlcanceViajesCoincidentesVisual == null
                ? 0 : cmbAlcanceViajesCoincidentesVisual.getSelectedIndex();
        int extremos = 0;
        int recorridos = 0;

        // Both counters include every match, not just the visible ones. The status line therefore
        // reports totals for all matches regardless of the chosen scope.
        for (ResultadoCoincidenciaViajeAnalitico c : todas) {
            boolean recorrido = esCoincidenciaIntermediaViaje(c);
            if (recorrido) recorridos++; else extremos++;

            // Scope index 0 shows only origin/destination matches, 1 shows everything, and 2 shows
            // only intermediate-route matches. Any other index, such as -1 with no selection,
            // behaves like 0.
            boolean mostrar = alcance == 1
                    || (alcance == 2 ? recorrido : !recorrido);
            if (!mostrar) continue;

            viajesCoincidentesMostrados.add(c);
            m.addRow(new Object[] {
                c.getTipoVisible(),
                c.getEntidadA(),
                c.getViajeA(),
                c.getEntidadB(),
                c.getViajeB(),
                descripcionCoincidenciaViaje(c),
                deltaRelevanteCoincidenciaViaje(c),
                c.getOrigenA() + " ↔ " + c.getOrigenB(),
                c.getDestinoA() + " ↔ " + c.getDestinoB(),
                fecha(c.getDesde()) + " — " + fecha(c.getHasta())
            });
        }

        if (lblEstadoViajesCoincidentesVisual != null) {
            String alcanceTexto = alcance == 2
                    ? "sólo recorrido intermedio"
                    : (alcance == 1 ? "origen/destino + recorrido" : "origen/destino");
            StringBuilder estado = new StringBuilder();
            estado.append(viajesCoincidentesMostrados.size())
                  .append(" coincidencia(s) mostrada(s) · alcance: ")
                  .append(alcanceTexto)
                  .append(" · ")
                  .append(extremos)
                  .append(" de origen/destino · ")
                  .append(recorridos)
                  .append(" de recorrido intermedio");
            if (resultado != null) {
                estado.append(" · ")
                      .append(resultado.getParesCandidatos())
                      .append(" par(es) candidato(s) evaluado(s)");
                if (resultado.isResultadosTruncados()) {
                    estado.append(" · VISTA ACOTADA: reduzca filtros/ventana para revisar todos los pares");
                }
            }
            // The hint about hidden intermediate matches only appears in scope 0 when at least one
            // such match exists.
            if (alcance == 0 && recorridos > 0) {
                estado.append(". Las coincidencias intermedias están ocultas; cambie ALCANCE para revisarlas.");
            } else {
                estado.append(". Cada fila indica el motivo concreto de la coincidencia.");
            }
            lblEstadoViajesCoincidentesVisual.setText(estado.toString());
        }
        // After a refresh, the view scrolls back to the first row.
        if (tablaViajesCoincidentesVisual.getRowCount() > 0) {
            tablaViajesCoincidentesVisual.scrollRectToVisible(
                    tablaViajesCoincidentesVisual.getCellRect(0, 0, true));
        }
        actualizarEstadoAccionesCartograficas();
        ajustarColumnasAnaliticas();
        actualizarPatronesViajesCoincidentesVisual();
        actualizarGruposViajesCoincidentesVisual();
    }

    private boolean esCoincidenciaIntermediaViaje(ResultadoCoincidenciaViajeAnalitico c) {
        // A null match or a null type is counted as an origin/destination match, never as an
        // intermediate one.
        if (c == null || c.getTipo() == null) return false;
        return c.getTipo() == TipoCoincidenciaViajeAnalitico.COINCIDENCIA_INTERMEDIA
                || c.getTipo() == TipoCoincidenciaViajeAnalitico.RECORRIDO_PARCIAL_COINCIDENTE;
    }

    private String descripcionCoincidenciaViaje(ResultadoCoincidenciaViajeAnalitico c) {
        if (c == null) return "—";
        if (c.getTipo() == null) return "Coincidencia de viajes";
        DetalleRecorridoCoincidenciaViajeAnalitico detalle = CacheDetallesRecorridoCoincidenciasViajesAnalisis.obtener(c);
        if (esCoincidenciaIntermediaViaje(c)) {
            return detalle == null ? "Coincidencia observada durante el recorrido"
                    : "Recorrido: " + detalle.getResumenVisible();
        }
        FirmaTerritorialCoincidenciaViajeAnalitico firma = CacheFirmasCoincidenciasViajesAnalisis.obtener(c);
        // When no territorial signature is cached, the empty text makes textoNoVacio fall back to
        // the level label.
        String origen = firma == null ? "" : firma.getTextoOrigen();
        String destino = firma == null ? "" : firma.getTextoDestino();
        switch (c.getTipo()) {
            case ORIGEN_Y_DESTINO_COINCIDENTES:
                return "Origen: " + textoNoVacio(origen, c.getNivelOrigenVisible())
                        + " · Destino: " + textoNoVacio(destino, c.getNivelDestinoVisible());
            case CONVERGENCIA_DESTINO:
                return "Destino compartido: " + textoNoVacio(destino, c.getNivelDestinoVisible());
            case SALIDA_COMUN_DIVERGENCIA:
                return "Salida compartida: " + textoNoVacio(origen, c.getNivelOrigenVisible());
            default:
                return c.getTipoVisible();
        }
    }

    /**
     * Only the time difference that matters for each type is shown. Intermediate matches use the
     * minimum difference along the route when a detail is cached.
     */
    private String deltaRelevanteCoincidenciaViaje(ResultadoCoincidenciaViajeAnalitico c) {
        if (c == null || c.getTipo() == null) return "—";
        DetalleRecorridoCoincidenciaViajeAnalitico detalle = CacheDetallesRecorridoCoincidenciasViajesAnalisis.obtener(c);
        switch (c.getTipo()) {
            case ORIGEN_Y_DESTINO_COINCIDENTES:
                return "Salida " + duracionCorta(c.getDiferenciaSalidaSegundos())
                        + " · llegada " + duracionCorta(c.getDiferenciaLlegadaSegundos());
            case CONVERGENCIA_DESTINO:
                return "Llegada " + duracionCorta(c.getDiferenciaLlegadaSegundos());
            case SALIDA_COMUN_DIVERGENCIA:
                return "Salida " + duracionCorta(c.getDiferenciaSalidaSegundos());
            case COINCIDENCIA_INTERMEDIA:
            case RECORRIDO_PARCIAL_COINCIDENTE:
                return detalle == null ? "Intermedia" : "Intermedia " + duracionCorta(detalle.getDiferenciaMinimaSegundos());
            default:
                return "—";
        }
    }

    /**
     * A null or whitespace-only value yields the default; otherwise the trimmed value is returned.
     */
    private String textoNoVacio(String valor, String defecto) {
        String limpio = valor == null ? "" : valor.trim();
        return limpio.isEmpty() ? defecto : limpio;
    }

    /**
     * The defaults of 60 minutes and 5 km apply only when the corresponding text field is null. An
     * empty window field fails parseInt and is reported as an error. An empty proximity field
     * becomes 0 km.
     */
    private ConfiguracionCoincidenciasViajes leerConfiguracionViajesCoincidentes() {
        ConfiguracionCoincidenciasViajes cfg = new ConfiguracionCoincidenciasViajes();
        int ventana = 60;
        double proximidad = 5d;
        try {
            if (txtVentanaViajesCoincidentesVisual != null) {
                ventana = Integer.parseInt(txtVentanaViajesCoincidentesVisual.getText().trim());
            }
        } catch (Exception ex) {
            // This message and the one below reach the status label through the
            // IllegalArgumentException handler in actualizarViajesCoincidentesVisual.
            throw new IllegalArgumentException("La ventana temporal de viajes debe expresarse en minutos enteros.");
        }
        try {
            if (txtProximidadViajesCoincidentesVisual != null) {
                // A comma is accepted as the decimal separator, so "2,5" is read as 2.5 km.
                String valor = txtProximidadViajesCoincidentesVisual.getText().trim().replace(',', '.');
                proximidad = valor.isEmpty() ? 0d : Double.parseDouble(valor);
            }
        } catch (Exception ex) {
            throw new IllegalArgumentException("La proximidad de viajes debe expresarse en kilómetros.");
        }
        cfg.setVentanaTemporalMinutos(ventana);
        cfg.setProximidadKm(proximidad);
        // Level index 0 or below, including no selection, maps to CELDA. Index 1 maps to
        // LOCALIDAD, and 2 or above maps to PROVINCIA. A null combo defaults to LOCALIDAD.
        int nivel = cmbNivelViajesCoincidentesVisual == null
                ? 1 : cmbNivelViajesCoincidentesVisual.getSelectedIndex();
        if (nivel <= 0) {
            cfg.setNivelTerritorialMaximo(ConfiguracionCoincidenciasViajes.NivelTerritorialMaximo.CELDA);
        } else if (nivel == 1) {
            cfg.setNivelTerritorialMaximo(ConfiguracionCoincidenciasViajes.NivelTerritorialMaximo.LOCALIDAD);
        } else {
            cfg.setNivelTerritorialMaximo(ConfiguracionCoincidenciasViajes.NivelTerritorialMaximo.PROVINCIA);
        }
        cfg.validar();
        return cfg;
    }

    /**
     * Negative inputs are clamped to 0 and leftover seconds are dropped. For example, 3725 s gives
     * "1h 02m" and 125 s gives "2 min". Locale.ROOT keeps the zero-padded minutes in ASCII digits.
     */
    private String duracionCorta(long segundos) {
        long s = Math.max(0l, segundos);
        long h = s / 3600l;
        long m = (s % 3600l) / 60l;
        if (h > 0l) return h + "h " + String.format(Locale.ROOT, "%02dm", m);
        return m + " min";
    }

    private String textoTipoCoincidenciaViaje(ResultadoCoincidenciaViajeAnalitico c) {
        if (c == null) return "Coincidencia de viajes";
        DetalleRecorridoCoincidenciaViajeAnalitico detalle = CacheDetallesRecorridoCoincidenciasViajesAnalisis.obtener(c);
        if (detalle == null) return c.getTipoVisible();
        return c.getTipoVisible() + " · " + detalle.getResumenVisible()
                + " · Dif. mín. " + duracionCorta(detalle.getDiferenciaMinimaSegundos());
    }

    private String criterioViajeCoincidente(ResultadoCoincidenciaViajeAnalitico c) {
        if (c == null) return "Coincidencia de viajes";
        String base = c.getTipoVisible() + " · origen: " + c.getNivelOrigenVisible()
                + " · destino: " + c.getNivelDestinoVisible();
        DetalleRecorridoCoincidenciaViajeAnalitico detalle = CacheDetallesRecorridoCoincidenciasViajesAnalisis.obtener(c);
        if (detalle == null) return base;
        return base + " · recorrido: " + detalle.getResumenVisible()
                + " · Dif. intermedia mínima " + duracionCorta(detalle.getDiferenciaMinimaSegundos());
    }

    /**
     * Both trip ids are trimmed. If only one is present it is returned alone, and "—" is returned
     * when neither is present.
     */
    private String viajesCoincidentesVisibles(ResultadoCoincidenciaViajeAnalitico c) {
        if (c == null) return "—";
        String a = c.getViajeA() == null ? "" : c.getViajeA().trim();
        String b = c.getViajeB() == null ? "" : c.getViajeB().trim();
        if (a.isEmpty() && b.isEmpty()) return "—";
        if (a.isEmpty()) return b;
        if (b.isEmpty()) return a;
        return a + " / " + b;
    }

    /**
     * This does nothing unless both arguments are non-null and the match has a cached reference
     * query. The query is associated with the request first, and then its segmentation context is
     * transferred to it.
     */
    private void asociarContextoExactoCoincidenciaViaje(ResultadoCoincidenciaViajeAnalitico coincidencia,
                                                       SolicitudEvidenciaCartograficaAnalitica solicitud) {
        if (coincidencia == null || solicitud == null) return;
        ConsultaReferenciasContextualesAnaliticas consulta =
                ContextoConsultaReferenciasResultadoAnalitico.obtener(coincidencia);
        if (consulta == null) return;
        ContextoConsultaReferenciasSolicitud.asociar(solicitud, consulta);
        ContextoSegmentacionRecorridoAnalitico.transferir(consulta, solicitud);
    }

    /**
     * Both trip sources are always passed, regardless of which one fed the comparison. A missing
     * source is passed as an empty list.
     */
    private boolean prepararMapaRecorridosCoincidentes(
            ResultadoCoincidenciaViajeAnalitico coincidencia,
            SolicitudEvidenciaCartograficaAnalitica solicitud) {
        return ServicioMapaCoincidenciasViajes.preparar(
                coincidencia,
                solicitud,
                ultimoResultadoUnificado != null && ultimoResultadoUnificado.getEspacialMovilidad() != null
                        ? ultimoResultadoUnificado.getEspacialMovilidad().getViajes()
                        : Collections.<ResultadoViajeUnificado>emptyList(),
                ultimoResultado != null && ultimoResultado.getMovilidad() != null
                        ? ultimoResultado.getMovilidad().getViajes()
                        : Collections.<ResultadoViajeAnalitico>emptyList());
    }

    private String descripcionCartograficaCoincidenciaViaje(
            ResultadoCoincidenciaViajeAnalitico coincidencia,
            boolean ocurrenciaPatron) {
        // The prefix distinguishes a concrete occurrence of a recurring pattern from a plain
        // comparison of two trips. The rest of the text is the same in both cases.
        String prefijo = ocurrenciaPatron
                ? "Ocurrencia concreta de un patrón recurrente de viajes. "
                : "Comparación de dos viajes del resultado analítico. ";
        return prefijo
                + "Se muestran exclusivamente los recorridos observados de los viajes "
                + viajesCoincidentesVisibles(coincidencia)
                + ", individualizados por viaje y ordenados cronológicamente. "
                + "El criterio de coincidencia se conserva de forma independiente: no prueba que las entidades hayan recorrido juntas el trayecto. "
                + "Las líneas unen observaciones y no representan rutas GPS.";
    }

}
