package Controladores;

import Modelo.Analisis.AristaRedAnaliticaUnificada;
import Modelo.Analisis.ModoExploracionEntidad360;
import Modelo.Analisis.NodoRedAnaliticaUnificada;
import Modelo.Analisis.ReferenciaRegistroAnalitico;
import Modelo.Analisis.ResultadoAristaRedSocial360;
import Modelo.Analisis.ResultadoCaminoRedSocial360;
import Modelo.Analisis.ResultadoComparacionEntidades360;
import Modelo.Analisis.ResultadoContactoEntidad360;
import Modelo.Analisis.ResultadoEntidad360;
import Modelo.Analisis.ResultadoExploracionEntidad360;
import Modelo.Analisis.ResultadoRedMultirrelacionalUnificada;
import Modelo.Analisis.ResultadoRedSocialMultisalto360;
import Modelo.Analisis.ResultadoViajeEntidad360;
import Modelo.Analisis.TipoVinculoRedUnificada;
import Servicios.CacheReferenciasResultadosDirigidos360;
import Servicios.ReferenciasResultadosDirigidos360;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/**
 * Controller for the 360 analysis tabs. Each loader rebuilds a table model and a map from model
 * row index to the result shown on that row, so a selected row can be traced back to its result
 * object.
 */
public class ControladorAnalisis {

    private final JComboBox<String> cmbResultado360;
    private final JTable tablaRelaciones360;
    private final JTable tablaMovilidad360;
    private final JLabel lblEstadoMapa360;
    private final JTable tablaViajesMapa360;

    private ResultadoExploracionEntidad360 ultimoExplorador360;

    private final Map<Integer, ResultadoAristaRedSocial360> aristasRed360PorFila;
    private final Map<Integer, ResultadoViajeEntidad360> viajes360PorFila;
    private final Map<Integer, ResultadoViajeEntidad360> viajesMapa360PorFila;

    private final Map<Integer, ResultadoComparacionEntidades360> comparacionesRelaciones360PorFila;
    private final Map<Integer, String> tiposRelacionesComparacion360PorFila;
    private final Map<Integer, ResultadoContactoEntidad360> contactosRelaciones360PorFila;

