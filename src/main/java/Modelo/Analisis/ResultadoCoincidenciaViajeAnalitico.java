/*
 * Aggregates a match between trip A of entity A and trip B of entity B. It holds their origin and
 * destination labels, a match level and optional distance for each end, departure and arrival
 * gaps, a time window, and deduplicated event ids and evidence references. agregarReferencia
 * builds a key for each reference to reject repeats, and it also adds in-range event ids to
 * idsEventos, so the two collections grow together. The *Visible getters turn tipo, levels and
 * distances into display text.
 */
package Modelo.Analisis;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Resultado agregado de una coincidencia de viajes.
 */
public final class ResultadoCoincidenciaViajeAnalitico {
    private String id = "";
    /**
     * Unlike the other fields, tipo has no default, and setTipo stores null as given.
     * getTipoVisible covers that case with generic text.
     */
    private TipoCoincidenciaViajeAnalitico tipo;
    private String entidadA = "";
    private String viajeA = "";
    private String entidadB = "";
    private String viajeB = "";
    private String origenA = "";
    private String origenB = "";
    private String destinoA = "";
    private String destinoB = "";
    /**
     * Both levels default to NINGUNA, and their setters restore it on null.
     */
    private NivelCoincidenciaViajeAnalitico nivelOrigen = NivelCoincidenciaViajeAnalitico.NINGUNA;
    private NivelCoincidenciaViajeAnalitico nivelDestino = NivelCoincidenciaViajeAnalitico.NINGUNA;
    /**
     * Nullable. A null distance makes detalleNivel fall back to the level's own text.
     */
    private Double distanciaOrigenKm;
    private Double distanciaDestinoKm;
    /**
     * Gaps clamp at zero: a negative difference is stored as 0.
     */
    private long diferenciaSalidaSegundos;
    private long diferenciaLlegadaSegundos;
    private LocalDateTime desde;
    private LocalDateTime hasta;
    /**
     * Insertion-ordered and free of duplicates. It holds only positive ints, whether they arrive
     * through agregarIdEvento or from a reference's event id.
     */
    private final LinkedHashSet<Integer> idsEventos = new LinkedHashSet<>();
    private final List<ReferenciaRegistroAnalitico> referencias = new ArrayList<>();
    /**
     * Keys of references already accepted. It runs alongside referencias so each duplicate check
     * is a set lookup.
     */
    private final LinkedHashSet<String> clavesReferencias = new LinkedHashSet<>();

    public String getId() {
        return id;
    }

    public void setId(String valor) {
        this.id = limpiar(valor);
    }

    public TipoCoincidenciaViajeAnalitico getTipo() {
        return tipo;
    }

    public void setTipo(TipoCoincidenciaViajeAnalitico valor) {
        this.tipo = valor;
    }

    public String getEntidadA() {
        return entidadA;
    }

    public void setEntidadA(String valor) {
        this.entidadA = limpiar(valor);
    }

    public String getViajeA() {
        return viajeA;
    }

    public void setViajeA(String valor) {
        this.viajeA = limpiar(valor);
    }

    public String getEntidadB() {
        return entidadB;
    }

    public void setEntidadB(String valor) {
        this.entidadB = limpiar(valor);
    }

    public String getViajeB() {
        return viajeB;
    }

    public void setViajeB(String valor) {
        this.viajeB = limpiar(valor);
    }

    public String getOrigenA() {
        return origenA;
    }

    public void setOrigenA(String valor) {
        this.origenA = limpiar(valor);
    }

    public String getOrigenB() {
        return origenB;
    }

    public void setOrigenB(String valor) {
        this.origenB = limpiar(valor);
    }

    public String getDestinoA() {
        return destinoA;
    }

    public void setDestinoA(String valor) {
        this.destinoA = limpiar(valor);
    }

    public String getDestinoB() {
        return destinoB;
    }

    public void setDestinoB(String valor) {
        this.destinoB = limpiar(valor);
    }

    public NivelCoincidenciaViajeAnalitico getNivelOrigen() {
        return nivelOrigen;
    }

    public void setNivelOrigen(NivelCoincidenciaViajeAnalitico valor) {
        this.nivelOrigen = valor == null ? NivelCoincidenciaViajeAnalitico.NINGUNA : valor;
    }

    public NivelCoincidenciaViajeAnalitico getNivelDestino() {
        return nivelDestino;
    }

    public void setNivelDestino(NivelCoincidenciaViajeAnalitico valor) {
        this.nivelDestino = valor == null ? NivelCoincidenciaViajeAnalitico.NINGUNA : valor;
    }

    public Double getDistanciaOrigenKm() {
        return distanciaOrigenKm;
    }

    public void setDistanciaOrigenKm(Double valor) {
        this.distanciaOrigenKm = valor;
    }

    public Double getDistanciaDestinoKm() {
        return distanciaDestinoKm;
    }

