/*
 * Builds a time index over coverage polygons and decides which polygon ids are visible for the
 * current mode and moment. reconstruir splits the polygons into dated entries and undated ones,
 * groups dated ones into events, and merges their second-precision keys with external moment keys
 * into sorted arrays. Navigation methods move a position over either the distinct moments or, in
 * EVENTO_INDIVIDUAL mode, a combined order of events and external moments, and write the position
 * and moment into the shared EstadoTemporalMapa. obtenerIdsVisiblesTemporalmente and
 * describirRangoActual then read that state. Until reconstruir runs, every index is empty and
 * navigation yields no moment.
 */
package Vista_Previa.controller;

import Herramientas.NormalizadorFechaHora;

import Modelo.ContextoEventoKMZ;

import Vista_Previa.model.EstadoTemporalMapa;
import Vista_Previa.model.ModoTemporalMapa;
import Vista_Previa.model.PoligonoCoberturaVP;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Motor temporal puro de VISTA PREVIA.
 *
 * Reglas:
 * - trabaja solo con modelos/datos ya normalizados;
 * - usa índices temporales internos, sin depender de Swing;
 * - decide qué geometrías son visibles según modo, momento y opciones;
 * - no maneja BD y no conoce detalles de Google Maps.
 */
public final class ControladorTemporalMapa {

    /**
     * Shared state for mode, moment, position, counts and window; getEstado hands out this same
     * instance, so callers see every change made here.
     */
    private final EstadoTemporalMapa estado;
    /**
     * After reconstruir this list is sorted by date, then by unique key; the visibility loops
     * depend on that order to stop at the first entry after the moment.
     */
    private final List<EntradaTemporal> entradasConFecha;
    /**
     * Polygons whose start could not be parsed; they ignore the moment and are added only when the
     * show-undated flag is set.
     */
    private final List<PoligonoCoberturaVP> entradasSinFecha;
    /**
     * One entry per event key, sorted by date then key; element n-1 is what a positive reference n
     * in ordenEventosCombinados points to.
     */
    private final List<EventoTemporal> eventosTemporales;
    /**
     * Positive external keys, ascending and without duplicates, as left by
     * normalizarClavesExternas.
     */
    private long[] clavesMomentosExternos;
    /**
     * Union of dated-entry keys and external keys; these are the positions in every mode except
     * EVENTO_INDIVIDUAL.
     */
    private long[] clavesMomentosUnicos;
    /**
     * Merged order of events and external moments: a value n > 0 means eventosTemporales[n-1], a
     * value -m means clavesMomentosExternos[m-1]; zero never appears.
     */
    private int[] ordenEventosCombinados;

    public ControladorTemporalMapa() {
        this.estado = new EstadoTemporalMapa();
        this.entradasConFecha = new ArrayList<>();
        this.entradasSinFecha = new ArrayList<>();
        this.eventosTemporales = new ArrayList<>();
        this.clavesMomentosExternos = new long[0];
        this.clavesMomentosUnicos = new long[0];
        this.ordenEventosCombinados = new int[0];
    }

    public EstadoTemporalMapa getEstado() {
        return estado;
    }

    public void reconstruir(Collection<PoligonoCoberturaVP> poligonos) {
        // Rebuilds with no external moments, so positions come only from the polygons.
        reconstruir(poligonos, Collections.<LocalDateTime>emptyList());
    }

    /**
     * Recibe momentos externos como fechas normales y los convierte en claves numéricas.
     * Ver {@link #reconstruir(Collection, long[])}.
     */
    public void reconstruir(Collection<PoligonoCoberturaVP> poligonos,
                            Collection<LocalDateTime> momentosExternos) {
        // Null moments are dropped and the rest become sorted, de-duplicated keys.
        long[] claves = compactarMomentosExternos(momentosExternos);
        reconstruir(poligonos, claves);
    }