    private void cargarRelacionesRed360() {
        if (tablaRelaciones360 == null) {
            return;
        }
        DefaultTableModel m = modelo(tablaRelaciones360);
        m.setRowCount(0);
        aristasRed360PorFila.clear();
        comparacionesRelaciones360PorFila.clear();
        tiposRelacionesComparacion360PorFila.clear();
        contactosRelaciones360PorFila.clear();
        LinkedHashSet<String> paresDirectosMostrados = new LinkedHashSet<String>();

        ResultadoRedSocialMultisalto360 red = redActualExplorador360();
        if (red != null) {
            for (ResultadoAristaRedSocial360 a : red.getAristas()) {
                if (a == null) {
                    continue;
                }
                // The row count read before addRow is the model index of the new row, which is the
                // key used in the row maps.
                int fila = m.getRowCount();
                String observacion = "Comunicación registrada · GENERAL: " + a.getGeneral()
                        + " · OTRAS: " + a.getOtrasFuentes();
                if (a.getPrimera() != null || a.getUltima() != null) {
                    observacion += " · " + fecha(a.getPrimera()) + " — " + fecha(a.getUltima());
                }
                m.addRow(new Object[]{
                        a.getEntidadA(), "Relación directa", a.getEntidadB(), a.getRegistros(), observacion
                });
                aristasRed360PorFila.put(fila, a);
                paresDirectosMostrados.add(claveParRelacion360(a.getEntidadA(), a.getEntidadB()));
            }
        }

        // La pestaña Relaciones también muestra los contactos directos de las entidades,
        // salvo los pares ya mostrados como relación directa.
        for (ResultadoEntidad360 entidad : entidadesResultado360Actual()) {
            if (entidad == null) {
                continue;
            }
            for (ResultadoContactoEntidad360 c : entidad.getContactos()) {
                if (c == null) {
                    continue;
                }
                String clavePar = claveParRelacion360(entidad.getEntidadVisible(), c.getVisible());
                // add() returns false for a pair already listed, either as a direct relation or as
                // a contact of an earlier entity. In CONJUNTO mode, X→Y and Y→X therefore appear
                // only once.
                if (!paresDirectosMostrados.add(clavePar)) {
                    continue;
                }
                String detalle = "Interacción directa registrada · GENERAL: " + c.getGeneral()
                        + " · OTRAS: " + c.getOtrasFuentes();
                if (c.getPrimera() != null || c.getUltima() != null) {
                    detalle += " · " + fecha(c.getPrimera()) + " — " + fecha(c.getUltima());
                }
                int fila = m.getRowCount();
                m.addRow(new Object[]{
                        entidad.getEntidadVisible(), "Contacto directo", c.getVisible(), c.getRegistros(), detalle
                });
                contactosRelaciones360PorFila.put(fila, c);
            }
            // This summary row has no entry in any row map, so selecting it resolves to no edge,
            // contact or comparison.
            if (entidad.getRelacionesDirectas() > entidad.getContactos().size()) {
                long restantes = entidad.getRelacionesDirectas() - entidad.getContactos().size();
                m.addRow(new Object[]{
                        entidad.getEntidadVisible(),
                        "Resumen",
                        "Contactos adicionales",
                        restantes,
                        "El total analítico se conserva. La vista interactiva materializa "
                                + entidad.getContactos().size()
                                + " contacto(s) de mayor actividad para evitar una carga Swing masiva."
                });
            }
        }

        if (ultimoExplorador360 != null) {
            for (ResultadoComparacionEntidades360 c : ultimoExplorador360.getComparaciones()) {
                if (c == null) {
                    continue;
                }
                // De la comparación X ↔ Y solo se muestran las filas de tipo relación.
                for (Object[] filaComparacion : construirFilasComparacion360(c)) {
                    // Comparison rows hold the type at index 2, the count at 3 and the detail at
                    // 4. Only rows whose lower-cased type contains one of the three relation
                    // labels are kept.
                    String tipo = filaComparacion[2] == null ? "" : filaComparacion[2].toString();
                    String tl = tipo.toLowerCase(Locale.ROOT);
                    if (!tl.contains("relación directa")
                            && !tl.contains("relación indirecta")
                            && !tl.contains("relación comunicacional")) {
                        continue;
                    }
                    int fila = m.getRowCount();
                    String detalle = filaComparacion[4] == null ? "" : filaComparacion[4].toString();
                    // An indirect relation comes from a shortest social path, so the detail says
                    // plainly that the two ends did not communicate directly.
                    if (tl.contains("relación indirecta")) {
                        detalle = "Fundamento: camino social mínimo entre las entidades. " + detalle
                                + " · No implica comunicación directa entre los extremos.";
                    }
                    m.addRow(new Object[]{
                            c.getParVisible(), "Comparación X ↔ Y", tipo, filaComparacion[3], detalle
                    });
                    comparacionesRelaciones360PorFila.put(fila, c);
                    tiposRelacionesComparacion360PorFila.put(fila, tipo);
                }
            }
        }

        // Selecting row 0 goes through the table's selection. With no rows nothing can be
        // selected, so the view is refreshed explicitly.
        if (m.getRowCount() > 0) {
            tablaRelaciones360.clearSelection();
            tablaRelaciones360.setRowSelectionInterval(0, 0);
        } else {
            actualizarVistaRedSeleccionada360();
        }
    }

    private String claveParRelacion360(String a, String b) {
        String x = a == null ? "" : a.trim().toUpperCase(Locale.ROOT);
        String y = b == null ? "" : b.trim().toUpperCase(Locale.ROOT);
        return x.compareTo(y) <= 0 ? x + "\u001f" + y : y + "\u001f" + x;
    }

