package Controladores;
import Herramientas.GeneradorGraficosAnalisis;
import Modelo.Analisis.EstadoMapaCalorAnalitico;
import Modelo.Analisis.EventoAnalitico;
import Modelo.Analisis.MetricasEspacialesVisualesUnificadas;
import Modelo.Analisis.MetricasPerfilVisualAnalitico;
import Modelo.Analisis.PuntoCalorEspacialUnificado;
import Modelo.Analisis.ResultadoActividadTemporalUnificada;
import Modelo.Analisis.ResultadoAlternanciaTemporalUnificada;
import Modelo.Analisis.ResultadoAnalisisBase;
import Modelo.Analisis.ResultadoAnalisisUnificado;
import Modelo.Analisis.ResultadoCoincidenciaEspacialUnificada;
import Modelo.Analisis.ResultadoCoincidenciaTemporalUnificada;
import Modelo.Analisis.ResultadoEspacialMovilidadUnificado;
import Modelo.Analisis.ResultadoPerfilEntidadUnificado;
import Modelo.Analisis.ResultadoSucesionTemporalUnificada;
import Modelo.Analisis.ResumenEntidadAnalitica;
import Modelo.Analisis.UniversoDatosAnalisis;
import Servicios.CacheMetricasEspacialesAnalisis;
import Servicios.CacheMetricasPerfilesAnalisis;
import Vista_Previa.model.PuntoCalorVP;
import java.util.List;
import java.util.Locale;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import org.jxmapviewer.viewer.GeoPosition;

public class ControladorAnalisis {

    private JLabel lblResumenEspacial;
    private JComboBox<String> cmbAbonadoMapaCalor;
    /**
     * This is true only while the combo is being rebuilt. removeAllItems, addItem and
     * setSelectedIndex fire selection events during that time. It is reset in finally so an
     * exception cannot leave it set.
     */
    private boolean actualizandoSelectorMapaCalor;
    /**
     * These lists run parallel to the combo items, and index 0 is the "all" entry. Only one of
     * them is filled at a time; the other is cleared, so its size check rejects every index above
     * 0.
     */
    private final java.util.List<Long> idsAbonadosMapaCalorHistorico = new java.util.ArrayList<>();
    private final java.util.List<String> clavesAbonadosMapaCalorUnificado = new java.util.ArrayList<>();
    private final JTable tablaSucesiones;
    private final JTable tablaCoincidencias;
    private final JTable tablaAlternancias;
    private List<Object> coincidenciasUnificadasMostradas;
    private ResultadoAnalisisBase ultimoResultado;
    private ResultadoAnalisisUnificado ultimoResultadoUnificado;
    private UniversoDatosAnalisis ultimoUniversoDatos;