    /**
     * Reconstruye la cronología temporal usando claves numéricas precalculadas.
     *
     * @param poligonos geometrías combinadas
     * @param clavesExternas momentos externos representados como yyyyMMddHHmmss;
     *                       valores <= 0 se ignoran
     */
    public void reconstruir(Collection<PoligonoCoberturaVP> poligonos,
                            long[] clavesExternas) {
        // Read before anything is cleared so a moment the user had selected can survive the
        // rebuild if it still lies in the new range.
        LocalDateTime momentoAnterior = estado.getMomentoActual();

        entradasConFecha.clear();
        entradasSinFecha.clear();
        eventosTemporales.clear();
        // The caller's array is copied, then non-positive keys and duplicates are removed, so
        // later changes to that array do not reach this index.
        clavesMomentosExternos = normalizarClavesExternas(clavesExternas);
        clavesMomentosUnicos = new long[0];
        ordenEventosCombinados = new int[0];

        Map<String, EventoTemporal> porEvento = new LinkedHashMap<>();

        if (poligonos != null) {
            for (PoligonoCoberturaVP poligono : poligonos) {
                if (poligono == null) {
                    continue;
                }

                // A null result sends the polygon to the undated list and keeps it out of every
                // event.
                LocalDateTime fecha = parsearFechaHora(poligono.getInicio());
                if (fecha == null) {
                    entradasSinFecha.add(poligono);
                    continue;
                }

                EntradaTemporal entrada = new EntradaTemporal(poligono, fecha);
                entradasConFecha.add(entrada);

                // Polygons with the same event key share one EventoTemporal, whose date is that of
                // the first such polygon met, even if later ones carry other dates.
                String claveEvento = construirClaveEvento(poligono);
                EventoTemporal evento = porEvento.get(claveEvento);
                if (evento == null) {
                    evento = new EventoTemporal(claveEvento, fecha, false);
                    porEvento.put(claveEvento, evento);
                }
                evento.agregar(poligono);
            }
        }

        // Date then unique key gives a fixed order for equal dates; the early breaks in the
        // visibility methods and the tie-break in agregarUltimoMovimientoPorAbonado rely on it.
        entradasConFecha.sort(Comparator
            .<EntradaTemporal, LocalDateTime>comparing(EntradaTemporal::getFecha)
            .thenComparing(e -> e.getPoligono().getClaveUnica()));

        eventosTemporales.addAll(porEvento.values());
        // The two-pointer merge in construirOrdenEventosCombinados assumes the events are
        // ascending by date.
        eventosTemporales.sort(Comparator
            .comparing(EventoTemporal::getFecha)
            .thenComparing(EventoTemporal::getClave));

        // Order matters: the general keys need the sorted entries, and the combined order needs
        // both the sorted events and the normalized external keys set above.
        long[] clavesGeneralUnicas = construirClavesGeneralUnicas();
        clavesMomentosUnicos = fusionarUnicosOrdenados(clavesGeneralUnicas, clavesMomentosExternos);
        ordenEventosCombinados = construirOrdenEventosCombinados();

        // The dated count includes external moments even though they bring no polygon.
        estado.setCantidadConFecha(entradasConFecha.size() + clavesMomentosExternos.length);
        estado.setCantidadSinFecha(entradasSinFecha.size());

        // With no dated polygons and no external moments the range, moment and position are all
        // cleared.
        if (clavesMomentosUnicos.length == 0) {
            estado.setFechaMinima(null);
            estado.setFechaMaxima(null);
            estado.setMomentoActual(null);
            estado.setPosicionActual(0);
            estado.setCantidadPosiciones(0);
            return;
        }

        // The array is ascending, so its ends are the extremes; keys hold whole seconds, so a
        // start at 10:00:00.5 gives a minimum of 10:00:00.
        LocalDateTime minima = desdeClaveTemporal(clavesMomentosUnicos[0]);
        LocalDateTime maxima = desdeClaveTemporal(clavesMomentosUnicos[clavesMomentosUnicos.length - 1]);
        estado.setFechaMinima(minima);
        estado.setFechaMaxima(maxima);

        // Example: a previous moment of 12:00 in a new range 08:00 to 18:00 is kept; 19:00 or null
        // falls back to the minimum.
        if (momentoAnterior == null || momentoAnterior.isBefore(minima) || momentoAnterior.isAfter(maxima)) {
            estado.setMomentoActual(minima);
        } else {
            estado.setMomentoActual(momentoAnterior);
        }
        // Aligns the position to the chosen moment; in EVENTO_INDIVIDUAL this also moves the
        // moment onto an event time.
        recalcularPosicionActualDesdeMomento();
    }

    public void setModo(ModoTemporalMapa modo) {
        estado.setModo(modo);
        // Positions mean different things per mode, so the position and count must be recomputed
        // for the new mode.
        recalcularPosicionActualDesdeMomento();
    }

    public void setDuracionVentana(Duration duracion) {
        // No recalculation is needed; the window only affects filtering and the range text.
        estado.setDuracionVentana(duracion);
    }

    public void setMostrarEventosSinFecha(boolean mostrar) {
        estado.setMostrarEventosSinFecha(mostrar);
    }

    public int getCantidadPosiciones() {
        // Here each event and each external moment is one position, even when several share the
        // same second; other modes count distinct seconds.
        if (estado.getModo() == ModoTemporalMapa.EVENTO_INDIVIDUAL) {
            return ordenEventosCombinados.length;
        }
        return clavesMomentosUnicos.length;
    }