    /**
     * Builds a network from the selected rows that are contact rows. Direct relations, summaries
     * and comparison rows are skipped. Returns null when nothing is selected or no selected row is
     * a contact.
     */
    private ResultadoRedMultirrelacionalUnificada construirRedContactosSeleccionados360() {
        if (tablaRelaciones360 == null || tablaRelaciones360.getSelectedRowCount() <= 0) {
            return null;
        }
        LinkedHashMap<String, NodoRedAnaliticaUnificada> nodos =
                new LinkedHashMap<String, NodoRedAnaliticaUnificada>();
        List<AristaRedAnaliticaUnificada> aristas = new ArrayList<AristaRedAnaliticaUnificada>();
        // The sidecar may be null. In that case the edges are built without evidence references.
        ReferenciasResultadosDirigidos360 sidecar =
                CacheReferenciasResultadosDirigidos360.obtener(ultimoExplorador360);
        for (int filaVista : tablaRelaciones360.getSelectedRows()) {
            // The maps are keyed by model index, so view indices must be converted whenever the
            // table is sorted or filtered.
            int filaModelo = tablaRelaciones360.convertRowIndexToModel(filaVista);
            ResultadoContactoEntidad360 c = contactosRelaciones360PorFila.get(Integer.valueOf(filaModelo));
            if (c == null) {
                continue;
            }
            String entidad = valorCeldaModelo360(tablaRelaciones360, filaModelo, 0);
            // The DIR: and CNT: prefixes keep a queried entity and the same identifier seen as a
            // contact as two separate nodes. Upper-casing merges case variants within each prefix.
            String claveA = "DIR:" + entidad.toUpperCase(Locale.ROOT);
            String claveB = "CNT:" + c.getClave().toUpperCase(Locale.ROOT);
            NodoRedAnaliticaUnificada nodoA = nodos.get(claveA);
            if (nodoA == null) {
                nodoA = nodoResultadoDirigido360(claveA, entidad, true, buscarEntidadResultado360(entidad), null);
                nodos.put(claveA, nodoA);
            }
            NodoRedAnaliticaUnificada nodoB = nodos.get(claveB);
            if (nodoB == null) {
                nodoB = nodoResultadoDirigido360(claveB, c.getVisible(), false, buscarEntidadResultado360(c.getVisible()), c);
                nodos.put(claveB, nodoB);
            }
            AristaRedAnaliticaUnificada a = new AristaRedAnaliticaUnificada();
            a.setClaveA(claveA);
            a.setClaveB(claveB);
            a.setEntidadA(entidad);
            a.setEntidadB(c.getVisible());
            // A contact with zero registered records still yields an edge count of 1.
            a.setCantidad(TipoVinculoRedUnificada.COMUNICACION_DIRECTA, Math.max(1L, c.getRegistros()));
            a.setPrimera(c.getPrimera());
            a.setUltima(c.getUltima());
            if (sidecar != null) {
                for (ReferenciaRegistroAnalitico ref : sidecar.referenciasContacto(entidad, c.getClave())) {
                    a.agregarEvidencia(ref, 64);
                }
            }
            aristas.add(a);
        }
        if (aristas.isEmpty()) {
            return null;
        }
        ResultadoRedMultirrelacionalUnificada salida = new ResultadoRedMultirrelacionalUnificada();
        salida.setNodos(new ArrayList<NodoRedAnaliticaUnificada>(nodos.values()));
        salida.setAristas(aristas);
        salida.setNodosTotales(nodos.size());
        salida.setAristasTotales(aristas.size());
        // Every selected contact row is materialised, so this network is never marked truncated.
        salida.setRedTruncada(false);
        return salida;
    }