    private void cargarActividadTemporalUnificada(ResultadoAnalisisUnificado resultado) {
        DefaultTableModel modeloCoincidencias = modelo(tablaCoincidencias);
        DefaultTableModel modeloSucesiones = modelo(tablaSucesiones);
        DefaultTableModel modeloAlternancias = modelo(tablaAlternancias);
        modeloCoincidencias.setRowCount(0);
        modeloSucesiones.setRowCount(0);
        modeloAlternancias.setRowCount(0);
        limpiarDetalleCoincidencia();
        limpiarDetalleAlternancia();
        // A fresh list on every call. Its order must match the row order of tablaCoincidencias:
        // temporal matches first, then historical spatial, then spatio-temporal. Each add
        // therefore sits in the same loop as its addRow.
        coincidenciasUnificadasMostradas = new java.util.ArrayList<>();
        // The tables and details are cleared before this check, so a null result leaves every
        // table empty.
        if (resultado == null) {
            return;
        }

        ResultadoActividadTemporalUnificada actividad = resultado.getActividadTemporalCruzada();
        if (actividad != null) {
            for (ResultadoCoincidenciaTemporalUnificada coincidencia : actividad.getCoincidencias()) {
                coincidenciasUnificadasMostradas.add(coincidencia);
                String criterio = coincidencia.isCruceEntreUniversos()
                        ? "TEMPORAL · GENERAL ↔ OTRAS FUENTES"
                        : "TEMPORAL · OTRAS FUENTES distintas";
                modeloCoincidencias.addRow(new Object[]{
                        coincidencia.getIdCoincidencia(),
                        fecha(coincidencia.getPrimera()),
                        coincidencia.getEntidadVisible(),
                        criterio,
                        "Mínima: " + formatearDuracionLegible(coincidencia.getDiferenciaMinimaSegundos())
                                + " · Promedio: " + formatearDuracionLegible(Math.round(coincidencia.getDiferenciaMediaSegundos())),
                        coincidencia.getOcurrencias() + " coincidencia(s) · "
                                + coincidencia.getContextosVisible()
                });
            }

            for (ResultadoSucesionTemporalUnificada sucesion : actividad.getSucesiones()) {
                modeloSucesiones.addRow(new Object[]{
                        fecha(sucesion.getPrimera()),
                        sucesion.getPrecedente(),
                        sucesion.getSiguiente(),
                        formatearDuracion(Math.round(sucesion.getIntervaloMedioSegundos())),
                        "Secuencia temporal recurrente · " + sucesion.getContexto(),
                        sucesion.getOcurrencias() + " repetición(es) · " + sucesion.getContexto()
                });
            }

            for (ResultadoAlternanciaTemporalUnificada alternancia : actividad.getAlternancias()) {
                modeloAlternancias.addRow(new Object[]{
                        alternancia.getEntidadesVisible(),
                        alternancia.getPatronVisible(),
                        alternancia.getOcurrencias(),
                        formatearDuracion(Math.round(alternancia.getDuracionMediaSegundos())),
                        "Secuencia temporal recurrente · " + alternancia.getContexto()
                });
            }
        }

        ResultadoEspacialMovilidadUnificado espacial = resultado.getEspacialMovilidad();
        if (espacial != null) {
            for (ResultadoCoincidenciaEspacialUnificada coincidencia : espacial.getCoincidenciasEspacialesHistoricas()) {
                coincidenciasUnificadasMostradas.add(coincidencia);
                modeloCoincidencias.addRow(new Object[]{
                        coincidencia.getIdCoincidencia(),
                        fecha(coincidencia.getPrimera()),
                        coincidencia.getEntidadesVisible(),
                        "ESPACIAL HISTÓRICA · " + coincidencia.getTipo().getTextoVisible(),
                        "sin ventana temporal",
                        coincidencia.getOcurrencias() + " contexto(s) · " + coincidencia.getContextosVisible()
                });
            }

            for (ResultadoCoincidenciaEspacialUnificada coincidencia : espacial.getCoincidencias()) {
                coincidenciasUnificadasMostradas.add(coincidencia);
                modeloCoincidencias.addRow(new Object[]{
                        coincidencia.getIdCoincidencia(),
                        fecha(coincidencia.getPrimera()),
                        coincidencia.getEntidadesVisible(),
                        "ESPACIO-TEMPORAL · " + coincidencia.getTipo().getTextoVisible(),
                        "Mínima: " + formatearDuracionLegible(coincidencia.getDiferenciaMinimaSegundos())
                                + " · Promedio: " + formatearDuracionLegible(Math.round(coincidencia.getDiferenciaMediaSegundos())),
                        coincidencia.getOcurrencias() + " episodio(s) · " + coincidencia.getContextosVisible()
                });
            }
        }


        // setRowSelectionInterval(0, 0) throws IllegalArgumentException on an empty table, so the
        // first row is selected only when rows were added. The successions table is never
        // preselected.
        if (!coincidenciasUnificadasMostradas.isEmpty()) {
            tablaCoincidencias.setRowSelectionInterval(0, 0);
        }
        if (actividad != null && !actividad.getAlternancias().isEmpty()) {
            tablaAlternancias.setRowSelectionInterval(0, 0);
        }
    }