    public int getPosicionActual() {
        return estado.getPosicionActual();
    }

    /**
     * Out-of-range requests are clamped: with 5 positions, -1 goes to 0 and 9 goes to 4. With no
     * positions the moment is cleared.
     */
    public void irAPosicion(int posicion) {
        int cantidad = getCantidadPosiciones();
        if (cantidad <= 0) {
            estado.setPosicionActual(0);
            estado.setMomentoActual(null);
            return;
        }

        int pos = Math.max(0, Math.min(posicion, cantidad - 1));
        estado.setPosicionActual(pos);
        if (estado.getModo() == ModoTemporalMapa.EVENTO_INDIVIDUAL) {
            // The moment becomes the key at that position, so it is always a whole second taken
            // from the index.
            estado.setMomentoActual(desdeClaveTemporal(claveEventoCombinadoEn(pos)));
        } else {
            estado.setMomentoActual(desdeClaveTemporal(clavesMomentosUnicos[pos]));
        }
    }


    /**
     * Salta directamente al momento pedido si existe dentro del rango temporal cargado.
     * Alinea la posición principal del controlador para que los modos TODOS/VENTANA/ÚLTIMO
     * muestren estado desde esa fecha-hora sin recorrer posición por posición.
     *
     * @return true si el momento pudo aplicarse; false si no hay cronología o está fuera de rango.
     */
    public boolean irAMomento(LocalDateTime momento) {
        // Needs a loaded chronology and a moment inside [minimum, maximum], both ends included.
        if (momento == null || !estado.tieneCronologia()) {
            return false;
        }

        LocalDateTime minima = estado.getFechaMinima();
        LocalDateTime maxima = estado.getFechaMaxima();
        if (minima == null || maxima == null
            || momento.isBefore(minima)
            || momento.isAfter(maxima)) {
            return false;
        }

        // The moment is stored as given, even between keys; the position becomes the last key not
        // after it, and in EVENTO_INDIVIDUAL the moment is then moved onto that event's time.
        estado.setMomentoActual(momento);
        recalcularPosicionActualDesdeMomento();
        return true;
    }

    /**
     * Obtiene el momento-keyframe más cercano detectado por el motor temporal.
     */
    public LocalDateTime obtenerMomentoMasCercano(LocalDateTime momento) {
        if (momento == null || !estado.tieneCronologia() || clavesMomentosUnicos.length == 0) {
            return null;
        }

        // Binary search is valid because clavesMomentosUnicos is built ascending by the merge.
        long clave = aClaveTemporal(momento);
        int indice = Arrays.binarySearch(clavesMomentosUnicos, clave);
        if (indice >= 0) {
            return desdeClaveTemporal(clavesMomentosUnicos[indice]);
        }

        // A negative search result encodes the insertion point as -(point) - 1.
        int insercion = -indice - 1;
        if (insercion <= 0) {
            return desdeClaveTemporal(clavesMomentosUnicos[0]);
        }
        if (insercion >= clavesMomentosUnicos.length) {
            return desdeClaveTemporal(clavesMomentosUnicos[clavesMomentosUnicos.length - 1]);
        }

        LocalDateTime anterior = desdeClaveTemporal(clavesMomentosUnicos[insercion - 1]);
        LocalDateTime siguiente = desdeClaveTemporal(clavesMomentosUnicos[insercion]);
        Duration distanciaAnterior = Duration.between(anterior, momento);
        Duration distanciaSiguiente = Duration.between(momento, siguiente);
        // Ties go to the earlier key: with keys at 10:00 and 10:10, a request for 10:05 returns
        // 10:00.
        return distanciaAnterior.compareTo(distanciaSiguiente) <= 0 ? anterior : siguiente;
    }

    public void irPrimero() {
        // With no positions this clears the moment through irAPosicion.
        irAPosicion(0);
    }

    public void irUltimo() {
        // Does nothing when there are no positions, unlike irPrimero.
        int cantidad = getCantidadPosiciones();
        if (cantidad > 0) {
            irAPosicion(cantidad - 1);
        }
    }

    public void anterior() {
        // At position 0 the clamp in irAPosicion keeps it at 0; likewise siguiente stays on the
        // last position.
        irAPosicion(estado.getPosicionActual() - 1);
    }

    public void siguiente() {
        irAPosicion(estado.getPosicionActual() + 1);
    }

