package Controladores;
import Herramientas.ContextoPosicionesManualesRed;
import Herramientas.ContextoVisualRedRelacional;
import Herramientas.GeneradorGraficosAnalisis;
import Modelo.Analisis.ConfiguracionRedRelacionalVisual;
import Modelo.Analisis.RedRelacionalIntegradaVisual;
import Modelo.Analisis.ResultadoAnalisisBase;
import Modelo.Analisis.ResultadoAnalisisUnificado;
import Modelo.Analisis.ResultadoContactoEntidadAnalitica;
import Modelo.Analisis.ResultadoContactoPorAbonadoAnalitico;
import Modelo.Analisis.ResultadoContactoUnificado;
import Modelo.Analisis.ResultadoNexoAnalitico;
import Modelo.Analisis.ResultadoNexoMultirrelacionalUnificado;
import Modelo.Analisis.ResultadoPerfilEntidadUnificado;
import Modelo.Analisis.ResultadoRedMultirrelacionalUnificada;
import Modelo.Analisis.ResultadoRelacionDirectaAnalitica;
import Modelo.Analisis.ResultadoRelacionDirectaUnificada;
import Modelo.Analisis.ResultadoRelacionalUnificado;
import Servicios.ServicioAdaptadorRedRelacionalUnificadaVisual;
import Servicios.ServicioRedRelacionalIntegradaVisual;
import VeldaVik.view.HistorialPosicionesRedRelacionalVisual;
import VeldaVik.view.SincronizadorSeleccionRedRelacional;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

public class ControladorAnalisis {
    
    private final JLabel lblRedRelaciones;
    private JLabel lblEstadoRedRelacionalVisual;
    private RedRelacionalIntegradaVisual redVisibleRelacionalVisual;
    private String estadoBaseRedRelacionalVisual = "";
    private String estadoRutaRedRelacionalVisual = "";
    /**
     * Insertion order is kept, so the snapshot sent to the renderer lists nodes in the order they
     * were first placed.
     */
    private final java.util.Map<String, java.awt.Point> posicionesManualesRedRelacionalVisual = new java.util.LinkedHashMap<>();
    private final java.util.LinkedHashSet<String> nodosBloqueadosRedRelacionalVisual = new java.util.LinkedHashSet<>();
    private final HistorialPosicionesRedRelacionalVisual historialPosicionesRedRelacionalVisual = new HistorialPosicionesRedRelacionalVisual(30);
    private Object fuentePosicionesManualesRedRelacionalVisual;
    private double escalaEntidadesRedRelacionalVisual = 1d;
    private int varianteDistribucionRedRelacionalVisual = 0;
    private String claveNodoRedRelacionalSeleccionado;
    private final SincronizadorSeleccionRedRelacional
            sincronizadorSeleccionRedRelacional;
    private final JTable tablaContactos;
    private final JTable tablaRelacionesDirectas;
    private final JTable tablaContactosComunes;
    private final JTable tablaContactosExclusivos;
    private final JTable tablaNexos;
    
    private ResultadoAnalisisUnificado ultimoResultadoUnificado;
    
    // Estado asíncrono de la red relacional visual.
    private javax.swing.SwingWorker<ResultadoRenderRedVisual, Void>
            tareaRedRelacionalVisual;
    private long revisionRedRelacionalVisual;
    /**
     * The cached full network belongs only to this source object. It is compared by identity
     * before reuse.
     */
    private Object fuenteCacheRedRelacionalVisual;
    private RedRelacionalIntegradaVisual cacheRedRelacionalVisualCompleta;