    private void actualizarVistasEspacialesHistoricas(ResultadoAnalisisBase resultado) {
        if (resultado == null) {
            limpiarVistasEspaciales();
            return;
        }
        if (lblResumenEspacial != null) {
            lblResumenEspacial.setText("");
            lblResumenEspacial.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
            lblResumenEspacial.setVerticalAlignment(javax.swing.SwingConstants.TOP);
            lblResumenEspacial.setIcon(GeneradorGraficosAnalisis.generarResumenEspacial(resultado, anchoGrafico(lblResumenEspacial, 1480),
                    altoGrafico(lblResumenEspacial, 760)));
            lblResumenEspacial.setToolTipText(
                    "Resumen espacial calculado sobre las métricas ya disponibles. No representa seguimiento GPS ni densidad de personas.");
        }
        actualizarSelectorMapaCalorHistorico(resultado);
        actualizarMapaCalorHistoricoSegunSelector(resultado);
    }

    /**
     * Rebuilds the combo for a historical result: entry 0 is "all", mapped to null, and each
     * subscriber with a positive id follows. The previous selection is then restored by its text.
     */
    private void actualizarSelectorMapaCalorHistorico(ResultadoAnalisisBase resultado) {
        if (cmbAbonadoMapaCalor == null) return;
        String anterior = cmbAbonadoMapaCalor.getSelectedItem() == null ? "" :
                cmbAbonadoMapaCalor.getSelectedItem().toString();
        actualizandoSelectorMapaCalor = true;
        try {
            cmbAbonadoMapaCalor.removeAllItems();
            idsAbonadosMapaCalorHistorico.clear();
            clavesAbonadosMapaCalorUnificado.clear();
            cmbAbonadoMapaCalor.addItem("TODOS LOS ABONADOS");
            idsAbonadosMapaCalorHistorico.add(null);
            if (resultado != null) {
                for (ResumenEntidadAnalitica perfil : resultado.getResumenesEntidades()) {
                    // 0L is the key passed for all subscribers in
                    // presentarMapaCalorHistoricoTodos, so non-positive ids are kept out of the
                    // per-subscriber list.
                    if (perfil == null || perfil.getIdAbonado() <= 0L) continue;
                    cmbAbonadoMapaCalor.addItem(perfil.getEtiqueta());
                    idsAbonadosMapaCalorHistorico.add(perfil.getIdAbonado());
                }
            }
            restaurarSeleccionCombo(cmbAbonadoMapaCalor, anterior);
        } finally {
            actualizandoSelectorMapaCalor = false;
        }
    }

    /**
     * Same as the historical version, but keyed by entity key, with "" for the "all" entry.
     */
    private void actualizarSelectorMapaCalorUnificado(ResultadoAnalisisUnificado resultado) {
        if (cmbAbonadoMapaCalor == null) return;
        String anterior = cmbAbonadoMapaCalor.getSelectedItem() == null ? "" :
                cmbAbonadoMapaCalor.getSelectedItem().toString();
        actualizandoSelectorMapaCalor = true;
        try {
            cmbAbonadoMapaCalor.removeAllItems();
            idsAbonadosMapaCalorHistorico.clear();
            clavesAbonadosMapaCalorUnificado.clear();
            cmbAbonadoMapaCalor.addItem("TODOS LOS ABONADOS");
            clavesAbonadosMapaCalorUnificado.add("");
            if (resultado != null && resultado.getSintesis() != null) {
                for (ResultadoPerfilEntidadUnificado perfil : resultado.getSintesis().getPerfiles()) {
                    if (perfil == null || !perfil.isAbonadoConocido()) continue;
                    cmbAbonadoMapaCalor.addItem(perfil.getEntidadVisible());
                    clavesAbonadosMapaCalorUnificado.add(perfil.getClaveEntidad());
                }
            }
            // With no known subscriber, only the "all" key remains. The single entry is
            // relabelled, and its key still sits at index 0.
            if (clavesAbonadosMapaCalorUnificado.size() == 1) {
                cmbAbonadoMapaCalor.removeAllItems();
                cmbAbonadoMapaCalor.addItem("TODO EL UNIVERSO");
            }
            restaurarSeleccionCombo(cmbAbonadoMapaCalor, anterior);
        } finally {
            actualizandoSelectorMapaCalor = false;
        }
    }