    /**
     * Devuelve los ids de PoligonoCoberturaVP visibles para el modo temporal
     * en el momento actual.
     */
    public Set<String> obtenerIdsVisiblesTemporalmente() {
        // Keeps insertion order and drops repeated ids, since one polygon can be reached from
        // several paths.
        LinkedHashSet<String> visibles = new LinkedHashSet<>();

        if (estado.getModo() == ModoTemporalMapa.TODOS) {
            for (EntradaTemporal entrada : entradasConFecha) {
                visibles.add(entrada.getPoligono().getId());
            }
            agregarSinFecha(visibles);
            return visibles;
        }

        LocalDateTime momento = estado.getMomentoActual();
        // Without a moment only undated polygons can be shown.
        if (momento == null) {
            agregarSinFecha(visibles);
            return visibles;
        }

        switch (estado.getModo()) {
            case EVENTO_INDIVIDUAL:
                agregarEventoIndividual(visibles);
                break;
            case VENTANA_TEMPORAL:
                agregarVentanaTemporal(visibles, momento);
                break;
            case ULTIMO_MOVIMIENTO_POR_ABONADO:
                agregarUltimoMovimientoPorAbonado(visibles, momento);
                break;
            case TODOS:
                // Any other mode value also shows every dated polygon.
                default:
                for (EntradaTemporal entrada : entradasConFecha) {
                    visibles.add(entrada.getPoligono().getId());
                }
                break;
        }

        agregarSinFecha(visibles);
        return visibles;
    }

    public boolean esEventoExternoActual() {
        // True only when the current position points to an external moment, which has no polygon
        // of its own.
        if (estado.getModo() != ModoTemporalMapa.EVENTO_INDIVIDUAL
            || ordenEventosCombinados.length == 0) {
            return false;
        }

        // Clamped the same way as in irAPosicion, so a stale position still reads a valid slot.
        int pos = Math.max(0, Math.min(estado.getPosicionActual(), ordenEventosCombinados.length - 1));
        return ordenEventosCombinados[pos] < 0;
    }

    public int cantidadVisiblesTemporalmente() {
        return obtenerIdsVisiblesTemporalmente().size();
    }

    public String describirRangoActual() {
        // Without a chronology the text reports only how many undated events exist.
        if (!estado.tieneCronologia()) {
            return estado.getCantidadSinFecha() > 0
                ? "Sin cronología | " + estado.getCantidadSinFecha() + " evento(s) sin fecha"
                : "Sin eventos temporales";
        }

        switch (estado.getModo()) {
            case EVENTO_INDIVIDUAL:
                return estado.getMomentoActual() == null
                    ? "Sin momento seleccionado"
                    : NormalizadorFechaHora.formatear(estado.getMomentoActual());
            case VENTANA_TEMPORAL: {
                if (estado.getMomentoActual() == null) {
                    return "Sin momento seleccionado";
                }
                if (!estado.tieneRangoTemporal()) {
                    return "Instante: " + NormalizadorFechaHora.formatear(estado.getMomentoActual());
                }
                // The label shows the window as moment minus duration up to the moment: 12:00 with
                // 30 minutes reads 11:30 to 12:00.
                LocalDateTime desdeVentana = estado.getMomentoActual().minus(estado.getDuracionVentana());
                return NormalizadorFechaHora.formatear(desdeVentana)
                    + " → " + NormalizadorFechaHora.formatear(estado.getMomentoActual());
            }
            case ULTIMO_MOVIMIENTO_POR_ABONADO: {
                if (estado.getMomentoActual() == null) {
                    return "Sin momento seleccionado";
                }
                if (!estado.tieneRangoTemporal()) {
                    return "Último movimiento por abonado hasta "
                        + NormalizadorFechaHora.formatear(estado.getMomentoActual());
                }
                LocalDateTime desdeMovimientos = estado.getMomentoActual().minus(estado.getDuracionVentana());
                return "Movimientos por abonado: "
                    + NormalizadorFechaHora.formatear(desdeMovimientos)
                    + " → " + NormalizadorFechaHora.formatear(estado.getMomentoActual());
            }
            case TODOS: {
                String rangoTotal = NormalizadorFechaHora.formatear(estado.getFechaMinima())
                    + " → " + NormalizadorFechaHora.formatear(estado.getFechaMaxima());
                return estado.getMomentoActual() == null
                    ? rangoTotal
                    : rangoTotal + " | Referencia: " + NormalizadorFechaHora.formatear(estado.getMomentoActual());
            }
            default:
                return "";
        }
    }