    /**
     * Entity data takes precedence over contact data when both are given. With neither, the node
     * carries only its key, label and root flag.
     */
    private NodoRedAnaliticaUnificada nodoResultadoDirigido360(String clave, String etiqueta, boolean raiz,
                                                               ResultadoEntidad360 entidad,
                                                               ResultadoContactoEntidad360 contacto) {
        NodoRedAnaliticaUnificada nodo = new NodoRedAnaliticaUnificada();
        nodo.setClave(clave);
        nodo.setEtiqueta(etiqueta);
        nodo.setRaizConsulta(raiz);
        if (entidad != null) {
            nodo.setAbonadoConocido(entidad.isAbonadoConocido());
            nodo.setPresenteEnGeneral(entidad.getGeneral() > 0);
            nodo.setPresenteEnOtrasFuentes(entidad.getOtrasFuentes() > 0);
            nodo.setRegistros(entidad.getRegistros());
            // The long degree is capped to fit an int, e.g. 3000000000 becomes 2147483647.
            nodo.setGrado((int) Math.min(Integer.MAX_VALUE, entidad.getRelacionesDirectas()));
        } else if (contacto != null) {
            nodo.setPresenteEnGeneral(contacto.getGeneral() > 0);
            nodo.setPresenteEnOtrasFuentes(contacto.getOtrasFuentes() > 0);
            nodo.setRegistros(contacto.getRegistros());
            // For a node known only as a contact, the single known link is this edge, so its
            // degree is 1.
            nodo.setGrado(1);
        }
        return nodo;
    }

    /**
     * Adds one row per trip of the current entities and records the row's trip under its model
     * index.
     */
    private void cargarViajesMovilidad360() {
        if (tablaMovilidad360 == null || ultimoExplorador360 == null) {
            return;
        }
        // Rows are not cleared here, unlike the other loaders.
        javax.swing.table.DefaultTableModel m = modelo(tablaMovilidad360);
        viajes360PorFila.clear();
        List<ResultadoEntidad360> entidades = entidadesResultado360Actual();
        int primeraFilaViaje = -1;
        for (ResultadoEntidad360 e : entidades) {
            if (e == null) {
                continue;
            }
            for (ResultadoViajeEntidad360 v : e.getViajes()) {
                if (v == null) {
                    continue;
                }
                int fila = m.getRowCount();
                String observacion = fecha(v.getInicio()) + " → " + fecha(v.getFin())
                        + " · velocidad mínima " + String.format(Locale.ROOT, "%.1f km/h", v.getVelocidadMinimaKmh());
                if (v.isIntervaloSinObservacion()) {
                    observacion += " · intervalo extenso sin observación";
                }
                if (v.isRevisarCompatibilidad()) {
                    observacion += " · REVISAR compatibilidad espacio-temporal";
                }
                m.addRow(new Object[]{
                        e.getEntidadVisible(), "Viaje", v.getDesde() + " → " + v.getHacia(),
                        v.getDistanciaVisible(), observacion
                });
                viajes360PorFila.put(fila, v);
                if (primeraFilaViaje < 0) {
                    primeraFilaViaje = fila;
                }
            }
        }
        if (tablaMovilidad360 != null) {
            tablaMovilidad360.clearSelection();
        }
    }

    private void cargarViajesMapa360() {
        if (tablaViajesMapa360 == null) {
            return;
        }
        DefaultTableModel m = modelo(tablaViajesMapa360);
        m.setRowCount(0);
        viajesMapa360PorFila.clear();
        // With no result the table stays empty, but the action state is still refreshed so that
        // controls depending on a selected trip follow the empty table.
        if (ultimoExplorador360 == null || ultimoExplorador360.getEntidades().isEmpty()) {
            actualizarEstadoAcciones360();
            return;
        }
        for (ResultadoEntidad360 e : entidadesResultado360Actual()) {
            if (e == null) {
                continue;
            }
            for (ResultadoViajeEntidad360 v : e.getViajes()) {
                if (v == null) {
                    continue;
                }
                int fila = m.getRowCount();
                m.addRow(new Object[]{
                        e.getEntidadVisible(), v.getDesde(), v.getHacia(),
                        v.getDistanciaVisible(), fecha(v.getInicio()), fecha(v.getFin())
                });
                viajesMapa360PorFila.put(fila, v);
            }
        }
        tablaViajesMapa360.clearSelection();
        // The label reports how many trips were loaded, or that none can be drawn.
        if (lblEstadoMapa360 != null && m.getRowCount() > 0) {
            lblEstadoMapa360.setText(m.getRowCount()
                    + " viaje(s) disponibles · seleccione uno para visualizarlo.");
        } else if (lblEstadoMapa360 != null) {
            lblEstadoMapa360.setText("No se detectaron viajes representables en el resultado actual.");
        }
        actualizarEstadoAcciones360();
    }