    /**
     * Matches by visible text, so with duplicate labels the first match wins. A blank or unmatched
     * value falls back to index 0.
     */
    private void restaurarSeleccionCombo(JComboBox<String> combo, String valorAnterior) {
        if (combo == null || combo.getItemCount() == 0) return;
        if (valorAnterior != null && !valorAnterior.trim().isEmpty()) {
            for (int i = 0; i < combo.getItemCount(); i++) {
                if (valorAnterior.equals(combo.getItemAt(i))) {
                    combo.setSelectedIndex(i);
                    return;
                }
            }
        }
        combo.setSelectedIndex(0);
    }

    /**
     * A unified result takes precedence over the historical one whenever both are set.
     */
    private void actualizarMapaCalorSegunSelector() {
        if (ultimoResultadoUnificado != null) {
            actualizarMapaCalorUnificadoSegunSelector(ultimoResultadoUnificado);
        } else {
            actualizarMapaCalorHistoricoSegunSelector(ultimoResultado);
        }
    }

    private void actualizarMapaCalorHistoricoSegunSelector(ResultadoAnalisisBase resultado) {
        if (resultado == null) {
            // With no result, an empty map with zero counts is shown.
            presentarMapaCalorEspacial(java.util.Collections.emptyList(), java.util.Collections.emptySet(), java.util.Collections.emptyList(), 0L, 0L, 0L,
                    "LLAMADAS / SMS / GPRS");
            return;
        }
        // getSelectedIndex returns -1 when nothing is selected. Math.max turns that into 0, which
        // means all subscribers.
        int indice = cmbAbonadoMapaCalor == null ? 0 : Math.max(0, cmbAbonadoMapaCalor.getSelectedIndex());
        if (indice > 0 && indice < idsAbonadosMapaCalorHistorico.size()) {
            Long id = idsAbonadosMapaCalorHistorico.get(indice);
            MetricasPerfilVisualAnalitico metricas = id == null ? null :
                    CacheMetricasPerfilesAnalisis.obtenerHistorico(resultado, id);
            String etiqueta = cmbAbonadoMapaCalor.getSelectedItem() == null ? "Abonado" :
                    cmbAbonadoMapaCalor.getSelectedItem().toString();
            presentarMapaCalorPerfil(metricas, "ABONADO · " + etiqueta);
            return;
        }
        presentarMapaCalorHistoricoTodos(resultado);
    }

    private void presentarMapaCalorHistoricoTodos(ResultadoAnalisisBase resultado) {
        MetricasPerfilVisualAnalitico global = CacheMetricasPerfilesAnalisis.obtenerHistorico(resultado, 0L);
        // The cached global metrics are used only when they contain points. A null or empty set
        // falls back to counting events.
        if (global != null && !global.getPuntosMapaCalor().isEmpty()) {
            presentarMapaCalorPerfil(global, "TODOS LOS ABONADOS");
            return;
        }

        // No cached global metrics: group the events by coordinate and count them.
        java.util.LinkedHashMap<String, AcumuladorPuntoCalorHistorico> acumulados = new java.util.LinkedHashMap<>();
        for (EventoAnalitico eventoAnalitico : resultado.getEventos()) {
            if (eventoAnalitico == null || eventoAnalitico.getEvento() == null) continue;
            Double lat = parsearCoordenadaMapaCalor(eventoAnalitico.getEvento().getLatitud(), -90.0, 90.0);
            Double lon = parsearCoordenadaMapaCalor(eventoAnalitico.getEvento().getLongitud(), -180.0, 180.0);
            if (lat == null || lon == null) continue;
            // Coordinates equal to six decimals share one point, so 40.4168001 and 40.4167999 both
            // become "40.416800". Locale.ROOT keeps the key identical whatever the default locale
            // is.
            String clave = String.format(Locale.ROOT, "%.6f|%.6f", lat.doubleValue(), lon.doubleValue());
            AcumuladorPuntoCalorHistorico ac = acumulados.get(clave);
            if (ac == null) {
                ac = new AcumuladorPuntoCalorHistorico(lat.doubleValue(), lon.doubleValue());
                acumulados.put(clave, ac);
            }
            ac.peso++;
        }

        java.util.List<PuntoCalorVP> puntos = new java.util.ArrayList<>(acumulados.size());
        java.util.List<EstadoMapaCalorAnalitico.Punto> puntosExportacion = new java.util.ArrayList<>(acumulados.size());
        java.util.LinkedHashSet<GeoPosition> posiciones = new java.util.LinkedHashSet<>();
        long observaciones = 0L;
        for (AcumuladorPuntoCalorHistorico ac : acumulados.values()) {
            puntos.add(new PuntoCalorVP(ac.latitud, ac.longitud, ac.peso));
            // Events counted here are all attributed to the general source and none to other
            // sources. For the same reason, observaciones is passed as both total and general
            // below.
            puntosExportacion.add(new EstadoMapaCalorAnalitico.Punto(ac.latitud, ac.longitud, ac.peso, ac.peso, 0L));
            posiciones.add(new GeoPosition(ac.latitud, ac.longitud));
            observaciones += ac.peso;
        }
        presentarMapaCalorEspacial(puntos, posiciones, puntosExportacion, observaciones, observaciones, 0L,
                "TODOS LOS ABONADOS");
    }