    /**
     * Matches by leading text after trimming and lowercasing, so "10 minutos" gives 10 minutes;
     * "12 horas" does not match "1 hora" because its second character is not a space. Unknown,
     * empty, "--" or "sin rango" text gives null.
     */
    public static Duration duracionDesdeTexto(String texto) {
        String valor = texto == null ? "" : texto.trim().toLowerCase(java.util.Locale.ROOT);
        if (valor.isEmpty() || "--".equals(valor) || "sin rango".equals(valor)) {
            return null;
        }
        if (valor.startsWith("5 ")) { return Duration.ofMinutes(5); }
        if (valor.startsWith("10 ")) { return Duration.ofMinutes(10); }
        if (valor.startsWith("15 ")) { return Duration.ofMinutes(15); }
        if (valor.startsWith("30 ")) { return Duration.ofMinutes(30); }
        if (valor.startsWith("1 hora")) { return Duration.ofHours(1); }
        if (valor.startsWith("2 horas")) { return Duration.ofHours(2); }
        if (valor.startsWith("6 horas")) { return Duration.ofHours(6); }
        if (valor.startsWith("12 horas")) { return Duration.ofHours(12); }
        if (valor.startsWith("24 horas")) { return Duration.ofHours(24); }
        return null;
    }

    public static LocalDateTime parsearFechaHora(String texto) {
        // A null result means the text could not be read as a date and time.
        return NormalizadorFechaHora.intentarParsear(texto);
    }

    private void agregarEventoIndividual(Set<String> visibles) {
        // Shows the polygons of the event at the current position, or nothing when that position
        // is an external moment.
        int cantidad = ordenEventosCombinados.length;
        if (cantidad <= 0) {
            return;
        }

        int posicion = Math.max(0, Math.min(estado.getPosicionActual(), cantidad - 1));
        int referencia = ordenEventosCombinados[posicion];
        if (referencia < 0) {
            // Momento externo sin geometría original: estado base/sin evento.
            return;
        }

        // Positive references are 1-based, so subtract one to index eventosTemporales.
        int indiceGeneral = referencia - 1;
        if (indiceGeneral < 0 || indiceGeneral >= eventosTemporales.size()) {
            return;
        }

        for (PoligonoCoberturaVP poligono : eventosTemporales.get(indiceGeneral).getRepresentaciones()) {
            visibles.add(poligono.getId());
        }
    }

    private void agregarVentanaTemporal(Set<String> visibles, LocalDateTime momento) {
        // Without a window only polygons starting exactly at the moment are shown.
        if (!estado.tieneRangoTemporal()) {
            for (EntradaTemporal entrada : entradasConFecha) {
                LocalDateTime fecha = entrada.getFecha();
                // The list is sorted, so the first later entry ends the scan.
                if (fecha.isAfter(momento)) {
                    break;
                }
                if (fecha.isEqual(momento)) {
                    visibles.add(entrada.getPoligono().getId());
                }
            }
            return;
        }

        // Both ends are inclusive: moment 12:00 with 15 minutes shows entries from 11:45:00 to
        // 12:00:00.
        LocalDateTime desde = momento.minus(estado.getDuracionVentana());
        for (EntradaTemporal entrada : entradasConFecha) {
            LocalDateTime fecha = entrada.getFecha();
            if (fecha.isAfter(momento)) {
                break;
            }
            if (fecha.isEqual(desde) || fecha.isAfter(desde)) {
                if (fecha.isEqual(momento) || fecha.isBefore(momento)) {
                    visibles.add(entrada.getPoligono().getId());
                }
            }
        }
    }

    private void agregarUltimoMovimientoPorAbonado(Set<String> visibles, LocalDateTime momento) {
        // With a window every matching movement in range is shown; without one, only the latest
        // per subscriber key.
        if (estado.tieneRangoTemporal()) {
            agregarMovimientosPorAbonadoEnRango(visibles, momento, estado.getDuracionVentana());
            return;
        }

        // Keyed by subscriber key; a polygon with several keys can be the latest for several
        // subscribers at once.
        Map<String, EntradaTemporal> ultimoPorAbonado = new LinkedHashMap<>();
        for (EntradaTemporal entrada : entradasConFecha) {
            if (entrada.getFecha().isAfter(momento)) {
                break;
            }

            List<String> claves = obtenerClavesAbonado(entrada.getPoligono());
            for (String clave : claves) {
                EntradaTemporal anterior = ultimoPorAbonado.get(clave);
                // && binds tighter than ||, so an equal date is broken in favor of the greater
                // unique key.
                if (anterior == null
                    || entrada.getFecha().isAfter(anterior.getFecha())
                    || entrada.getFecha().isEqual(anterior.getFecha())
                    && entrada.getPoligono().getClaveUnica().compareTo(anterior.getPoligono().getClaveUnica()) > 0) {
                    ultimoPorAbonado.put(clave, entrada);
                }
            }
        }

        for (EntradaTemporal entrada : ultimoPorAbonado.values()) {
            visibles.add(entrada.getPoligono().getId());
        }
    }