    /**
     * In CONJUNTO mode this returns all entities of the result. Otherwise it returns only the
     * entity chosen in the combo. An index of -1 or one beyond the list falls back to 0. The empty
     * and single-entity lists are immutable, so callers must not modify the returned list.
     */
    private List<ResultadoEntidad360> entidadesResultado360Actual() {
        if (ultimoExplorador360 == null || ultimoExplorador360.getEntidades().isEmpty()) {
            return Collections.emptyList();
        }
        if (ultimoExplorador360.getModo() == ModoExploracionEntidad360.CONJUNTO) {
            return ultimoExplorador360.getEntidades();
        }
        int indice = cmbResultado360 == null ? 0 : cmbResultado360.getSelectedIndex();
        if (indice < 0 || indice >= ultimoExplorador360.getEntidades().size()) {
            indice = 0;
        }
        return Collections.singletonList(ultimoExplorador360.getEntidades().get(indice));
    }

    private void agregarResumenRed360(DefaultTableModel m, List<ResultadoRedSocialMultisalto360> redes,
                                      boolean conjunto, int indiceBase) {
        if (m == null || redes == null || redes.isEmpty()) {
            return;
        }
        for (int i = 0; i < redes.size(); i++) {
            ResultadoRedSocialMultisalto360 red = redes.get(i);
            if (red == null) {
                continue;
            }
            // Outside CONJUNTO mode, network i belongs to entity indiceBase + i. An index outside
            // the entity list is labelled "ENTIDAD". In CONJUNTO mode every network is labelled
            // "CONJUNTO".
            int indiceEntidad = conjunto ? i : indiceBase + i;
            String entidad = conjunto ? "CONJUNTO" :
                    (indiceEntidad >= 0 && indiceEntidad < ultimoExplorador360.getEntidades().size()
                            ? ultimoExplorador360.getEntidades().get(indiceEntidad).getEntidadVisible()
                            : "ENTIDAD");
            m.addRow(new Object[]{
                    entidad, "Red social", "Nodos / vínculos",
                    red.getNodos().size() + " / " + red.getAristas().size(),
                    "Raíces: " + unirValores(red.getRaices(), 5)
            });
            m.addRow(new Object[]{
                    entidad, "Red social", "Profundidad",
                    red.getProfundidadAlcanzada() + " / " + red.getProfundidadSolicitada() + " salto(s)",
                    "Cierres de ciclo: " + red.getCierresCiclo() + (red.isTruncada() ? " · vista truncada" : "")
            });
            // At most 8 paths between roots are listed per network.
            for (int j = 0; j < Math.min(8, red.getCaminosEntreRaices().size()); j++) {
                ResultadoCaminoRedSocial360 camino = red.getCaminosEntreRaices().get(j);
                m.addRow(new Object[]{
                        entidad, "Red social", "Camino entre raíces",
                        camino.getSaltos() + " salto(s)", camino.getCaminoVisible()
                });
            }
        }
    }