    public void setDistanciaDestinoKm(Double valor) {
        this.distanciaDestinoKm = valor;
    }

    public long getDiferenciaSalidaSegundos() {
        return diferenciaSalidaSegundos;
    }

    public void setDiferenciaSalidaSegundos(long valor) {
        this.diferenciaSalidaSegundos = Math.max(0L, valor);
    }

    public long getDiferenciaLlegadaSegundos() {
        return diferenciaLlegadaSegundos;
    }

    public void setDiferenciaLlegadaSegundos(long valor) {
        this.diferenciaLlegadaSegundos = Math.max(0L, valor);
    }

    public LocalDateTime getDesde() {
        return desde;
    }

    public void setDesde(LocalDateTime valor) {
        this.desde = valor;
    }

    public LocalDateTime getHasta() {
        return hasta;
    }

    public void setHasta(LocalDateTime valor) {
        this.hasta = valor;
    }

    public Set<Integer> getIdsEventos() {
        return Collections.unmodifiableSet(idsEventos);
    }

    public List<ReferenciaRegistroAnalitico> getReferencias() {
        return Collections.unmodifiableList(referencias);
    }

    /**
     * Null, zero and negative ids are ignored.
     */
    public void agregarIdEvento(Integer idEvento) {
        if (idEvento != null && idEvento > 0) idsEventos.add(idEvento);
    }

    /**
     * A null iterable is a no-op. Each element passes through agregarIdEvento's filter.
     */
    public void agregarIdsEventos(Iterable<Integer> ids) {
        if (ids == null) return;
        for (Integer id : ids) agregarIdEvento(id);
    }

    public void agregarReferencia(ReferenciaRegistroAnalitico referencia) {
        if (referencia == null) return;
        // The key is chosen by priority. An event id gives "G:" plus that id, so 42 gives "G:42"
        // whatever else is set. Without one, if both other-source ids are present, it is "O:" plus
        // the source and record, e.g. "O:3:7". Otherwise it is the trimmed traceability key, which
        // is "" when null.
        String clave = referencia.getIdEvento() != null
            ? "G:" + referencia.getIdEvento()
            : (referencia.getIdFuenteOtra() != null && referencia.getIdRegistroOtraFuente() != null
            ? "O:" + referencia.getIdFuenteOtra() + ":" + referencia.getIdRegistroOtraFuente()
            : limpiar(referencia.getClaveTrazabilidad()));
        // An empty key drops the reference. Set.add returning false means the key was already
        // seen, so a second reference with the same key is ignored.
        if (clave.isEmpty() || !clavesReferencias.add(clave)) return;
        referencias.add(referencia);
        // An event id is copied into idsEventos only when it lies between 1 and Integer.MAX_VALUE.
        // An id outside that range still keeps its reference but adds no entry to the int set.
        if (referencia.getIdEvento() != null && referencia.getIdEvento() > 0L && referencia.getIdEvento() <= Integer.MAX_VALUE) {
            idsEventos.add(referencia.getIdEvento().intValue());
        }
    }

    /**
     * A null iterable is ignored. Each element goes through agregarReferencia, so key
     * deduplication applies.
     */
    public void agregarReferencias(Iterable<ReferenciaRegistroAnalitico> referencias) {
        if (referencias == null) return;
        for (ReferenciaRegistroAnalitico referencia : referencias) agregarReferencia(referencia);
    }

    /**
     * A null tipo gives generic text instead of calling getTextoVisible.
     */
    public String getTipoVisible() {
        return tipo == null ? "Coincidencia de viajes" : tipo.getTextoVisible();
    }

    public String getNivelOrigenVisible() {
        return detalleNivel(nivelOrigen, distanciaOrigenKm);
    }

    public String getNivelDestinoVisible() {
        return detalleNivel(nivelDestino, distanciaDestinoKm);
    }

    /**
     * Null or NINGUNA gives "Diferente". PROXIMIDAD with a distance is formatted to one decimal
     * with Locale.ROOT, so the separator is always a point: 2.36 becomes "Proximidad 2.4 km". Any
     * other case, including PROXIMIDAD without a distance, uses the level's own text.
     */
    private String detalleNivel(
        NivelCoincidenciaViajeAnalitico nivel,
        Double distancia
    ) {
        if (nivel == null || nivel == NivelCoincidenciaViajeAnalitico.NINGUNA) return "Diferente";
        if (nivel == NivelCoincidenciaViajeAnalitico.PROXIMIDAD && distancia != null) {
            return String.format(Locale.ROOT, "Proximidad %.1f km", distancia);
        }
        return nivel.getTextoVisible();
    }

    /**
     * Shared by every String setter, so stored strings are never null and never padded.
     */
    private static String limpiar(String valor) {
        return valor == null ? "" : valor.trim();
    }
}