    private void presentarMapaCalorPerfil(MetricasPerfilVisualAnalitico metricas, String contexto) {
        java.util.List<PuntoCalorVP> puntos = new java.util.ArrayList<>();
        java.util.List<EstadoMapaCalorAnalitico.Punto> puntosExportacion = new java.util.ArrayList<>();
        java.util.LinkedHashSet<GeoPosition> posiciones = new java.util.LinkedHashSet<>();
        long total = 0L;
        long general = 0L;
        long otras = 0L;
        if (metricas != null) {
            for (MetricasPerfilVisualAnalitico.PuntoCalorPerfil p : metricas.getPuntosMapaCalor()) {
                // Points with zero or negative weight are dropped from the map and from all three
                // totals.
                if (p == null || p.getPeso() <= 0L) continue;
                puntos.add(new PuntoCalorVP(p.getLatitud(), p.getLongitud(), p.getPeso()));
                puntosExportacion.add(new EstadoMapaCalorAnalitico.Punto(p.getLatitud(), p.getLongitud(),
                        p.getPeso(), p.getGeneral(), p.getOtrasFuentes()));
                posiciones.add(new GeoPosition(p.getLatitud(), p.getLongitud()));
                total += p.getPeso();
                general += p.getGeneral();
                otras += p.getOtrasFuentes();
            }
        }
        presentarMapaCalorEspacial(puntos, posiciones, puntosExportacion, total, general, otras, contexto);
    }