    /**
     * Adds a fixed block of profile rows, then the entity's first contacts and trips. The compact
     * form keeps 5 contacts and 3 trips, the full form 20 and 15.
     */
    private void agregarPerfilExplorador360(DefaultTableModel m, ResultadoEntidad360 e, boolean compacto) {
        if (e == null) {
            return;
        }
        String entidad = e.getEntidadVisible();
        String condicion = e.isAbonadoConocido()
                ? "Abonado conocido"
                : "Entidad observada / identificador técnico";
        m.addRow(new Object[]{entidad, "Identificación", "Tipo", e.getTipo().getTextoVisible(), condicion});
        m.addRow(new Object[]{entidad, "Presencia", "Registros", e.getRegistros(),
                "GENERAL: " + e.getGeneral() + " · OTRAS FUENTES: " + e.getOtrasFuentes()});
        m.addRow(new Object[]{entidad, "Temporal", "Período observado",
                fecha(e.getPrimera()) + " — " + fecha(e.getUltima()),
                e.getDiasActivos() + " día(s) activo(s)"});
        m.addRow(new Object[]{entidad, "Temporal", "Horarios frecuentes", e.getHorariosFrecuentes(),
                "Franjas con mayor cantidad de registros de la entidad"});
        m.addRow(new Object[]{entidad, "Actividad", "LLAMADAS / SMS / GPRS / OTROS",
                e.getLlamadas() + " / " + e.getSms() + " / " + e.getGprs() + " / " + e.getOtros(), ""});
        m.addRow(new Object[]{entidad, "Relaciones", "Contactos directos", e.getRelacionesDirectas(),
                "Contactos encontrados en GENERAL y/o OTRAS FUENTES"});
        m.addRow(new Object[]{entidad, "Geografía", "Celdas / localidades / provincias",
                e.getCeldas() + " / " + e.getLocalidades() + " / " + e.getProvincias(),
                e.getCeldas() == 0 ? "Sin geografía suficiente o no aplicable" : "Presencia geográfica observada"});
        m.addRow(new Object[]{entidad, "Movilidad", "Viajes / desplazamientos relevantes", e.getViajesTotales(),
                e.isViajesTruncados() ? "Vista acotada; el total analítico se conserva" : ""});
        m.addRow(new Object[]{entidad, "Identidad técnica", "IMEI", unirValores(e.getImei(), 6), e.getImei().size() + " valor(es) observado(s)"});
        m.addRow(new Object[]{entidad, "Identidad técnica", "IMSI", unirValores(e.getImsi(), 6), e.getImsi().size() + " valor(es) observado(s)"});
        m.addRow(new Object[]{entidad, "Identidad técnica", "IP", unirValores(e.getIp(), 6),
                e.getIp().isEmpty() ? "" : "Una IP compartida/dinámica no identifica por sí sola a una persona"});
        m.addRow(new Object[]{entidad, "Fuentes", "OTRAS FUENTES relacionadas", e.getFuentesExternas(), unirValores(e.getFuentes(), 4)});

        // Contacts are taken in list order up to the cap. Shorter lists are shown whole.
        int contactos = compacto ? Math.min(5, e.getContactos().size()) : Math.min(20, e.getContactos().size());
        for (int i = 0; i < contactos; i++) {
            ResultadoContactoEntidad360 c = e.getContactos().get(i);
            m.addRow(new Object[]{
                    entidad, "Contacto", c.getVisible(), c.getRegistros(),
                    "GENERAL: " + c.getGeneral() + " · OTRAS: " + c.getOtrasFuentes()
                            + " · " + fecha(c.getPrimera()) + " — " + fecha(c.getUltima())
            });
        }

        int viajes = compacto ? Math.min(3, e.getViajes().size()) : Math.min(15, e.getViajes().size());
        for (int i = 0; i < viajes; i++) {
            ResultadoViajeEntidad360 v = e.getViajes().get(i);
            String observacion = fecha(v.getInicio()) + " → " + fecha(v.getFin())
                    + " · velocidad mínima " + String.format(Locale.ROOT, "%.1f km/h", v.getVelocidadMinimaKmh());
            if (v.isIntervaloSinObservacion()) {
                observacion += " · intervalo extenso sin observación";
            }
            if (v.isRevisarCompatibilidad()) {
                observacion += " · REVISAR compatibilidad espacio-temporal";
            }
            m.addRow(new Object[]{
                    entidad, "Viaje / desplazamiento", v.getDesde() + " → " + v.getHacia(),
                    v.getDistanciaVisible(), observacion
            });
        }
    }

    /**
     * A null list adds nothing and null comparisons are skipped. Every row of each comparison is
     * added, including the relation rows that the Relaciones tab filters on.
     */
    private void agregarComparaciones360(DefaultTableModel m, List<ResultadoComparacionEntidades360> comparaciones) {
        if (m == null || comparaciones == null) {
            return;
        }
        for (ResultadoComparacionEntidades360 c : comparaciones) {
            if (c == null) {
                continue;
            }
            for (Object[] fila : construirFilasComparacion360(c)) {
                m.addRow(fila);
            }
        }
    }
}