    /**
     * All five tables and the matrix are emptied first. A null result then leaves the view empty
     * rather than showing the previous analysis.
     */
    private void cargarRelacionesUnificadas(
            ResultadoAnalisisUnificado resultado) {
        modelo(tablaContactos).setRowCount(0);
        modelo(tablaRelacionesDirectas).setRowCount(0);
        modelo(tablaContactosComunes).setRowCount(0);
        modelo(tablaContactosExclusivos).setRowCount(0);
        modelo(tablaNexos).setRowCount(0);
        limpiarMatriz();
        
        // This placeholder stays only when there is no multirelational network. Otherwise
        // actualizarRedRelacionalUnificada replaces it once its render finishes.
        if (lblRedRelaciones != null) {    
            lblRedRelaciones.setIcon(null);
            lblRedRelaciones.setText(
                    "Sin red multirrelacional aplicable para "
                            + "la selección actual.");
        }
        
        if (resultado == null) {
            return;
        }
        
        ResultadoRelacionalUnificado rel =
                resultado.getRelacional();
        if (rel != null) {
            cargarTablaContactosUnificada(rel);
            
            DefaultTableModel directas =
                    modelo(tablaRelacionesDirectas);
            for (ResultadoRelacionDirectaUnificada relacion
                    : rel.getRelacionesDirectas()) {
                directas.addRow(new Object[]{
                        relacion.getEntidadA(),
                        relacion.getEntidadB(),
                        relacion.getRegistros(),
                        fecha(relacion.getPrimera()),
                        fecha(relacion.getUltima())
                });
            }
            
            DefaultTableModel comunes =
                    modelo(tablaContactosComunes);
            for (ResultadoContactoUnificado contacto
                    : rel.getContactosComunes()) {
                comunes.addRow(new Object[]{
                        contacto.getContactoVisible(),
                        String.join(", ",
                                contacto.getAbonadosVisibles()),
                        contacto.getCantidadAbonados(),
                        contacto.getRegistros(),
                        contacto.getLlamadas(),
                        contacto.getSms(),
                        fecha(contacto.getPrimera()),
                        fecha(contacto.getUltima())
                });
            }
            
            DefaultTableModel exclusivos =
                    modelo(tablaContactosExclusivos);
            for (ResultadoContactoUnificado contacto
                    : rel.getContactosExclusivos()) {
                // An exclusive contact has at most one relevant subscriber here. The first visible
                // subscriber is used, or "—" when the list is empty.
                String abonado =
                        contacto.getAbonadosVisibles().isEmpty()
                                ? "—"
                                : contacto.getAbonadosVisibles()
                                .get(0);
                exclusivos.addRow(new Object[]{
                        abonado,
                        contacto.getContactoVisible(),
                        contacto.getRegistros(),
                        contacto.getLlamadas(),
                        contacto.getSms(),
                        fecha(contacto.getPrimera()),
                        fecha(contacto.getUltima())
                });
            }
        }
        
        ResultadoRedMultirrelacionalUnificada red =
                resultado.getRedMultirrelacional();
        if (red != null) {
            DefaultTableModel nexos =
                    modelo(tablaNexos);
            for (ResultadoNexoMultirrelacionalUnificado nexo
                    : red.getNexos()) {
                nexos.addRow(new Object[]{
                        nexo.getEntidadA(),
                        nexo.getEntidadB(),
                        nexo.getDirectas(),
                        nexo.getContactosComunes(),
                        nexo.getCeldasComunes(),
                        resultado.getActividadTemporalCruzada() != null
                                && resultado
                                .getActividadTemporalCruzada()
                                .isCoincidenciasEntreEntidadesCalculadas()
                                ? nexo.getCoincidenciasTemporales()
                                : "—",
                        nexo.getCoincidenciasEspacioTemporales(),
                        nexo.getSucesiones()
                });
            }
            
            actualizarMatrizRelacionalUnificada(red.getMatriz());
            actualizarRedRelacionalUnificada(resultado);
            tablaNexos.setToolTipText(
                    "Celdas comunes = celdas históricas únicas "
                            + "con actividad de ambas entidades; "
                            + "Coinc. temporales = episodios de "
                            + "actividad entre dos entidades dentro "
                            + "de la ventana, sin geografía; Coinc. "
                            + "espacio-temp. = episodios con "
                            + "compatibilidad geográfica y temporal. "
                            + "Ver referencias muestra el fundamento "
                            + "exacto de los indicadores disponibles, "
                            + "no todo el universo del par.");
        }
    }
    