    private void agregarMovimientosPorAbonadoEnRango(Set<String> visibles, LocalDateTime momento, Duration rango) {
        // A null, zero or negative range shows nothing in this mode.
        if (rango == null || rango.isZero() || rango.isNegative()) {
            return;
        }

        LocalDateTime desde = momento.minus(rango);
        for (EntradaTemporal entrada : entradasConFecha) {
            LocalDateTime fecha = entrada.getFecha();
            if (fecha.isAfter(momento)) {
                break;
            }
            if (fecha.isBefore(desde)) {
                continue;
            }
            // Entries with no subscriber key are left out, even inside the window.
            if (!obtenerClavesAbonado(entrada.getPoligono()).isEmpty()) {
                visibles.add(entrada.getPoligono().getId());
            }
        }
    }

    /**
     * Uses the context's color key when it names a real subscriber, otherwise the trimmed,
     * upper-cased, de-duplicated related subscribers; unassigned polygons have none.
     */
    private List<String> obtenerClavesAbonado(PoligonoCoberturaVP poligono) {
        if (poligono == null || poligono.isSinAsignar()) {
            return Collections.emptyList();
        }

        ContextoEventoKMZ contexto = poligono.getContextoEvento();
        if (contexto != null && contexto.tieneAbonado()) {
            String claveColor = contexto.getClaveColor();
            String clave = claveColor == null
                ? ""
                : claveColor.trim().toUpperCase(java.util.Locale.ROOT);
            // Placeholder keys fall through to the related-subscriber list instead of forming a
            // group.
            if (!clave.isEmpty()
                && !"GENERAL".equals(clave)
                && !"SIN_CONTEXTO".equals(clave)
                && !"SIN_ASIGNAR".equals(clave)) {
                return Collections.singletonList(clave);
            }
        }

        List<String> relacionadas = poligono.getAbonadosRelacionados();
        if (relacionadas != null && !relacionadas.isEmpty()) {
            LinkedHashSet<String> claves = new LinkedHashSet<>();
            for (String valor : relacionadas) {
                if (valor != null && !valor.trim().isEmpty()) {
                    claves.add(valor.trim().toUpperCase(java.util.Locale.ROOT));
                }
            }
            return new ArrayList<>(claves);
        }

        return Collections.emptyList();
    }

    private void agregarSinFecha(Set<String> visibles) {
        // Undated polygons are added in every mode only when the flag is set.
        if (!estado.isMostrarEventosSinFecha()) {
            return;
        }
        for (PoligonoCoberturaVP poligono : entradasSinFecha) {
            visibles.add(poligono.getId());
        }
    }

    private String construirClaveEvento(PoligonoCoberturaVP poligono) {
        // A positive event id groups all polygons carrying it; otherwise the unique key makes the
        // polygon its own event.
        if (poligono.getIdEvento() != null && poligono.getIdEvento().intValue() > 0) {
            return "ID_EVENTO|" + poligono.getIdEvento();
        }
        return "CLAVE|" + poligono.getClaveUnica();
    }

    /**
     * Keeps the stored count and position in step with the current moment and mode.
     */
    private void recalcularPosicionActualDesdeMomento() {
        int cantidad = getCantidadPosiciones();
        estado.setCantidadPosiciones(cantidad);

        if (cantidad <= 0) {
            estado.setPosicionActual(0);
            return;
        }

        LocalDateTime momento = estado.getMomentoActual();
        if (momento == null) {
            estado.setPosicionActual(0);
            // irAPosicion(0) also sets the moment to the first key.
            irAPosicion(0);
            return;
        }

        if (estado.getModo() == ModoTemporalMapa.EVENTO_INDIVIDUAL) {
            // Example: events at 10:00 and 10:30 with moment 10:20 select the 10:00 event, and the
            // moment becomes 10:00.
            int mejor = buscarUltimoEventoNoPosterior(momento);
            estado.setPosicionActual(mejor);
            estado.setMomentoActual(desdeClaveTemporal(claveEventoCombinadoEn(mejor)));
            return;
        }

        // Other modes keep the moment unchanged; the position is the last key at or before it.
        int mejor = buscarUltimoMomentoNoPosterior(momento);
        estado.setPosicionActual(mejor);
    }

    /**
     * Binary search for the last combined position whose key is not after the target; if every key
     * is later it returns 0. It relies on the combined order being ascending.
     */
    private int buscarUltimoEventoNoPosterior(LocalDateTime momento) {
        if (ordenEventosCombinados.length == 0) {
            return 0;
        }

        long claveObjetivo = aClaveTemporal(momento);
        int bajo = 0;
        int alto = ordenEventosCombinados.length - 1;
        int mejor = 0;
        while (bajo <= alto) {
            // The unsigned shift gives the midpoint without int overflow for large indices.
            int medio = (bajo + alto) >>> 1;
            long clave = claveEventoCombinadoEn(medio);
            if (clave > claveObjetivo) {
                alto = medio - 1;
            } else {
                mejor = medio;
                bajo = medio + 1;
            }
        }
        return mejor;
    }