    /**
     * Returns null for null, blank, unparsable, non-finite or out-of-range text, never a thrown
     * exception. A decimal comma is accepted, so "40,5" gives 40.5. "1,234.5" becomes "1.234.5"
     * and yields null.
     */
    private Double parsearCoordenadaMapaCalor(String valor, double min, double max) {
        try {
            String texto = valor == null ? "" : valor.trim().replace(',', '.');
            if (texto.isEmpty()) return null;
            double numero = Double.parseDouble(texto);
            // Double.parseDouble accepts "NaN" and "Infinity", and isFinite rejects them.
            return Double.isFinite(numero) && numero >= min && numero <= max ? numero : null;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * This is a mutable counter per distinct coordinate key. peso starts at 0 and grows by one per
     * event.
     */
    private static final class AcumuladorPuntoCalorHistorico {
        final double latitud;
        final double longitud;
        long peso;

        AcumuladorPuntoCalorHistorico(double latitud, double longitud) {
            this.latitud = latitud;
            this.longitud = longitud;
            this.peso = 0L;
        }
    }

    private void actualizarResumenEspacialUnificado(ResultadoEspacialMovilidadUnificado espacial) {
        if (lblResumenEspacial == null) return;
        // Without spatial results, the icon is removed and a text message is shown instead.
        if (espacial == null) {
            lblResumenEspacial.setIcon(null);
            lblResumenEspacial.setText("Sin resultados espaciales para la selección actual.");
            return;
        }
        lblResumenEspacial.setText("");
        lblResumenEspacial.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        lblResumenEspacial.setVerticalAlignment(javax.swing.SwingConstants.TOP);
        lblResumenEspacial.setIcon(GeneradorGraficosAnalisis.generarResumenEspacial(espacial,
                anchoGrafico(lblResumenEspacial, 1480), altoGrafico(lblResumenEspacial, 760)));
        lblResumenEspacial.setToolTipText(
                "Top celdas, localidades, provincias, distribución de movilidad y cronología de viajes sobre las métricas ya calculadas.");
    }

    private void actualizarMapaCalorEspacialUnificado(ResultadoEspacialMovilidadUnificado espacial) {
        // The selector is rebuilt before drawing so that the selected index refers to the new key
        // list.
        actualizarSelectorMapaCalorUnificado(ultimoResultadoUnificado);
        actualizarMapaCalorUnificadoSegunSelector(ultimoResultadoUnificado);
    }

    private void actualizarMapaCalorUnificadoSegunSelector(ResultadoAnalisisUnificado resultado) {
        ResultadoEspacialMovilidadUnificado espacial = resultado == null ? null : resultado.getEspacialMovilidad();
        int indice = cmbAbonadoMapaCalor == null ? 0 : Math.max(0, cmbAbonadoMapaCalor.getSelectedIndex());
        // Index 0 holds the "all" key "", so only real subscriber keys reach the per-profile
        // cache.
        if (indice > 0 && indice < clavesAbonadosMapaCalorUnificado.size()) {
            String clave = clavesAbonadosMapaCalorUnificado.get(indice);
            MetricasPerfilVisualAnalitico metricas = CacheMetricasPerfilesAnalisis.obtenerUnificado(resultado, clave);
            String etiqueta = cmbAbonadoMapaCalor.getSelectedItem() == null ? "Abonado" :
                    cmbAbonadoMapaCalor.getSelectedItem().toString();
            presentarMapaCalorPerfil(metricas, "ABONADO · " + etiqueta);
            return;
        }

        java.util.List<PuntoCalorVP> puntos = new java.util.ArrayList<>();
        java.util.List<EstadoMapaCalorAnalitico.Punto> puntosExportacion = new java.util.ArrayList<>();
        java.util.LinkedHashSet<GeoPosition> posiciones = new java.util.LinkedHashSet<>();
        long total = 0L;
        long general = 0L;
        long otras = 0L;
        // For "all", the points come from the unified spatial metrics, cached or derived, rather
        // than from a profile.
        MetricasEspacialesVisualesUnificadas metricasEspaciales = CacheMetricasEspacialesAnalisis.obtenerODerivar(espacial);
        if (metricasEspaciales != null) {
            for (PuntoCalorEspacialUnificado c : metricasEspaciales.getPuntosMapaCalor()) {
                // Cells with no observations are skipped and add nothing to the totals.
                if (c == null || c.getObservaciones() <= 0L) continue;
                puntos.add(new PuntoCalorVP(c.getLatitud(), c.getLongitud(), c.getObservaciones()));
                puntosExportacion.add(new EstadoMapaCalorAnalitico.Punto(c.getLatitud(), c.getLongitud(),
                        c.getObservaciones(), c.getObservacionesGeneral(), c.getObservacionesOtrasFuentes()));
                posiciones.add(new GeoPosition(c.getLatitud(), c.getLongitud()));
                total += c.getObservaciones();
                general += c.getObservacionesGeneral();
                otras += c.getObservacionesOtrasFuentes();
            }
        }
        presentarMapaCalorEspacial(puntos, posiciones, puntosExportacion, total, general, otras,
                "TODOS LOS ABONADOS · " + (ultimoUniversoDatos == null ? "ANÁLISIS" : ultimoUniversoDatos.getTextoVisible()));
    }

}