    private void actualizarRedRelacionalUnificada(
            ResultadoAnalisisUnificado resultado) {
        if (lblRedRelaciones == null) {
            return;
        }
        
        // Cada disposición manual pertenece a un resultado concreto;
        // se reinicia al cambiar de resultado.
        if (resultado != fuentePosicionesManualesRedRelacionalVisual) {
            posicionesManualesRedRelacionalVisual.clear();
            historialPosicionesRedRelacionalVisual.limpiar();
            nodosBloqueadosRedRelacionalVisual.clear();
            varianteDistribucionRedRelacionalVisual = 0;
            actualizarBloqueosEnVisorRedRelacional();
            fuentePosicionesManualesRedRelacionalVisual =
                    resultado;
        }
        
        ResultadoRedMultirrelacionalUnificada red =
                resultado == null
                        ? null
                        : resultado.getRedMultirrelacional();
        // With no result, no network or a network without results, any pending render is stopped
        // and the selection key is cleared. The table selections are cleared too, so nothing still
        // points at nodes that are gone.
        if (resultado == null
                || red == null
                || !red.tieneResultados()) {
            cancelarRenderRedRelacional();
            redVisibleRelacionalVisual = null;
            estadoBaseRedRelacionalVisual =
                    "Sin red calculada.";
            estadoRutaRedRelacionalVisual = "";
            claveNodoRedRelacionalSeleccionado = null;
            lblRedRelaciones.setIcon(null);
            lblRedRelaciones.setText(
                    "Sin red relacional aplicable para la "
                            + "selección actual.");
            if (lblEstadoRedRelacionalVisual != null) {
                lblEstadoRedRelacionalVisual
                        .setText(estadoBaseRedRelacionalVisual);
            }
            sincronizadorSeleccionRedRelacional.limpiar(
                    tablaRelacionesDirectas,
                    tablaContactosComunes,
                    tablaContactosExclusivos,
                    tablaNexos);
            return;
        }

        final ConfiguracionRedRelacionalVisual configuracion =
                configuracionRedVisualActual();
        final int ancho = anchoBaseRedRelacional();
        final int alto = altoBaseRedRelacional();
        // Each render request gets a new revision number. done() compares it with the field, so
        // only the most recent request may touch the label, the cache or the status text. A
        // slower, older worker that finishes later is dropped.
        final long revision = ++revisionRedRelacionalVisual;

        // The full network is reused only when the cache was built from this exact result object
        // (identity, not equals). Otherwise the worker rebuilds it from the result.
        final RedRelacionalIntegradaVisual cacheDisponible =
                resultado == fuenteCacheRedRelacionalVisual
                        ? cacheRedRelacionalVisualCompleta
                        : null;
        // The manual positions are copied into a new map, and each Point is copied too. The
        // background thread then works on a fixed snapshot while the user keeps dragging nodes on
        // the event thread. Entries with a null key or null point are left out of the copy.
        final java.util.Map<String, java.awt.Point>
                posicionesManualesSnapshot =
                new java.util.LinkedHashMap<>();
        for (java.util.Map.Entry<String, java.awt.Point> e
                : posicionesManualesRedRelacionalVisual
                .entrySet()) {
            if (e.getKey() == null || e.getValue() == null) {
                continue;
            }
            posicionesManualesSnapshot.put(
                    e.getKey(),
                    new java.awt.Point(e.getValue()));
        }
        // Scale and layout variant are read here, on the event thread, for the same reason. The
        // worker must not read fields that can change while it runs.
        final double escalaEntidadesSnapshot =
                escalaEntidadesRedRelacionalVisual;
        final int varianteDistribucionSnapshot =
                varianteDistribucionRedRelacionalVisual;
        // A worker that is still running is cancelled with interruption before the new one starts.
        // The revision check in done() still covers a worker that finishes anyway.
        if (tareaRedRelacionalVisual != null
                && !tareaRedRelacionalVisual.isDone()) {
            tareaRedRelacionalVisual.cancel(true);
        }
        if (lblEstadoRedRelacionalVisual != null) {
            lblEstadoRedRelacionalVisual
                    .setText("Actualizando red...");
        }

        tareaRedRelacionalVisual =
                new javax.swing.SwingWorker<
                        ResultadoRenderRedVisual, Void>() {
                    @Override
                    protected ResultadoRenderRedVisual
                    doInBackground() {
                        RedRelacionalIntegradaVisual completa =
                                cacheDisponible;
                        if (completa == null) {
                            completa =
                                    new ServicioAdaptadorRedRelacionalUnificadaVisual()
                                            .construir(
                                                    resultado);
                        }
                        // Cancellation is checked after each costly step: building, filtering and
                        // rendering. A cancelled worker returns null, and done() ignores it.
                        if (isCancelled()) {
                            return null;
                        }

                        ServicioRedRelacionalIntegradaVisual servicioFiltro =
                                new ServicioRedRelacionalIntegradaVisual();
                        RedRelacionalIntegradaVisual visible =
                                servicioFiltro.filtrar(
                                        completa,
                                        configuracion);
                        if (isCancelled()) {
                            return null;
                        }

                        // Both contexts are set just before the graph is generated and cleared in
                        // the finally block. If rendering throws, the positions, scale and variant
                        // of this request are still cleared and cannot carry into a later render.
                        ContextoPosicionesManualesRed
                                .establecer(
                                        posicionesManualesSnapshot);
                        ContextoVisualRedRelacional
                                .establecer(
                                        escalaEntidadesSnapshot,
                                        varianteDistribucionSnapshot);
                        GeneradorGraficosAnalisis
                                .RenderRedRelacionalInteractiva
                                grafico;
                        try {
                            grafico =
                                    GeneradorGraficosAnalisis
                                            .generarRedRelacionalInteractiva(
                                                    completa,
                                                    configuracion,
                                                    ancho,
                                                    alto);
                        } finally {
                            ContextoVisualRedRelacional.limpiar();
                            ContextoPosicionesManualesRed.limpiar();
                        }
                        if (isCancelled()) {
                            return null;
                        }

                        int bidireccionales =
                                completa.getCantidadHojasBidireccionales();
                        // Nodes and relations are counted on the filtered network, while leaves
                        // are counted on the full network. The scale is shown as a percentage, for
                        // example 1.25 shows as "125 %".
                        String estado =
                                visible.getNodos().size()
                                        + " nodos visibles · "
                                        + visible.getAristas().size()
                                        + " relaciones visibles · "
                                        + completa.getCantidadHojas()
                                        + " hojas ("
                                        + bidireccionales
                                        + " bidireccionales) "
                                        + "en la red completa · tamaño "
                                        + "entidades "
                                        + Math.round(
                                        escalaEntidadesSnapshot
                                                * 100d)
                                        + " %.";
                        String tooltip =
                                "Red integrada del universo analizado: "
                                        + "entidades seleccionadas, "
                                        + "contactos, comunicaciones "
                                        + "directas y nexos "
                                        + "multirrelacionales. "
                                        + "Las flechas de LLAMADAS/SMS "
                                        + "conservan cada sentido por "
                                        + "separado cuando el registro "
                                        + "lo permite. Pase el mouse "
                                        + "sobre un nodo o relación para "
                                        + "ver su detalle; clic para "
                                        + "seleccionar. Se mantienen "
                                        + "movimiento manual, selección "
                                        + "múltiple, caminos relacionales, "
                                        + "tramos, bloqueo, alineación, "
                                        + "distribución, deshacer/rehacer, "
                                        + "guardar/cargar disposición y "
                                        + "exportación. Entidad hoja = "
                                        + "grado 1 dentro del universo "
                                        + "representado, "
                                        + "independientemente del sentido.";

                        // When the generator returns no graph, the icon is null and the node and
                        // edge region lists are empty, never null.
                        return new ResultadoRenderRedVisual(
                                resultado,
                                completa,
                                visible,
                                grafico == null
                                        ? null
                                        : grafico.getIcono(),
                                grafico == null
                                        ? Collections
                                        .emptyList()
                                        : grafico
                                        .getRegionesNodos(),
                                grafico == null
                                        ? Collections
                                        .emptyList()
                                        : grafico
                                        .getRegionesAristas(),
                                estado,
                                tooltip);
                    }

                    @Override
                    protected void done() {
                        // done() runs on the Swing event thread. A result is applied only if no
                        // newer request was started since this one and the task was not cancelled.
                        // Otherwise an outdated image could replace a newer one.
                        if (revision
                                != revisionRedRelacionalVisual
                                || isCancelled()) {
                            return;
                        }
                        try {
                            ResultadoRenderRedVisual render =
                                    get();
                            if (render == null) {
                                return;
                            }
                            // The cache is updated only from a render accepted as current. The
                            // next request for the same result can then skip the build step.
                            fuenteCacheRedRelacionalVisual =
                                    render.fuenteResultado;
                            cacheRedRelacionalVisualCompleta =
                                    render.redCompleta;
                            aplicarRenderRedRelacional(render);
                        } catch (Exception ex) {
                            if (revision
                                    != revisionRedRelacionalVisual) {
                                return;
                            }
                            if (lblEstadoRedRelacionalVisual
                                    != null) {
                                lblEstadoRedRelacionalVisual
                                        .setText(
                                                "No se pudo actualizar la "
                                                        + "vista de red.");
                            }
                        }
                    }
                };
        tareaRedRelacionalVisual.execute();
    }