    private int buscarUltimoMomentoNoPosterior(LocalDateTime momento) {
        if (clavesMomentosUnicos.length == 0) {
            return 0;
        }

        long clave = aClaveTemporal(momento);
        int indice = Arrays.binarySearch(clavesMomentosUnicos, clave);
        if (indice >= 0) {
            return indice;
        }

        int insercion = -indice - 1;
        // A moment before the first key gives insertion 0, which the clamp turns into position 0.
        return Math.max(0, Math.min(insercion - 1, clavesMomentosUnicos.length - 1));
    }

    /**
     * Collapses entries that share a second: two polygons at 10:00:00 give one key. It relies on
     * the entries being sorted.
     */
    private long[] construirClavesGeneralUnicas() {
        if (entradasConFecha.isEmpty()) {
            return new long[0];
        }

        long[] tmp = new long[entradasConFecha.size()];
        int cantidad = 0;
        long anterior = Long.MIN_VALUE;
        for (EntradaTemporal entrada : entradasConFecha) {
            long clave = aClaveTemporal(entrada.getFecha());
            if (cantidad == 0 || clave != anterior) {
                tmp[cantidad++] = clave;
                anterior = clave;
            }
        }
        return cantidad == tmp.length ? tmp : Arrays.copyOf(tmp, cantidad);
    }

    /**
     * Two-pointer merge of events and external keys; on equal keys the event comes first. Events
     * at 10:00 and 10:05 with externals at 10:00 and 10:02 give [1, -1, -2, 2]. Equal keys are not
     * merged here, so this can be longer than clavesMomentosUnicos.
     */
    private int[] construirOrdenEventosCombinados() {
        int total = eventosTemporales.size() + clavesMomentosExternos.length;
        if (total == 0) {
            return new int[0];
        }

        int[] out = new int[total];
        int iGeneral = 0;
        int iExterno = 0;
        int p = 0;
        while (iGeneral < eventosTemporales.size() || iExterno < clavesMomentosExternos.length) {
            if (iGeneral >= eventosTemporales.size()) {
                iExterno++;
                out[p++] = -iExterno;
                continue;
            }
            if (iExterno >= clavesMomentosExternos.length) {
                iGeneral++;
                out[p++] = iGeneral;
                continue;
            }

            long claveGeneral = aClaveTemporal(eventosTemporales.get(iGeneral).getFecha());
            long claveExterna = clavesMomentosExternos[iExterno];
            if (claveGeneral <= claveExterna) {
                iGeneral++;
                out[p++] = iGeneral; // referencia 1..N para geometrías propias
            } else {
                iExterno++;
                out[p++] = -iExterno; // referencia negativa -1..-M para momentos externos
            }
        }
        return out;
    }

    /**
     * Turns a combined position into its key; an empty order gives 0, which desdeClaveTemporal
     * maps to null.
     */
    private long claveEventoCombinadoEn(int posicion) {
        if (ordenEventosCombinados.length == 0) {
            return 0L;
        }

        int pos = Math.max(0, Math.min(posicion, ordenEventosCombinados.length - 1));
        int referencia = ordenEventosCombinados[pos];
        if (referencia < 0) {
            int indiceExterno = (-referencia) - 1;
            return clavesMomentosExternos[indiceExterno];
        }
        int indiceGeneral = referencia - 1;
        return aClaveTemporal(eventosTemporales.get(indiceGeneral).getFecha());
    }

    /**
     * Null moments are skipped before the keys are normalized.
     */
    private static long[] compactarMomentosExternos(Collection<LocalDateTime> momentosExternos) {
        if (momentosExternos == null || momentosExternos.isEmpty()) {
            return new long[0];
        }

        long[] tmp = new long[momentosExternos.size()];
        int cantidad = 0;
        for (LocalDateTime momento : momentosExternos) {
            if (momento != null) {
                tmp[cantidad++] = aClaveTemporal(momento);
            }
        }
        return normalizarClavesExternas(cantidad == tmp.length ? tmp : Arrays.copyOf(tmp, cantidad));
    }