    /**
     * The table lists all common and exclusive contacts first, sorted by contactosTodosUnificados.
     * After them come the direct relations left after duplicate removal. The last column is always
     * "—" for these rows.
     */
    private void cargarTablaContactosUnificada(
            ResultadoRelacionalUnificado relacional) {
        DefaultTableModel modelo = modelo(tablaContactos);
        modelo.setRowCount(0);

        List<ResultadoContactoUnificado> contactosExternos =
                contactosTodosUnificados(relacional);
        for (ResultadoContactoUnificado contacto
                : contactosExternos) {
            String abonados =
                    contacto.getAbonadosVisibles().isEmpty()
                            ? "—"
                            : String.join(
                            ", ",
                            contacto
                                    .getAbonadosVisibles());
            modelo.addRow(new Object[]{
                    abonados,
                    contacto.getContactoVisible(),
                    contacto.getClasificacion()
                            == ResultadoContactoUnificado
                            .Clasificacion.COMUN
                            ? "Común"
                            : "Exclusivo",
                    contacto.getRegistros(),
                    contacto.getLlamadas(),
                    contacto.getSms(),
                    fecha(contacto.getPrimera()),
                    fecha(contacto.getUltima()),
                    "—"
            });
        }
        // This reads the field ultimoResultadoUnificado, not a parameter. The field must already
        // hold the result whose relational section is being loaded.
        for (ResultadoRelacionDirectaUnificada relacion
                : relacionesSuplementariasTodosContactos(
                ultimoResultadoUnificado,
                relacional)) {
            boolean conocidoA =
                    esPerfilConocidoEfectivo(
                            ultimoResultadoUnificado,
                            relacion.getClaveA());
            boolean conocidoB =
                    esPerfilConocidoEfectivo(
                            ultimoResultadoUnificado,
                            relacion.getClaveB());

            String entidad = relacion.getEntidadA();
            String contacto = relacion.getEntidadB();
            // Rows are oriented so a known subscriber sits in the entity column. For example, if A
            // is unknown and B is known, B becomes the entity and A the contact. In every other
            // case the original order is kept.
            if (!conocidoA && conocidoB) {
                entidad = relacion.getEntidadB();
                contacto = relacion.getEntidadA();
            }
            // Both known gives "Directa entre abonados", neither known gives "Relación observada",
            // and exactly one known gives "Contacto observado".
            String condicion;
            if (conocidoA && conocidoB) {
                condicion = "Directa entre abonados";
            } else if (!conocidoA && !conocidoB) {
                condicion = "Relación observada";
            } else {
                condicion = "Contacto observado";
            }

            modelo.addRow(new Object[]{
                    entidad,
                    contacto,
                    condicion,
                    relacion.getRegistros(),
                    relacion.getLlamadas(),
                    relacion.getSms(),
                    fecha(relacion.getPrimera()),
                    fecha(relacion.getUltima()),
                    "—"
            });
        }
        tablaContactos.setToolTipText(
                "Todos los contactos y relaciones directas "
                        + "del universo efectivo. Común/Exclusivo "
                        + "clasifica contrapartes externas "
                        + "respecto de los abonados conocidos; "
                        + "Directa entre abonados identifica "
                        + "pares conocidos; Relación observada "
                        + "permite conservar vínculos existentes "
                        + "aun cuando provengan sólo de OTRAS "
                        + "FUENTES. No se recalcula al abrir "
                        + "esta vista.");
    }

    /**
     * Returns the direct relations to append to the contacts table. Keys are trimmed and
     * upper-cased with Locale.ROOT on both sides so the matching does not depend on case or
     * spaces. A null or empty relational section gives an empty list.
     */
    private List<ResultadoRelacionDirectaUnificada>
    relacionesSuplementariasTodosContactos(
            ResultadoAnalisisUnificado resultado,
            ResultadoRelacionalUnificado relacional) {
        if (relacional == null
                || relacional.getRelacionesDirectas()
                .isEmpty()) {
            return Collections.emptyList();
        }

        java.util.LinkedHashSet<String>
                contactosExternos = new java.util.LinkedHashSet<>();
        for (ResultadoContactoUnificado contacto
                : contactosTodosUnificados(relacional)) {
            if (contacto != null
                    && contacto.getClaveContacto() != null) {
                contactosExternos.add(
                        contacto.getClaveContacto()
                                .trim()
                                .toUpperCase(
                                        java.util.Locale.ROOT));
            }
        }

        List<ResultadoRelacionDirectaUnificada> salida =
                new java.util.ArrayList<>();
        for (ResultadoRelacionDirectaUnificada relacion
                : relacional.getRelacionesDirectas()) {
            if (relacion == null) {
                continue;
            }
            // A null key becomes "", which esPerfilConocidoEfectivo always treats as not known.
            String claveA =
                    relacion.getClaveA() == null
                            ? ""
                            : relacion.getClaveA()
                            .trim()
                            .toUpperCase(
                                    java.util.Locale.ROOT);
            String claveB =
                    relacion.getClaveB() == null
                            ? ""
                            : relacion.getClaveB()
                            .trim()
                            .toUpperCase(
                                    java.util.Locale.ROOT);
            boolean conocidoA =
                    esPerfilConocidoEfectivo(
                            resultado, claveA);
            boolean conocidoB =
                    esPerfilConocidoEfectivo(
                            resultado, claveB);

            // Si el par conocido-externo ya aparece como fila de contacto,
            // se omite para no duplicar el mismo vínculo. Los pares de dos
            // conocidos o de dos desconocidos se conservan siempre.
            if (conocidoA ^ conocidoB) {
                // Exactly one side is known here, so the other side is the external party. Only
                // that key is looked up among the contact keys.
                String externa = conocidoA ? claveB : claveA;
                if (contactosExternos.contains(externa)) {
                    continue;
                }
            }
            salida.add(relacion);
        }
        return salida;
    }