    /**
     * The first pass skips sorting when keys are already ascending and positive; any non-positive
     * or descending key forces a sort. The compaction then drops non-positive keys and repeats:
     * [5, 3, 3, 0] becomes [3, 5].
     */
    private static long[] normalizarClavesExternas(long[] claves) {
        if (claves == null || claves.length == 0) {
            return new long[0];
        }

        long[] copia = Arrays.copyOf(claves, claves.length);
        boolean ordenada = true;
        long anterior = Long.MIN_VALUE;
        for (long clave : copia) {
            if (clave <= 0L || clave < anterior) {
                ordenada = false;
                break;
            }
            anterior = clave;
        }
        if (!ordenada) {
            Arrays.sort(copia);
        }

        int cantidad = 0;
        long ultima = Long.MIN_VALUE;
        for (long clave : copia) {
            if (clave > 0L && (cantidad <= 0 || clave != ultima)) {
                copia[cantidad++] = clave;
                ultima = clave;
            }
        }
        return cantidad == copia.length ? copia : Arrays.copyOf(copia, cantidad);
    }

    /**
     * Merges two ascending arrays into one without repeated adjacent values: [1, 3] and [3, 4]
     * give [1, 3, 4].
     */
    private static long[] fusionarUnicosOrdenados(long[] a, long[] b) {
        if (a == null || a.length == 0) {
            return b == null ? new long[0] : Arrays.copyOf(b, b.length);
        }
        if (b == null || b.length == 0) {
            return Arrays.copyOf(a, a.length);
        }

        long[] out = new long[a.length + b.length];
        int ia = 0;
        int ib = 0;
        int p = 0;
        long ultima = Long.MIN_VALUE;
        while (ia < a.length || ib < b.length) {
            long valor;
            if (ib >= b.length || (ia < a.length && a[ia] <= b[ib])) {
                valor = a[ia++];
            } else {
                valor = b[ib++];
            }
            if (p == 0 || valor != ultima) {
                out[p++] = valor;
                ultima = valor;
            }
        }
        return p == out.length ? out : Arrays.copyOf(out, p);
    }

    /**
     * Packs the fields as decimal digits so numeric order matches chronological order: month 3,
     * day 7, 14:05:09 end the key in 0307140509. Nanoseconds are dropped, and null gives 0.
     */
    public static long aClaveTemporal(LocalDateTime fecha) {
        if (fecha == null) {
            return 0L;
        }
        long clave = fecha.getYear();
        clave = clave * 100L + fecha.getMonthValue();
        clave = clave * 100L + fecha.getDayOfMonth();
        clave = clave * 100L + fecha.getHour();
        clave = clave * 100L + fecha.getMinute();
        clave = clave * 100L + fecha.getSecond();
        return clave;
    }

    /**
     * Reverses aClaveTemporal two digits at a time; a non-positive key or fields that form no
     * valid date, such as month 13, give null.
     */
    public static LocalDateTime desdeClaveTemporal(long clave) {
        if (clave <= 0L) {
            return null;
        }
        try {
            int segundo = (int) (clave % 100L);
            clave /= 100L;
            int minuto = (int) (clave % 100L);
            clave /= 100L;
            int hora = (int) (clave % 100L);
            clave /= 100L;
            int dia = (int) (clave % 100L);
            clave /= 100L;
            int mes = (int) (clave % 100L);
            clave /= 100L;
            int anio = (int) clave;
            return LocalDateTime.of(anio, mes, dia, hora, minuto, segundo);
        } catch (RuntimeException ex) {
            return null;
        }
    }

    /**
     * Pairs a polygon with its parsed start so sorting and filtering need not parse again.
     */
    private static final class EntradaTemporal {
        private final PoligonoCoberturaVP poligono;
        private final LocalDateTime fecha;

        private EntradaTemporal(PoligonoCoberturaVP poligono, LocalDateTime fecha) {
            this.poligono = poligono;
            this.fecha = fecha;
        }

        private PoligonoCoberturaVP getPoligono() {
            return poligono;
        }

        private LocalDateTime getFecha() {
            return fecha;
        }
    }

    /**
     * Groups polygons that share an event key under that key and the first member's date;
     * reconstruir always builds it with externo false.
     */
    private static final class EventoTemporal {
        private final String clave;
        private final LocalDateTime fecha;
        private final boolean externo;
        private final List<PoligonoCoberturaVP> representaciones;

        private EventoTemporal(String clave, LocalDateTime fecha, boolean externo) {
            this.clave = clave;
            this.fecha = fecha;
            this.externo = externo;
            this.representaciones = new ArrayList<>();
        }

        private void agregar(PoligonoCoberturaVP poligono) {
            if (poligono != null) {
                representaciones.add(poligono);
            }
        }

        private String getClave() {
            return clave;
        }

        private LocalDateTime getFecha() {
            return fecha;
        }

        private boolean isExterno() {
            return externo;
        }

        private List<PoligonoCoberturaVP> getRepresentaciones() {
            // Callers get a read-only view, so only agregar can change the list.
            return Collections.unmodifiableList(representaciones);
        }
    }
}