    /**
     * True only when some profile marked as a known subscriber has the same key after trimming and
     * upper-casing. Null or blank input, a null result and a null synthesis all give false. Null
     * profiles are skipped.
     */
    private boolean esPerfilConocidoEfectivo(
            ResultadoAnalisisUnificado resultado,
            String clave) {
        if (resultado == null || resultado.getSintesis() == null
                || clave == null || clave.trim().isEmpty()) {
            return false;
        }
        String buscada = clave.trim().toUpperCase(
                java.util.Locale.ROOT);
        for (ResultadoPerfilEntidadUnificado perfil
                : resultado.getSintesis().getPerfiles()) {
            if (perfil == null || !perfil.isAbonadoConocido()) {
                continue;
            }
            String actual = perfil.getClaveEntidad() == null
                    ? ""
                    : perfil.getClaveEntidad()
                    .trim()
                    .toUpperCase(java.util.Locale.ROOT);
            if (buscada.equals(actual)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Merges common and exclusive contacts into one new list. Sorting is by record count, highest
     * first, then by visible name ignoring case. For example, 12 records comes before 5, and on a
     * tie "ana" comes before "Beto". A null section gives an empty list.
     */
    private List<ResultadoContactoUnificado> contactosTodosUnificados(
            ResultadoRelacionalUnificado relacional) {
        if (relacional == null) {
            return Collections.emptyList();
        }
        List<ResultadoContactoUnificado> contactos =
                new java.util.ArrayList<>();
        contactos.addAll(relacional.getContactosComunes());
        contactos.addAll(relacional.getContactosExclusivos());
        contactos.sort(Comparator
                .comparingLong(
                        ResultadoContactoUnificado
                                ::getRegistros)
                .reversed()
                .thenComparing(
                        ResultadoContactoUnificado
                                ::getContactoVisible,
                        String.CASE_INSENSITIVE_ORDER));
        return contactos;
    }

    /**
     * This is the non-unified variant. A null result or a missing relational section leaves the
     * table empty.
     */
    private void cargarTablaContactos(ResultadoAnalisisBase resultado) {
        DefaultTableModel modelo = modelo(tablaContactos);
        modelo.setRowCount(0);
        if (resultado == null || resultado.getRelacional() == null) {
            return;
        }
        for (ResultadoContactoPorAbonadoAnalitico contacto
                : resultado.getRelacional()
                .getContactosPorAbonado()) {
            modelo.addRow(new Object[]{
                    contacto.getEntidadVisible(),
                    contacto.getContraparteVisible(),
                    contacto.getClasificacion()
                            .getTextoVisible(),
                    contacto.getEventos(),
                    contacto.getLlamadas(),
                    contacto.getSms(),
                    fecha(contacto.getPrimera()),
                    fecha(contacto.getUltima()),
                    contacto.getDiasActivos()
            });
        }
    }

    /**
     * There is no null check here. The result and its relational section must be non-null.
     */
    private void cargarTablaRelacionesDirectas(ResultadoAnalisisBase resultado) {
        DefaultTableModel modelo = modelo(tablaRelacionesDirectas);
        modelo.setRowCount(0);
        for (ResultadoRelacionDirectaAnalitica relacion
                : resultado.getRelacional()
                .getRelacionesDirectas()) {
            modelo.addRow(new Object[]{
                    relacion.getEntidadA(),
                    relacion.getEntidadB(),
                    relacion.getEventos(),
                    relacion.getLlamadas(),
                    relacion.getSms(),
                    fecha(relacion.getPrimera()),
                    fecha(relacion.getUltima())
            });
        }
    }

    /**
     * There is no null check here. The result and its relational section must be non-null.
     */
    private void cargarTablaContactosComunes(ResultadoAnalisisBase resultado) {
        DefaultTableModel modelo = modelo(tablaContactosComunes);
        modelo.setRowCount(0);
        for (ResultadoContactoEntidadAnalitica contacto
                : resultado.getRelacional()
                .getContactosComunes()) {
            modelo.addRow(new Object[]{
                    contacto.getNumeroMostrado(),
                    contacto.getEntidadesVisible(),
                    contacto.getCantidadEntidades(),
                    contacto.getEventos(),
                    contacto.getLlamadas(),
                    contacto.getSms(),
                    fecha(contacto.getPrimera()),
                    fecha(contacto.getUltima())
            });
        }
    }

    /**
     * There is no null check here. The result and its relational section must be non-null.
     */
    private void cargarTablaContactosExclusivos(ResultadoAnalisisBase resultado) {
        DefaultTableModel modelo = modelo(tablaContactosExclusivos);
        modelo.setRowCount(0);
        for (ResultadoContactoEntidadAnalitica contacto
                : resultado.getRelacional()
                .getContactosExclusivos()) {
            modelo.addRow(new Object[]{
                    contacto.getEntidadExclusivaVisible(),
                    contacto.getNumeroMostrado(),
                    contacto.getEventos(),
                    contacto.getLlamadas(),
                    contacto.getSms(),
                    fecha(contacto.getPrimera()),
                    fecha(contacto.getUltima())
            });
        }
    }

    /**
     * There is no null check here. The result and its relational section must be non-null. The
     * last three counts may be null and pass through valorNullable before display.
     */
    private void cargarTablaNexos(ResultadoAnalisisBase resultado) {
        DefaultTableModel modelo = modelo(tablaNexos);
        modelo.setRowCount(0);
        for (ResultadoNexoAnalitico nexo
                : resultado.getRelacional().getNexos()) {
            modelo.addRow(new Object[]{
                    nexo.getEntidadA(),
                    nexo.getEntidadB(),
                    nexo.getComunicacionesDirectas(),
                    nexo.getContactosComunes(),
                    nexo.getCeldasComunes(),
                    valorNullable(nexo.getCoincidenciasTemporales()),
                    valorNullable(nexo.getCoincidenciasEspacioTemporales()),
                    valorNullable(nexo.getSucesiones())
            });
        }
    }

    /**
     * The result must be non-null. Its relational section is passed on as returned.
     */
    private void cargarMatrizRelacional(ResultadoAnalisisBase resultado) {
        actualizarMatrizRelacional(resultado.getRelacional());
    }
}
